/*
 * Runs the JDBC reverse against the sample databases that TestDatabases opens and checks the
 * metadata nodes it writes. One test drives MdReverserNode with a checkbox tree, as a reverse from
 * the screens does; the others add reverseQuery or reverseScript nodes to the product through add,
 * then reverse one table, a schema or the functions and check that these settings replace, enrich
 * or run on the result. Tables and procedures made for a test are dropped in a finally block, so
 * the shared sample database is back as the other tests expect it. The last test parses reverse
 * script XML with Xml2MdConverter.
 */
package com.zenriza.md.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.custom.ReverseUtil;
import com.stambia.md.util.MdFactoryHelper;
import com.zenriza.jdbc.MdReverserNode;
import com.zenriza.jdbc.TestDatabases;
import com.zenriza.jdbc.editor.JDBCHelper;
import com.zenriza.jdbc.editor.JdbcReverseDatastore;
import com.zenriza.jdbc.editor.JdbcReverseFunctions;
import com.zenriza.md.ui.editor.ui.MdControl;

/** The reverse engine (D5) and the product settings it follows. */
class JdbcReverseTest {

	/** D5: the checked tables with columns and keys (one colref per key column), and in further rounds the tables their foreign keys need. */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb" })
	void reverseJobMergesCheckedTablesWithTheirKeys(String sample) throws Exception {
		// //schema[1] is the first schema of the sample, wherever it sits under the product.
		MdNode schema = (MdNode) TestDatabases.open(sample).evaluateMdNode("//schema[1]");
		// customer is removed first, so its presence at the end can only come from a foreign key
		// round.
		schema.getNode().remove(schema.getNodeByName("com.stambia.rdbms.datastore", "customer"));
		Shell shell = new Shell();
		try (Connection conn = JDBCHelper.INSTANCE.createJDBCConnection(schema)) {
			JdbcReverse reverse = (JdbcReverse) ReverseUtil.retrieveMethod(schema);
			reverse.setConnection(conn);
			// The tree lives on a throwaway shell disposed in the finally block; it is handed to
			// MdReverserNode.createNode with only order_line checked.
			MdControl control = new MdControl(MdControl.createTreeViewer(shell, SWT.NONE, false), null, MdControl.REF_TREE_TYPE);
			// The "%" pattern lists every TABLE of the schema.
			List<MdNode> tables = reverse.getMdNodeChildren("com.stambia.rdbms.datastore", null, "%", "TABLE");
			control.refreshControl(tables);
			for (MdNode t : tables) {
				((CheckboxTreeViewer) control.getControl()).setChecked(t, t.getName().equals("order_line"));
			}
			MdReverserNode.createNode(control, reverse, conn, schema, new HashMap<>(), new HashMap<>()).performReverse(new NullProgressMonitor());
		} finally {
			shell.dispose();
		}
		// Three datastores: order_line, and through foreign keys orders and then customer, which
		// orders refers to.
		assertEquals("3", schema.evaluate("count(datastore)"));
		List<String> key = new ArrayList<>();
		// Each colref under the pk refers to a column; reading their names in order gives the key
		// columns.
		for (MdNode colref : ((MdNode) schema.evaluateMdNode("datastore[@name='order_line']/pk")).getNode()) {
			key.add(((MdNode) colref.getAttributeByShortCode("ref").getRef()).getName());
		}
		assertEquals(List.of("order_id", "product_id"), key);
		assertEquals("id customer_id amount", schema.evaluate("string-join(datastore[@name='orders']/column/@name, ' ')"));
		MdNode relation = (MdNode) schema.evaluateMdNode("datastore[@name='orders']/fk/relation");
		// The fk and pk refs are the very column nodes of the merged schema, so the relation
		// points inside the reversed tree.
		assertEquals(schema.evaluateMdNode("datastore[@name='orders']/column[@name='customer_id']"), relation.getAttributeByShortCode("fk").getRef());
		assertEquals(schema.evaluateMdNode("datastore[@name='customer']/column[@name='id']"), relation.getAttributeByShortCode("pk").getRef());
	}

	/** An overriding query replaces the column metadata call; another one adds attributes to each table. */
	@Test
	void productReverseQueriesReplaceOrEnrichTheMetadata() throws Exception {
		MdNode product = TestDatabases.open("postgresql");
		// With overrideStandard true this query stands in for the column metadata:
		// {reverse:filter()} gets the table name, so customer gets the single column
		// customer_code.
		add(product, "com.stambia.rdbms.reverseQuery", "columns", "level", "com.stambia.rdbms.column", "overrideStandard", "true",
				"query", "select '{reverse:filter()}_code' as COLUMN_NAME, 1 as ORDINAL_POSITION, 'char' as TYPE_NAME");
		// With overrideStandard false the query adds to the standard metadata; :{@name}: takes the
		// table's name attribute, here customer.
		add(product, "com.stambia.rdbms.reverseQuery", "remarks", "level", "com.stambia.rdbms.datastore", "overrideStandard", "false",
				"query", "select 'table ' || relname as REMARKS from pg_class where relname = :{@name}:");
		MdNode customer = reverseCustomer(product);
		assertEquals("customer_code", customer.evaluate("string-join(column/@name, ' ')"));
		// The TYPE_NAME column of the overriding query becomes an attribute of the column node.
		assertEquals("char", customer.evaluate("column/@TYPE_NAME"));
		assertEquals("table customer", customer.evaluate("@remarks"));
	}

	/** The product's script runs on each reversed table with the node and the connection. */
	@Test
	void productReverseScriptRunsOnReversedNodes() throws Exception {
		MdNode product = TestDatabases.open("postgresql");
		// The script counts the rows of sales.<table> through __connection__ and writes the count
		// to remarks; customer holds two rows in the sample, hence "2 rows".
		add(product, "com.stambia.rdbms.reverseScript", "rows", "level", "com.stambia.rdbms.datastore", "language", "javascript",
				"script", "var rs = __connection__.createStatement().executeQuery('select count(*) from sales.' + __node__.evaluateXpath('@name'));"
						+ " rs.next(); __node__.setAttributeValue('remarks', rs.getInt(1) + ' rows');");
		assertEquals("2 rows", reverseCustomer(product).evaluate("@remarks"));
	}

	/** A table whose name holds a dollar gets the product's query with that name put in. */
	@Test
	void productReverseQueryTakesATableNameWithADollar() throws Exception {
		MdNode product = TestDatabases.open("postgresql");
		// {reverse:filter()} is replaced by price$eu; $ has a meaning in Java regex replacement
		// strings, and the name must still come through as written.
		add(product, "com.stambia.rdbms.reverseQuery", "remarks", "level", "com.stambia.rdbms.datastore", "overrideStandard", "false",
				"query", "select 'table {reverse:filter()}' as REMARKS");
		MdNode schema = (MdNode) product.evaluateMdNode("//schema[1]");
		// The node is added to the model and the table made in the database, so the reverse finds
		// both under the same name.
		add(schema, "com.stambia.rdbms.datastore", "price$eu");
		TestDatabases.exec(TestDatabases.postgres(), "create table sales.price$eu(id int)");
		try {
			new JdbcReverseDatastore().run(schema.getNodeByName("com.stambia.rdbms.datastore", "price$eu"), null, null);
		} finally {
			TestDatabases.exec(TestDatabases.postgres(), "drop table sales.price$eu");
		}
		assertEquals("table price$eu", schema.evaluate("datastore[@name='price$eu']/@remarks"));
	}

	/** A schema reversed from another one keeps its own name when a product query adds a column after it. */
	@Test
	void reversedSchemaKeepsItsNameBesideAProductQuery() throws Exception {
		MdNode product = TestDatabases.open("postgresql");
		add(product, "com.stambia.rdbms.reverseQuery", "remarks", "level", "com.stambia.rdbms.schema", "overrideStandard", "false",
				"query", "select 'schema {reverse:filter()}' as REMARKS");
		MdNode schema = (MdNode) product.evaluateMdNode("//schema[1]");
		// The public schema is made outside the product and given to doReverse alone.
		MdNode other = MdFactoryHelper.createMdNode("com.stambia.rdbms.schema");
		other.setName("public");
		try (Connection conn = JDBCHelper.INSTANCE.createJDBCConnection(schema)) {
			JdbcReverse reverse = (JdbcReverse) ReverseUtil.retrieveMethod(schema);
			reverse.setConnection(conn);
			MdNode reversed = reverse.doReverse(new Object[] { other }).get(0);
			// The name is read by its full attribute code, after the schema level query has added
			// its REMARKS.
			assertEquals("public", reversed.getAttributeByCode("com.stambia.rdbms.schema.name").getValue());
		}
	}

	/** D9: a procedure of the schema, whose parameters come with those of the functions, is passed over. */
	@Test
	void reverseFunctionsPassesOverProcedures() throws Exception {
		MdNode schema = (MdNode) TestDatabases.open("postgresql").evaluateMdNode("//schema[1]");
		// The procedure lives only for the run of JdbcReverseFunctions; the User folder must still
		// hold only add_tax.
		TestDatabases.exec(TestDatabases.postgres(), "create procedure sales.archive(days int) language sql as 'select 1'");
		try {
			new JdbcReverseFunctions().run(schema, null, null);
		} finally {
			TestDatabases.exec(TestDatabases.postgres(), "drop procedure sales.archive");
		}
		assertEquals("add_tax", schema.evaluate("string-join(functionFolder[@name='User']/function/@name, ' ')"));
	}

	/** The XML of a reverse script: the children after a property element stay in its node. */
	@Test
	void xmlPropertyElementLeavesTheNodeOpen() throws Exception {
		MdNode product = TestDatabases.open("postgresql");
		// A property element, datastoreExcludeType, followed by a child element, server: both must
		// end up in the product node.
		String xml = "<product name='p'><datastoreExcludeType>INDEX</datastoreExcludeType><server name='s'/></product>";
		MdNode p = new Xml2MdConverter().convert(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), product, product.getLevel()).getResult();
		assertEquals("INDEX", p.evaluate("datastoreExcludeType"));
		assertEquals("s", p.evaluate("string-join(server/@name, ' ')"));
	}

	/**
	 * Finds the customer datastore anywhere under the product and reverses it in place, returning
	 * the same node.
	 */
	private static MdNode reverseCustomer(MdNode product) throws Exception {
		MdNode customer = (MdNode) product.evaluateMdNode("//datastore[@name='customer']");
		new JdbcReverseDatastore().run(customer, null, null);
		return customer;
	}

	/** A child node with attributes given as code, value pairs; "level" is a list. */
	private static void add(MdNode parent, String defType, String name, String... codeValues) {
		MdNode node = MdFactoryHelper.createMdNode(defType);
		node.setName(name);
		for (int i = 0; i < codeValues.length; i += 2) {
			Attribute a = MdFactoryHelper.createAttribute(defType + "." + codeValues[i]);
			if (codeValues[i].equals("level")) {
				a.getValues().add(codeValues[i + 1]);
			} else {
				a.setValue(codeValues[i + 1]);
			}
			node.getAttribute().add(a);
		}
		parent.getNode().add(node);
	}
}
