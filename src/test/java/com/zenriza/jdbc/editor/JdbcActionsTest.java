package com.zenriza.jdbc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.stambia.md.MdNode;
import com.stambia.md.util.MdFactoryHelper;
import com.zenriza.jdbc.TestDatabases;
import com.zenriza.jdbc.wizard.Screens;
import com.zenriza.md.file.JdbcFile;
import com.zenriza.ui.sql.ISQLDictionary;
import com.zenriza.ui.sql.ISQLEditorInput;

/** The node actions D3, D7 to D12 on the samples, against the test databases. */
class JdbcActionsTest {

	private static String table(String sample, String name) {
		return (sample.equals("mariadb") ? "" : "sales.") + name;
	}

	/** D3: an open connection for the server of the node, its stored password decoded. */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb" })
	void connectionNewOpensTheServersDatabase(String sample) throws Exception {
		MdNode query = (MdNode) TestDatabases.open(sample).evaluateMdNode("//query[1]");
		try (Connection c = (Connection) new JdbcConnectionNew().run(query, null, null);
				Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select count(*) from " + table(sample, "customer"))) {
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}

	/** D7: the table's columns and key; a column the table no longer has goes (delete option). */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb" })
	void reverseDatastoreRefreshesOneTable(String sample) throws Exception {
		MdNode customer = (MdNode) TestDatabases.open(sample).evaluateMdNode("//datastore[@name='customer']");
		MdNode stale = MdFactoryHelper.createMdNode("com.stambia.rdbms.column");
		stale.setName("dropped");
		customer.getNode().add(stale);
		new JdbcReverseDatastore().run(customer, null, null);
		assertEquals("id name", customer.evaluate("string-join(column/@name, ' ')"));
		assertEquals(customer.getNodeByName("com.stambia.rdbms.column", "id"),
				((MdNode) customer.evaluateMdNode("pk/colref")).getAttributeByShortCode("ref").getRef());
	}

	/** D8: the columns of the query node's SQL. */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb" })
	void reverseQueryGivesTheQueryColumns(String sample) throws Exception {
		MdNode query = (MdNode) TestDatabases.open(sample).evaluateMdNode("//query[1]");
		new JdbcReverseQuery().run(query, null, null);
		assertEquals("id customer_name", query.evaluate("string-join(column/@name, ' ')"));
	}

	/** D9: the schema's user functions with their parameters. */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb" })
	void reverseFunctionsListsUserFunctions(String sample) throws Exception {
		MdNode schema = (MdNode) TestDatabases.open(sample).evaluateMdNode("//schema[1]");
		new JdbcReverseFunctions().run(schema, null, null);
		assertEquals("add_tax", schema.evaluate("string-join(functionFolder[@name='User']/function/@name, ' ')"));
		assertEquals("amount", schema.evaluate("string-join(functionFolder/function/parameter[@COLUMN_TYPE='1']/@name, ' ')"));
	}

	/** D10: a one-field result shown in a dialog. */
	@Test
	void oneFieldResultShowsTheValue() throws Exception {
		MdNode server = (MdNode) TestDatabases.open("postgresql").evaluateMdNode("//server");
		assertEquals(List.of("Linus"), Screens.dialogs(() -> new JdbcOneFieldResult().run(server, null,
				Map.of("xPathResult", "select name from sales.customer where id = 2", "message", "Who"))));
	}

	/** D10: an SQL NULL is shown as such. */
	@Test
	void oneFieldResultShowsANull() throws Exception {
		MdNode server = (MdNode) TestDatabases.open("postgresql").evaluateMdNode("//server");
		assertEquals(List.of("null"), Screens.dialogs(() -> new JdbcOneFieldResult().run(server, null,
				Map.of("xPathResult", "select null", "message", "Who"))));
	}

	/** D11: the query result as a text table, one padded column per field, a text column and a numeric without precision too. */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb" })
	void jdbcFileReturnsATextTable(String sample) throws Exception {
		MdNode server = (MdNode) TestDatabases.open(sample).evaluateMdNode("//server");
		String text = (String) new JdbcFile().run(server, null,
				Map.of("xPathResult", "select id, concat(name, '') as name, cast(id as decimal) as total from " + table(sample, "customer") + " order by id"));
		String[] lines = text.split("\n");
		assertEquals(3, lines.length);
		assertEquals(List.of("id", "name", "total"), List.of(lines[0].trim().split(" +")));
		assertEquals(List.of("2", "Linus", "2"), List.of(lines[2].trim().split(" +")));
		assertEquals(lines[0].indexOf("name"), lines[2].indexOf("Linus"));
	}

	/** D11: a statement without a result set runs, and its table is empty. */
	@Test
	void jdbcFileRunsAnUpdate() throws Exception {
		MdNode server = (MdNode) TestDatabases.open("postgresql").evaluateMdNode("//server");
		assertEquals("", new JdbcFile().run(server, null, Map.of("xPathResult", "update sales.customer set name = name where id = 1")));
	}

	/** D11: MariaDB names the column of an empty string literal with the empty string, of precision 0. */
	@Test
	void jdbcFileShowsAnUnnamedEmptyColumn() throws Exception {
		MdNode server = (MdNode) TestDatabases.open("mariadb").evaluateMdNode("//server");
		String text = (String) new JdbcFile().run(server, null, Map.of("xPathResult", "select '', id from customer order by id"));
		assertEquals(List.of("id", "1", "2"), List.of(text.trim().split("\\s+")));
	}

	/** D12: the SQL editor on the query node's SQL (the menu's xPathResult), the server's schemas to complete. */
	@Test
	void editorOpensOnTheQuerysSql() throws Exception {
		MdNode query = (MdNode) Screens.open("postgresql").evaluateMdNode("//query[1]");
		try {
			List<Object[]> editors = Screens.editors();
			assertEquals(List.of(), Screens.dialogs(() -> new JdbcEditor().run(query, null, Map.of("xPathResult", query.evaluate("string(@expression)")))));
			assertEquals("com.zenriza.ui.sql.sqlEditor", editors.get(0)[1]);
			ISQLEditorInput input = (ISQLEditorInput) editors.get(0)[0];
			assertEquals("select id, name as customer_name from sales.customer", input.getSQL());
			assertEquals(List.of("sales"), input.getDictionary().getItems().stream().map(ISQLDictionary.Item::getLabel).toList());
		} finally {
			Screens.close();
		}
	}

	/** D12 on a schema outside any server: the editor opens, on no connection. */
	@Test
	void editorOutsideAServerHasNoConnection() throws Exception {
		MdNode product = Screens.open("postgresql");
		MdNode schema = MdFactoryHelper.createMdNode("com.stambia.rdbms.schema");
		schema.setName("loose");
		product.getNode().add(schema);
		try {
			List<Object[]> editors = Screens.editors();
			assertEquals(List.of(), Screens.dialogs(() -> new JdbcEditor().run(schema, null, Map.of("xPathResult", "select 1"))));
			assertNull(((ISQLEditorInput) editors.get(0)[0]).getConnectionId());
		} finally {
			Screens.close();
		}
	}
}
