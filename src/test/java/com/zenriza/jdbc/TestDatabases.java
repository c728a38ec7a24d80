/*
 * postgres() and mariadb() each start their server at most once per JVM, guarded by the
 * synchronized methods and the cached URL, and return the JDBC URL of database demo. Before a
 * start, fresh() stops any server an earlier run left in the same folder and empties it. Each
 * start registers a shutdown hook that stops its server. open() rewrites the sample's fixed
 * host:port pairs to the live ones and numbers its copies so each call gets its own file. When the
 * JVM runs as root, PostgreSQL commands run as nobody through asPgUser.
 */
package com.zenriza.jdbc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.osgi.framework.FrameworkUtil;

import com.semarchy.xdi.designer.core.services.IXPathEvaluationService;
import com.semarchy.xdi.designer.core.services.XPathEvaluationService;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.MdNode;
import com.stambia.md.util.StbMdResourceImpl;
import com.zenriza.addons.udf.Platform4Tests;
import com.zenriza.jdbc.editor.Activator;

/**
 * Private PostgreSQL and MariaDB instances (Debian's packages) on free loopback ports, in
 * testdb/ of the build folder, with database demo (user demo, password secret) holding customer and orders
 * (joined by a foreign key), order_line (key of two columns) and the function add_tax; PostgreSQL keeps them in schema sales.
 * Started once per JVM, stopped when it ends. `main` starts both on the ports the samples name,
 * for a manual run against them. {@link #open} also starts the project's Activator in the tests'
 * embedded OSGi framework (Platform4Tests; its IConnectionProvider service is what JDBCHelper
 * injects) and gives a copy of a sample file.
 */
public final class TestDatabases {

	/**
	 * Credentials of the demo user on both servers; connect, and so exec, always log in with them.
	 */
	public static final String USER = "demo", PASSWORD = "secret";
	/** The bin folder of the installed PostgreSQL server: the highest version under /usr/lib/postgresql. */
	private static final String PG_BIN = Stream.of(new File("/usr/lib/postgresql").listFiles())
			.filter(v -> new File(v, "bin/initdb").isFile())
			.max(Comparator.comparing((File v) -> Runtime.Version.parse(v.getName()))).get() + "/bin/";
	/**
	 * initdb refuses to run as root, hence the switch to nobody when this is true.
	 */
	private static final boolean ROOT = "root".equals(System.getProperty("user.name"));
	/**
	 * Null until the matching server has started; open() reads them to decide which sample address
	 * to replace.
	 */
	private static String pgUrl, mariaUrl;
	/**
	 * The host:port pairs written in the sample .md files; main starts the servers on these ports.
	 */
	private static final String PG_SAMPLE = "127.0.0.1:55432", MARIADB_SAMPLE = "127.0.0.1:53306";
	/**
	 * Counts the copies open() has made in this JVM, giving each a distinct file name.
	 */
	private static int copies;

	private TestDatabases() {
	}

	public static synchronized String postgres() throws Exception {
		if (pgUrl == null) {
			int port = port("test.pg.port");
			Path dir = fresh("postgresql");
			// As root the server runs as nobody, which needs execute permission on every parent
			// folder; if one lacks it, a temp directory replaces the build folder.
			for (Path p = dir.getParent(); ROOT && p != null; p = p.getParent()) {
				if (!Files.getPosixFilePermissions(p).contains(java.nio.file.attribute.PosixFilePermission.OTHERS_EXECUTE)) {
					dir = Files.createTempDirectory("testdb-postgresql"); // the server's user cannot reach the build folder
					break;
				}
			}
			Path data = dir.resolve("data");
			// initdb reads the demo password from this file rather than from its command line.
			Files.writeString(dir.resolve("pw"), PASSWORD);
			if (ROOT) {
				run("chown", "-R", "nobody", dir.toString());
			}
			// -U makes demo the cluster's superuser with password login, so connect() can create
			// the database and schema below.
			run(asPgUser(PG_BIN + "initdb", "-D", data.toString(), "-U", USER, "--pwfile=" + dir.resolve("pw"),
					"--auth=scram-sha-256", "-E", "UTF8", "--no-sync"));
			// -w waits until the server accepts connections; an empty unix_socket_directories
			// leaves only TCP on loopback, and fsync off trades durability for speed.
			run(asPgUser(PG_BIN + "pg_ctl", "-D", data.toString(), "-w", "-l", dir.resolve("log").toString(), "-o",
					"-p " + port + " -c listen_addresses=127.0.0.1 -c unix_socket_directories='' -c fsync=off", "start"));
			// Only a temp directory outside testdb/ is deleted at exit; the build folder stays and
			// is cleared by fresh() next time.
			Path temp = dir.startsWith(dir()) ? null : dir;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				// Immediate mode stops without waiting for sessions to end.
				quiet(asPgUser(PG_BIN + "pg_ctl", "-D", data.toString(), "-m", "immediate", "stop"));
				delete(temp);
			}));
			String base = "jdbc:postgresql://127.0.0.1:" + port + "/";
			// demo is created from the postgres database, since a connection always needs one that
			// exists.
			exec(base + "postgres", "create database demo");
			exec(base + "demo", "create schema sales",
					"create table sales.customer(id int primary key, name varchar(40) not null)",
					"create table sales.orders(id int primary key, customer_id int references sales.customer(id), amount numeric(10,2))",
					"create table sales.order_line(order_id int references sales.orders(id), product_id int, qty int, primary key (order_id, product_id))",
					"create function sales.add_tax(amount numeric) returns numeric as 'select amount * 1.2' language sql",
					"insert into sales.customer values (1, 'Ada'), (2, 'Linus')");
			pgUrl = base + "demo";
		}
		return pgUrl;
	}

	public static synchronized String mariadb() throws Exception {
		if (mariaUrl == null) {
			int port = port("test.mariadb.port");
			Path dir = fresh("mariadb");
			Path data = dir.resolve("data");
			// The data folder is set up for the current user, under which the server also runs,
			// with root able to log in over TCP for the setup below.
			run("mariadb-install-db", "--no-defaults", "--user=" + System.getProperty("user.name"), "--datadir=" + data,
					"--auth-root-authentication-method=normal", "--skip-test-db");
			// Kept as a Process rather than passed to run(), since mariadbd stays in the
			// foreground; its output goes to the log file.
			Process server = new ProcessBuilder("mariadbd", "--no-defaults", "--user=" + System.getProperty("user.name"),
					"--datadir=" + data, "--port=" + port, "--bind-address=127.0.0.1", "--socket=" + dir.resolve("sock"),
					"--pid-file=" + dir.resolve("pid")).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				server.destroy();
				try {
					server.waitFor();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}));
			String base = "jdbc:mariadb://127.0.0.1:" + port + "/";
			// Polls every 200 ms, giving up after a little over 100 tries, about 20 seconds, or as
			// soon as the server process has exited.
			for (int i = 0; ; i++) {
				try (Connection c = DriverManager.getConnection(base, "root", "")) {
					break;
				} catch (Exception e) {
					if (i > 100 || !server.isAlive()) {
						throw new IllegalStateException("MariaDB did not start, see " + dir.resolve("log"), e);
					}
					Thread.sleep(200);
				}
			}
			// demo gets its own account with all rights on database demo; the tables are then
			// created as demo.
			try (Connection c = DriverManager.getConnection(base, "root", ""); Statement st = c.createStatement()) {
				st.execute("create database demo");
				st.execute("create user demo@'%' identified by '" + PASSWORD + "'");
				st.execute("grant all on demo.* to demo@'%'");
			}
			// InnoDB enforces the foreign keys the tables declare.
			exec(base + "demo", "create table customer(id int primary key, name varchar(40) not null) engine=InnoDB",
					"create table orders(id int primary key, customer_id int, amount decimal(10,2), constraint fk_orders_customer foreign key (customer_id) references customer(id)) engine=InnoDB",
					"create table order_line(order_id int references orders(id), product_id int, qty int, primary key (order_id, product_id)) engine=InnoDB",
					"create function add_tax(amount decimal(10,2)) returns decimal(10,2) deterministic return amount * 1.2",
					"insert into customer values (1, 'Ada'), (2, 'Linus')");
			mariaUrl = base + "demo";
		}
		return mariaUrl;
	}

	/**
	 * The top node of a fresh copy of stubs/samples/&lt;sample&gt;.md (postgresql or mariadb), its
	 * database started.
	 */
	public static synchronized MdNode open(String sample) throws Exception {
		// Any name other than postgresql starts MariaDB.
		if (sample.equals("postgresql")) {
			postgres();
		} else {
			mariadb();
		}
		// Only the first call, while Activator.getDefault() is still null, starts the test
		// platform and the Activator and registers the XPath service.
		if (Activator.getDefault() == null) {
			Platform4Tests.start();
			new Activator().start(FrameworkUtil.getBundle(Platform.class).getBundleContext());
			E4InjectorHelper.register(IXPathEvaluationService.class, new XPathEvaluationService());
		}
		// For example, the second copy of postgresql is testdb/postgresql-1.md.
		Path copy = dir().resolve(sample + "-" + copies++ + ".md");
		Files.writeString(copy, Files.readString(Paths.get("stubs/samples", sample + ".md"))
				.replace(PG_SAMPLE, pgUrl == null ? PG_SAMPLE : pgUrl.split("/")[2])
				.replace(MARIADB_SAMPLE, mariaUrl == null ? MARIADB_SAMPLE : mariaUrl.split("/")[2]));
		return StbMdResourceImpl.open(URI.createFileURI(copy.toString())).getDocumentRoot().getNode();
	}

	public static Connection connect(String url) throws Exception {
		return DriverManager.getConnection(url, USER, PASSWORD);
	}

	/** Runs statements as the demo user. */
	public static void exec(String url, String... sql) throws Exception {
		try (Connection c = connect(url); Statement st = c.createStatement()) {
			for (String s : sql) {
				st.execute(s);
			}
		}
	}

	/**
	 * Stops whatever an earlier run left in this folder, a PostgreSQL cluster found by its
	 * postmaster.pid or MariaDB by its pid file, before deleting and recreating the folder.
	 */
	private static Path fresh(String name) throws Exception {
		Path dir = dir().resolve(name);
		Path pid = dir.resolve("data/postmaster.pid");
		if (Files.exists(pid)) {
			quiet(asPgUser(PG_BIN + "pg_ctl", "-D", dir.resolve("data").toString(), "-m", "immediate", "stop"));
		}
		if (Files.exists(dir.resolve("pid"))) {
			quiet("kill", Files.readString(dir.resolve("pid")).trim());
		}
		delete(dir);
		Files.createDirectories(dir);
		return dir;
	}

	private static void delete(Path dir) {
		if (dir != null && Files.exists(dir)) {
			try (Stream<Path> s = Files.walk(dir)) {
				// Reverse order deletes each file before its parent folder.
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (IOException e) {
				// left for the next run
			}
		}
	}

	/** testdb/ beside the test classes: parallel builds with other build folders do not meet. */
	private static Path dir() throws Exception {
		// The code source is the test classes folder, so testdb sits beside it in the build
		// folder.
		return Paths.get(TestDatabases.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().resolve("testdb");
	}

	private static int port(String property) throws IOException {
		// A set system property fixes the port, as main does; otherwise port 0 lets the system
		// pick a free loopback port, which is released when the socket closes, before the server
		// binds it.
		if (Integer.getInteger(property) != null) {
			return Integer.getInteger(property);
		}
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private static String[] asPgUser(String... command) {
		List<String> c = new ArrayList<>();
		if (ROOT) {
			c.addAll(List.of("runuser", "-u", "nobody", "--"));
		}
		c.addAll(List.of(command));
		return c.toArray(new String[0]);
	}

	private static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe cannot stall the process,
		// and is kept for the error message.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", command) + " failed:\n" + out);
		}
	}

	private static void quiet(String... command) {
		try {
			// Exit code and output are ignored, since there may be nothing to stop.
			new ProcessBuilder(command).redirectErrorStream(true).start().waitFor();
		} catch (Exception e) {
			// nothing to stop
		}
	}

	public static void main(String[] args) throws Exception {
		// Fixes the ports to those written in the samples, so the .md files work unchanged.
		System.setProperty("test.pg.port", PG_SAMPLE.split(":")[1]);
		System.setProperty("test.mariadb.port", MARIADB_SAMPLE.split(":")[1]);
		System.out.println(postgres() + "\n" + mariadb() + "\nuser " + USER + ", password " + PASSWORD + "; Ctrl-C stops both");
		// Keeps the JVM alive; Ctrl-C ends it and the shutdown hooks stop both servers.
		Thread.sleep(Long.MAX_VALUE);
	}
}
