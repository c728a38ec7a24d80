package com.zenriza.jdbc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.stambia.md.MdNode;
import com.zenriza.jdbc.TestDatabases;

class JdbcActionsTest {

	/** D3: an open connection for the server of the node, its stored password decoded. */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb" })
	void connectionNewOpensTheServersDatabase(String sample) throws Exception {
		MdNode query = (MdNode) TestDatabases.open(sample).evaluateMdNode("//query[1]");
		try (Connection c = (Connection) new JdbcConnectionNew().run(query, null, null);
				Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select count(*) from " + (sample.equals("mariadb") ? "" : "sales.") + "customer")) {
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}
}
