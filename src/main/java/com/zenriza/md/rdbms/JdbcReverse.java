package com.zenriza.md.rdbms;

import com.zenriza.jdbc.editor.Activator;
import com.zenriza.md.rdbms.ScriptEngineReverseAPI.ReverseScript;
import com.semarchy.xdi.designer.core.services.IGenerationService;
import com.semarchy.xdi.designer.core.services.IXPathEvaluationService;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.semarchy.xdi.designer.core.utils.ParameterBuilder;
import com.stambia.md.Attribute;
import com.stambia.md.Configuration;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.custom.AttributeRefResolver;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.Util;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.md.impl.custom.CustomMdNode;
import com.stambia.md.util.MdFactoryHelper;
import com.stambia.md.util.XPathExpressionHelper;
import com.stambia.tech.Level;
import com.stambia.tech.Property;
import com.stambia.tech.PropertyType;
import com.stambia.tech.XpathExpression;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.jdom.Element;

public class JdbcReverse extends MdReverse {

	MdNode node;
	private Connection jdbcConnection;
	protected String schemaName;
	protected String catalogName;
	private enum QueryReverseMode { EXECUTE_QUERY, PREPARED_QUERY }

	private boolean hasCatalog = false;
	private boolean hasSchema;

	private Configuration product;


	private Configuration schema;

	private HashMap<String, List<MdNode>> queryMap;

	private Map<Attribute, List<ReferenceResolver>> referenceResolver;

	private List<MdNode> reversedNode;

	private final Logger logger = LogManager.getLogger("com.zenriza.reverse");

	static final String RDBMS_TYPE = "com.stambia.rdbms";
	public static final String RDBMS_SERVER_TYPE = "com.stambia.rdbms.server";
	static final String RDBMS_SERVER_SCHEMA_FILTER = "com.stambia.rdbms.server.schemaFilter";

	public static final String RDBMS_SCHEMA_TYPE = "com.stambia.rdbms.schema";
	public static final String RDBMS_CATALOG_TYPE = "com.stambia.rdbms.catalog";
	static final String RDBMS_SCHEMA_DATASTORE_FILTER = "com.stambia.rdbms.schema.dataStoreFilter";
	public static final String RDBMS_SCHEMA_NAME = "com.stambia.rdbms.schema.name";
	public static final String RDBMS_CATALOG_NAME = "com.stambia.rdbms.schema.catalog.name";
	public static final String RDBMS_LINKED_SERVER = "com.stambia.rdbms.schema.linkedServer";

	static final String RDBMS_DATASTORE_TYPE = "com.stambia.rdbms.datastore";
	static final String RDBMS_DATAVIEW_TYPE = "com.stambia.rdbms.dataview";
	static final String RDBMS_QUERY_TYPE = "com.stambia.rdbms.query";
	static final String RDBMS_COLUMN_TYPE = "com.stambia.rdbms.column";
	static final String RDBMS_COLUMN_PK = "com.stambia.rdbms.column.pk";
	static final String RDBMS_PK_TYPE = "com.stambia.rdbms.pk";
	static final String RDBMS_FK_TYPE = "com.stambia.rdbms.fk";
	static final String RDBMS_RELATION_TYPE = "com.stambia.rdbms.relation";
	static final String RDBMS_RELATION_FK_TYPE = "com.stambia.rdbms.relation.fk";
	static final String RDBMS_RELATION_PK_TYPE = "com.stambia.rdbms.relation.pk";
	static final String RDBMS_COL_REF_TYPE = "com.stambia.rdbms.colref";
	static final String RDBMS_COL_REF_REF_TYPE = "com.stambia.rdbms.colref.ref";

	static final String RDBMS_OWNER = "jdbc.owner";

	static final int ADD_ATTRIBUTE_REVERSE_MODE = 1;
	static final int ADD_ATTRIBUTE_CODE_MODE = 2;
	static final int ADD_ATTRIBUTE_DISPLAY_MODE = 3;

	public static final String RDBMS_DATASTORETYPE_TYPE = "getDataStoreTypes";

	private static final int REVERSE_COLUMN_RESULTSET_MODE = 0;
	private static final int REVERSE_COLUMN_SELECT_MODE = 1;
	private static final int REVERSE_COLUMN_QUERY_MODE = 2;

	public static final String RDBMS_FUNCTION_FOLDER_TYPE = "com.stambia.rdbms.functionFolder";
	private static final String RDBMS_FUNCTION_TYPE = "com.stambia.rdbms.function";

	ResultSetWrapper.InfoMode dbdmInfoMode=ResultSetWrapper.InfoMode.columnLabel;

	DatabaseMetaData getDatabaseMetaData() throws SQLException {
		return jdbcConnection.getMetaData();
	}

	@Override
	public void setConf(String conf) {
	}

	private boolean connect()
	{
		return isConnected();
	}

	public List<String> getChildren(String type, String parentName,
			String nameFilter, String... typesFilter) throws ReverseException {
		if(connect())
		{
			try {
				List<String> children = new ArrayList<String>();
				boolean override = false;
				{
					try {

						List<MdNode> currentList = (List<MdNode>) node.evaluateMdSet("ancestor-or-self::product[1]/reverseQuery["
								+ "level='"+ type+ "' and @selectionQuery!='']");
						for (MdNode elt : currentList) {
							boolean enable = false;
							String condition = elt.evaluate("@xpathSelectionCondition");
							if(condition!=null && !condition.isEmpty())
								enable = this.node.evaluateMdBoolean(condition);
							else
								enable = true;
							if (enable) {
								// Override off default reverseNaming
								if(elt.evaluateMdBoolean("@overrideStandardSelection='true'"))
								{
									override = true;
								}
								String query = elt.evaluateMdString("@selectionQuery");
								// Begin PatternUtilisation
								query = query.replaceAll("\\{reverse:filter\\(\\)\\}", nameFilter);
								query = PatternUtil.pattern(this.node, query);
								try (Statement st = jdbcConnection.createStatement()) {
									try (ResultSet rs = st.executeQuery(query)) {
										while (rs.next()) {
											children.add(rs.getString(1));
										}
									}
								}
							}
						}
					} catch (Exception e) {
						Activator.error(Messages.JdbcReverse_reverseError, e);
						throw new ReverseException(e);
					}
				}
				if(!override)
				{
					// defaultNaming if exists
					if (type.equals(RDBMS_DATASTORETYPE_TYPE)) {
						debug("getTableTypes start");
						ResultSet rs=ResultSetWrapper.createWrapper(getDatabaseMetaData().getTableTypes(), dbdmInfoMode, ResultSetWrapper.Type.TABLE_TYPE);
						debug("getTableTypes end");
						debug("getTableTypes read resultset: start");
						int i=1;
						while (rs.next()) {
							debug("read line["+i+++"]");
							String tableType = null;
							Map<String, String> map = getProperties(rs);
							tableType = map.get("TABLE_TYPE");
							tableType = tableType != null ? tableType : map.get("TYPE");
							if (tableType != null && !children.contains(tableType)) {
								children.add(tableType);
							}
						}
						debug("getTableTypes read resultset: end");
					}
					if ((type.equals(RDBMS_SCHEMA_TYPE)
							|| type.equals(RDBMS_SCHEMA_NAME))
							&& hasSchema) {
						children.addAll(getSchemaList(parentName, nameFilter));
					} else if ((type.equals(RDBMS_CATALOG_TYPE)
							|| type.equals(RDBMS_CATALOG_NAME))
							&& hasCatalog) {
						children.addAll(getCatalogList());
					} else if (type.equals(RDBMS_DATASTORE_TYPE)) {
						children.addAll(getDataStoreList(nameFilter, typesFilter));
					} else if (type.equals(RDBMS_FUNCTION_FOLDER_TYPE))
					{
						try {
							children.addAll(getFunctionList(nameFilter));
						} catch(Exception ex)
						{
							logger.warn("unexpected", ex);
						}

					}
				}
				return children;
			} catch (SQLException e) {
				Activator.error(Messages.JdbcReverse_reverseError, e);
				throw new ReverseException(Messages.JdbcReverse_41, e);
			}
		}
		else
		{
			ReverseException e = new ReverseException(Messages.JdbcReverse_42);
			Activator.error(Messages.JdbcReverse_reverseError, e);
			throw e;
		}
	}

	private class ReferenceResolver {

		MdNode parent;
		Property property;
		String filter;
		Map<String, String> properties;
		public ReferenceResolver(String filter,
				MdNode parent, Property property, Map properties) {
			this.filter = filter;
			this.parent = parent;
			this.property = property;
			this.properties = properties;
		}
	}

	private boolean addReferenceResolver(Attribute attr, ReferenceResolver rr) {
		if (attr != null&& attr.getTechProperty().getReverseUpdateXpathQuery()!=null && !attr.getTechProperty().getReverseUpdateXpathQuery().isEmpty()) {
			List<ReferenceResolver> list = referenceResolver.get(attr);
			if (list == null) {
				list = new ArrayList<JdbcReverse.ReferenceResolver>();
				referenceResolver.put(attr, list);
			}
			list.add(rr);
			return true;
		}
		return false;
	}

	public List<MdNode> doReverse(Object[] selectedChildren)
			throws ReverseException {
		this.referenceResolver = new HashMap<Attribute, List<ReferenceResolver>>();
		if(connect())
		{
			try {
				List<MdNode> result = new ArrayList<MdNode>();
				Map<String, List<String>> objectToReverse = new HashMap<String, List<String>>();
				if (selectedChildren.length > 0
						&& selectedChildren[0] instanceof MdNode) {
					for (Object ob : selectedChildren) {
						List<String> list = objectToReverse.get(((MdNode) ob)
								.getDefType());
						if (list == null) {
							list = new ArrayList<String>();
							objectToReverse.put(((MdNode) ob).getDefType(), list);
						}
						list.add(((MdNode) ob).getName());
					}
				}
				boolean reverseFk = getProperties().getProperty("reverseFk")==null || !getProperties().getProperty("reverseFk").equals("false");
				boolean reverseUserFunctions =  getProperties().getProperty("reverseUserFunctions")!=null && getProperties().getProperty("reverseUserFunctions").equals("true");
				boolean reverseDBFunctions =  getProperties().getProperty("reverseRdbmsFunctions")!=null && getProperties().getProperty("reverseRdbmsFunctions").equals("true");
				for (Map.Entry<String, List<String>> entry : objectToReverse
						.entrySet()) {
					if (entry.getKey().equals(RDBMS_DATASTORE_TYPE)) {
						reversedNode = new ArrayList<MdNode>();
						ArrayList<String> unresolvedTable = new ArrayList<String>();
						List<MdNode> list = new ArrayList<MdNode>();
						List<MdNode> previousTables = new ArrayList<MdNode>();

						Object[] tempSelectedChildren = entry.getValue()
								.toArray();
						this.referenceAlreadyReversed.clear();
						while (tempSelectedChildren.length > 0) {
							List<MdNode> reversedTables = reverseDataStores(tempSelectedChildren);
							if (reverseFk) {
								for (MdNode node : reversedTables) {
									unresolvedTable.addAll(addFKs(node));
								}
							}
							tempSelectedChildren = unresolvedTable.toArray();
							unresolvedTable = new ArrayList<String>();
							if (reverseFk) {
								for (MdNode node : previousTables) {
									addFKs(node);
								}
							}
							list.addAll(reversedTables);
							previousTables = reversedTables;
						}
						this.referenceAlreadyReversed.clear();
						result.addAll(list);
					}
					else if (entry.getKey().equals(RDBMS_QUERY_TYPE))
					{
						reversedNode = new ArrayList<MdNode>();
						List<MdNode> list = new ArrayList<MdNode>();

						Object[] tempSelectedChildren = entry.getValue().toArray();
						this.referenceAlreadyReversed.clear();
						List<MdNode> reversedQueries = reverseQueries(tempSelectedChildren);
						list.addAll(reversedQueries);
						this.referenceAlreadyReversed.clear();
						result.addAll(list);
					}
					else if (entry.getKey().equals(RDBMS_SCHEMA_TYPE)) {
						Object[] tempSelectedChildren = entry.getValue()
								.toArray();
						reversedNode = new ArrayList<MdNode>();
						result.addAll(reverseSchema(tempSelectedChildren));
					}
					else if (entry.getKey().equals(RDBMS_FUNCTION_FOLDER_TYPE)) {
						reversedNode = new ArrayList<MdNode>();
						if (reverseUserFunctions)
						{
							MdNode folderNode = MdFactory.eINSTANCE.createMdNode();
							folderNode.setDefType(RDBMS_FUNCTION_FOLDER_TYPE);
							folderNode.setName("User");
							Attribute att =  MdFactory.eINSTANCE.createAttribute();
							att.setDefType(folderNode.getDefType()+".type");
							att.setValue("User");
							folderNode.getAttribute().add(att);
							folderNode.setSubstituteContainer(node);
							folderNode.getNode().addAll(reverseFunctions());
							reversedNode.add(folderNode);
						} else if (reverseDBFunctions)
						{
							MdNode folderNode = MdFactory.eINSTANCE.createMdNode();
							folderNode.setDefType(RDBMS_FUNCTION_FOLDER_TYPE);
							Attribute att =  MdFactory.eINSTANCE.createAttribute();
							att.setDefType(folderNode.getDefType()+".type");
							att.setValue("Standard");
							folderNode.setName("Standard");
							folderNode.getAttribute().add(att);
							folderNode.setSubstituteContainer(node);
							try {
								folderNode.getNode().addAll(reverseStandardFunctions());
							} catch(Exception ex)
							{
								logger.warn("unexpected", ex);
							}
							reversedNode.add(folderNode);
						}
						result.addAll(reversedNode);
					} else {
						for (String name : entry.getValue()) {
							MdNode newNode = MdFactoryHelper.createMdNode(entry.getKey());
							newNode.setName(name);
							newNode.setSubstituteContainer(node.eContainer());
							reverseSpe(newNode, name, null);
							result.add(newNode);
						}
					}
				}
				List<ReverseScript> queryScript =  searchReverseScript(result);

				if(!queryScript.isEmpty())
				{
					ScriptEngineReverseAPI scriptApi=new ScriptEngineReverseAPI();
					scriptApi.reverseWithScript(queryScript, result);
				}
				return result;
			} catch (XPathExpressionException e) {
				logger.error(Messages.JdbcReverse_reverseError, e);
				throw new ReverseException(Messages.JdbcReverse_reverseError
						+ e.getMessage(), e);
			} catch (Exception e) {
				logger.error(Messages.JdbcReverse_reverseError, e);
				throw new ReverseException(Messages.JdbcReverse_reverseError
						+ e.getMessage(), e);
			}
		}
		else
		{
			return null;
		}
	}

	public List<ReverseScript> searchReverseScript(List<MdNode> result) throws XPathExpressionException {
		List<ReverseScript> queryScript = new ArrayList<ReverseScript>();
		List<MdNode> scriptNodes=(List<MdNode>) node.evaluateMdSet("ancestor-or-self::product[1]/reverseScript");
		for(MdNode elt:scriptNodes)
		{
			List<Element> levelElements=(List<Element>) elt.evaluateMdSet("level");
			ReverseScript rs=new ReverseScript(this.node,this.jdbcConnection);
			for(Element levelElement:levelElements)
			{
				String code=levelElement.getText();
				rs.levels.add(code);
			}
			rs.language=elt.evaluate("@language");
			rs.script=elt.evaluate("@script");
			queryScript.add(rs);
		}
		return queryScript;
	}

	private Collection<? extends MdNode> reverseStandardFunctions() throws ReverseException {
		List<MdNode> l = new ArrayList<>();
		try {
			DatabaseMetaData dbmd = getDatabaseMetaData();
			String[] functionNames;
			if ((functionNames = dbmd.getStringFunctions().split(",")).length != 0) {
				for (String s : functionNames) {
					MdNode n = MdFactory.eINSTANCE.createMdNode();
					n.setDefType(RDBMS_FUNCTION_TYPE);
					n.setName(s);
					l.add(n);
					Attribute attr = MdFactory.eINSTANCE.createAttribute();
					attr.setDefType(n.getDefType()+".categoryType");
					attr.setValue("String");
					n.getAttribute().add(attr);
				}
			}
			 for (String s : dbmd.getNumericFunctions().split(","))
			{
					MdNode n = MdFactory.eINSTANCE.createMdNode();
					n.setDefType(RDBMS_FUNCTION_TYPE);
					n.setName(s);
					l.add(n);
					Attribute attr = MdFactory.eINSTANCE.createAttribute();
					attr.setDefType(n.getDefType()+".categoryType");
					attr.setValue("Numeric");
					n.getAttribute().add(attr);
			 }
			 for (String s : dbmd.getTimeDateFunctions().split(","))
				{
						MdNode n = MdFactory.eINSTANCE.createMdNode();
						n.setDefType(RDBMS_FUNCTION_TYPE);
						n.setName(s);
						l.add(n);
						Attribute attr = MdFactory.eINSTANCE.createAttribute();
						attr.setDefType(n.getDefType()+".categoryType");
						attr.setValue("TimeDate");
						n.getAttribute().add(attr);
				 }
			 for (String s : dbmd.getSystemFunctions().split(","))
				{
						MdNode n = MdFactory.eINSTANCE.createMdNode();
						n.setDefType(RDBMS_FUNCTION_TYPE);
						n.setName(s);
						l.add(n);
						Attribute attr = MdFactory.eINSTANCE.createAttribute();
						attr.setDefType(n.getDefType()+".categoryType");
						attr.setValue("System");
						n.getAttribute().add(attr);
				 }
			return l;

		} catch (Exception ex)
		{
			throw new ReverseException(Messages.JdbcReverse_89, ex);
		}
	}

	private List<MdNode> reverseFunctions() {
		List<MdNode> result = new ArrayList<>();
		Level fnLvl = null;
		ResultSet rs = null;
		try {
			Map<String, MdNode> functions = new HashMap<>();
			rs = ResultSetWrapper.createWrapper(getDatabaseMetaData().getFunctions(catalogName, schemaName, "%"), dbdmInfoMode, ResultSetWrapper.Type.FUNCTION);
			if (rs != null) {
				while (rs.next()) {
					String schName = rs.getString("FUNCTION_SCHEM");
					if (schName != null ? !schName.equals(schemaName) : schemaName != null && !schemaName.isEmpty()) {
						continue;
					}
					String name = rs.getString("FUNCTION_NAME");
					MdNode functionNode = MdFactory.eINSTANCE.createMdNode();
					functionNode.setName(name);
					functionNode.setDefType(RDBMS_FUNCTION_TYPE);
					functions.put(functionNode.getName(), functionNode);
				}
				rs.close();
			}

			if (!functions.isEmpty()) {
				rs =ResultSetWrapper.createWrapper(getDatabaseMetaData().getFunctionColumns(catalogName, schemaName, "%", "%"), dbdmInfoMode, ResultSetWrapper.Type.FUNCTION);
				if (rs != null) {
					while (rs.next()) {
						MdNode functionNode = functions.get(rs.getString("FUNCTION_NAME"));
						if (functionNode == null) // a procedure, or a function the schema filter skipped
							continue;
						if(fnLvl == null) {
							fnLvl = functionNode.getLevel(node.eResource());
						}
						MdNode param = MdFactory.eINSTANCE.createMdNode();
						param.setName(rs.getString("COLUMN_NAME"));
						param.setDefType(RDBMS_FUNCTION_TYPE + ".parameter");
						functionNode.getNode().add(param);
						Level lvl = param.getLevel(node.eResource());
						for(Property p: lvl.getAttribute()) {
							if (p.getReverseCode() != null && !p.getReverseCode().isEmpty()) {
								Attribute a = MdFactory.eINSTANCE.createAttribute();
								a.setDefType(param.getDefType() + "." + p.getCode());
								a.setValue(rs.getString(p.getReverseCode()));
								param.getAttribute().add(a);
							}
						}
					}
				}
				result.addAll(functions.values());
			}
		} catch (SQLException e) {
			warn("close", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				warn("close", e);
			}
		}
		return result;
	}

	private void refreshQueryMap()
	{
		try {
			this.queryMap = new HashMap<String, List<MdNode>>();
			List<MdNode> internalList=(List<MdNode>) node.evaluateMdSet("ancestor-or-self::product[1]/reverseQuery");
			for(MdNode elt:internalList)
			{
				List<Element> levelElements=(List<Element>) elt.evaluateMdSet("level");
				for(Element levelElement:levelElements)
				{
					String code=levelElement.getText();
					List list = this.queryMap.get(code);

					if (list == null) {
						list = new ArrayList<MdNode>();
						this.queryMap.put(code, list);
					}
					list.add(elt);
				}
			}
		} catch (XPathExpressionException e) {
			Activator.warning(Messages.JdbcReverse_reverseWarning,e);
		}
	}

	private List<String> getQuery(String code)
	{
		List<String> queryList = new ArrayList<String>();
		try {
			this.queryMap = new HashMap<String, List<MdNode>>();
			List<MdNode> _list=(List<MdNode>) node.evaluateMdSet("ancestor-or-self::product[1]/reverseQuery[level='"+ code+"']");
			List<MdNode> _list2=(List<MdNode>) node.evaluateMdSet("ancestor-or-self::product[1]/reverseQuery");
			for(MdNode elt:_list2)
			{
				List list = this.queryMap.get(elt.getDefType());

				if (list == null) {
					list = new ArrayList<MdNode>();
					this.queryMap.put(elt.getDefType(), list);
				}
				list.add(elt);
			}
		} catch (XPathExpressionException e) {
			Activator.warning(Messages.JdbcReverse_reverseWarning,e);
		}
		return queryList;
	}

	List<Statement> listStatements = new ArrayList<Statement>();

	static class BoundStatement {
		PreparedStatement st;
		List<String> expressions = new ArrayList<String>();
		String query;


		public BoundStatement() {
		}

		ResultSet executeQuery(Configuration node)
				throws XPathExpressionException, SQLException {
			int i = 1;
			st.clearParameters();
			for (String expression : expressions) {
				String value = node.evaluateMdString(expression);
				st.setString(i, value);
				i++;
			}
			return st.executeQuery();
		}
	}

	private int reverseColumnMode ;
	Map<String, BoundStatement> cacheStatement = new HashMap<String, BoundStatement>();

	private ResultSet getQueryResultSet(Configuration node, String query) throws SQLException, XPathExpressionException {
		BoundStatement boundStatement = cacheStatement.get(query);
		ResultSet rsSpe = null;
		boolean bind = query.contains(":{");
		if (bind) {
			if (boundStatement == null && bind) {
				boundStatement = new BoundStatement();
				String boundQuery = PatternUtil.pattern2(query, boundStatement.expressions);
				boundQuery = PatternUtil.pattern(node, boundQuery);
				boundStatement.query = boundQuery;
				boundStatement.st = jdbcConnection.prepareStatement(boundQuery);
				// cached under the original query text
				cacheStatement.put(query, boundStatement);
				listStatements.add(boundStatement.st);
			}
			debug("Executing query: "+boundStatement.query);
			rsSpe = boundStatement.executeQuery(node);
			debug("Executing query end");

		} else {
			query = PatternUtil.pattern(node, query);
			Statement st = jdbcConnection.createStatement();
			listStatements.add(st);
			debug("Executing query: "+query);
			rsSpe = st.executeQuery(query);
			debug("Executing query end");

		}
		return rsSpe;
	}

	private List<MdNode> reverseSchema(Object[] selectedChildren)
			throws SQLException, ReverseException {
		List<MdNode> retour = reversedNode;
		int mode = 0;
		if (hasCatalog) {
			mode = 1;
		}
		ResultSet metadataResultset;
		ResultSetWrapper.Type type;
		String debugMessage;
		if(mode==1)
		{
			debug("getCatalogs start");
			metadataResultset=getDatabaseMetaData().getCatalogs();
			type = ResultSetWrapper.Type.CATALOG;
			debugMessage = "getCatalogs end";
		} else
		{
			debug("getSchemas start");
			metadataResultset=getDatabaseMetaData().getSchemas();
			type = ResultSetWrapper.Type.SCHEMA;
			debugMessage = "getSchemas end";
		}
		int i=1;
		try (ResultSet rs = ResultSetWrapper.createWrapper(metadataResultset, dbdmInfoMode, type)) {
			debug(debugMessage);
			while (rs.next()) {
				debug("read line["+i+++"]");
				Map<String, String> map = getProperties(rs);
				if (mode == 0) {
					String schemaName = map
							.get("TABLE_SCHEM");
					if (contains(selectedChildren, schemaName)) {
						fireObjectReverseStarted(schemaName, "schema");
						MdNode schemaNode = MdFactory.eINSTANCE
								.createMdNode();
						schemaNode.setSubstituteContainer(node);
						schemaNode.setName(schemaName);
						schemaNode.setDefType(RDBMS_SCHEMA_TYPE);
						retour.add(schemaNode);
						addAttributes(schemaNode, map);
						reverseSpe(schemaNode, schemaName, map);
					}
				}
				if (mode == 1) {
					String catalogName = map
							.get("TABLE_CAT");
					if (contains(selectedChildren, catalogName)) {
						fireObjectReverseStarted(catalogName, "schema");

						MdNode schemaNode = MdFactory.eINSTANCE
								.createMdNode();
						schemaNode.setName(catalogName);
						schemaNode.setDefType(RDBMS_SCHEMA_TYPE);
						retour.add(schemaNode);
						addAttributes(schemaNode, map);
						reverseSpe(schemaNode, catalogName, map);
					}
				}
			}
		}
		return retour;
	}

	private boolean nodeAlreadyReversed(String name,String type)
	{
		if(getReversedNode(name, type)!=null)
		return true;
		return false;
	}

	private MdNode getReversedNode(String name,String type)
	{
		if(reversedNode!=null)
		{
			for(MdNode _node:reversedNode)
			{
				if(_node.getName()!=null && _node.getDefType()!=null)
					if(_node.getName().equals(name) && _node.getDefType().equals(type))
						return _node;
			}
		}
		return null;
	}

	Map<MdNode, Map<String, String>> properties = new HashMap<MdNode, Map<String, String>>();

	protected MdNode createMdNode(String defType) {
		return MdFactoryHelper.createMdNode(defType);
	}

	private List<MdNode> reverseDataStores(Object[] selectedChildren)
			throws SQLException, ReverseException {
		if (selectedChildren != null && selectedChildren.length > 0) {
			Set<String> datastoreToReverse = new HashSet<String>();
			for (Object o : selectedChildren) {
				String dataStore = (String) o;
				datastoreToReverse.add(dataStore);
			}
			selectedChildren = new String[datastoreToReverse.size()];
			datastoreToReverse.toArray(selectedChildren);

			fireReverseStarted(selectedChildren, "datastores");

			List<MdNode> retour = reversedNode;
			info("Datastores to reverse:");
			for (int i = 0; i < selectedChildren.length; i++) {
				info("\t" + selectedChildren[i]);
			}
			for (int i = 0; i < selectedChildren.length; i++) {
				if(isCanceled())
					return Collections.emptyList();
				info("Reverse datastore: " + selectedChildren[i]);
				fireObjectReverseStarted((String) selectedChildren[i], "dataStore");

				if(!nodeAlreadyReversed((String)selectedChildren[i], RDBMS_DATASTORE_TYPE)) {
					Map<ResultSet, Map<String, String>> mapResultSets = initMapResultSet(this.schema, RDBMS_DATASTORE_TYPE, (String) selectedChildren[i], true);
					List<MdNode> list = new ArrayList<MdNode>();
					MdNode internalTableNode = createMdNode(RDBMS_DATASTORE_TYPE);
					Level internalLevel = internalTableNode.getLevel(node
							.eResource());
					String reverseCode = null;
					if (internalLevel.getReverseCode() != null
							&& !internalLevel.getReverseCode().isEmpty()) {
						reverseCode = internalLevel.getReverseCode();
					}
					if (reverseCode != null) {
						if (!mapResultSets.isEmpty())
						debug("getTables start: use specific query");
						else
							debug("getTables start: catalog: "+catalogName+" schema:"+schemaName+" table: "+selectedChildren[i]);
						try (ResultSet rs = mapResultSets.isEmpty() ? ResultSetWrapper.createWrapper(getDatabaseMetaData().getTables(catalogName, schemaName, (String) selectedChildren[i],null),dbdmInfoMode, ResultSetWrapper.Type.TABLE) : mapResultSets.keySet().iterator().next()) {
							debug("getTables end");
							int j=1;
							while (rs.next()) {
								debug("read line["+j+++"]");
								Map<String, String> map = getProperties(rs);
								String tableName = map.get(reverseCode);
								info("Reverse datastore: " + tableName);
								if (tableName != null && tableName.equals(selectedChildren[i])) {
									info("Reverse datastore: " + selectedChildren[i] +" found");

									MdNode tableNode = createMdNode(RDBMS_DATASTORE_TYPE);
									for (Map.Entry<String, String> entry : map.entrySet()) {
										info("property: " + entry.getKey() +" = "+entry.getValue());
									}
									this.properties.put(tableNode, map);
									addAttributes(tableNode, map);
									tableNode.setSubstituteContainer(node);
									tableNode.setName(tableName);
									reverseSpe(tableNode, tableName, map);
									list.add(tableNode);
									break;
								}
							}

						}
					}
					for (MdNode tableNode : list) {
						addColumns(tableNode);
						addPKs(tableNode);
					}
					retour.addAll(list);
				}
				fireObjectReverseEnded((String) selectedChildren[i], "dataStore");
			}
			return retour;
		}
		return null;
	}

	private List<MdNode> reverseQueries(Object[] selectedChildren)
			throws SQLException, ReverseException {
		if (selectedChildren != null && selectedChildren.length > 0) {
			fireReverseStarted(selectedChildren, "queries");
			List<MdNode> retour = reversedNode;
			info("Queries to reverse:");
			for (int i = 0; i < selectedChildren.length; i++) {
				info("\t" + selectedChildren[i]);
			}
			for (int i = 0; i < selectedChildren.length; i++) {
				if(isCanceled())
					return Collections.EMPTY_LIST;
				info("Reverse Query: " + selectedChildren[i]);
				fireObjectReverseStarted((String) selectedChildren[i], "query");
				List<MdNode> list = new ArrayList<MdNode>();
				if(!nodeAlreadyReversed((String)selectedChildren[i], RDBMS_QUERY_TYPE)) {
					MdNode tableNode = MdFactoryHelper.createMdNode(RDBMS_QUERY_TYPE);
					tableNode.setName((String) selectedChildren[i]);
					tableNode.setSubstituteContainer(node.getSubstituteContainer());
					Attribute a = MdFactoryHelper.createAttribute(RDBMS_QUERY_TYPE +".expression");
					Attribute a2 = node.getAttributeByCode(a.getDefType());
					a.setValue(a2.getValue());
					tableNode.getAttribute().add(a);
					list.add(tableNode);
				}
				this.reverseColumnMode = REVERSE_COLUMN_QUERY_MODE;
				for (MdNode tableNode : list) {
					this.addColumns(tableNode);
				}
				retour.addAll(list);
				fireObjectReverseEnded((String) selectedChildren[i], "query");
			}
			return retour;
		}
		return null;
	}

	private Map<ResultSet, Map<String, String>> initMapResultSet(Configuration context, String defType, String name,
																 boolean override) {
		Map<ResultSet, Map<String, String>> resultSets = new HashMap<ResultSet, Map<String, String>>();
		List<MdNode> queryList = queryMap.get(defType);
		boolean enable = false;
		String query;
		if (queryList != null) {
			debug("find query for defType: " + defType + " override: "+ override);
			for (MdNode queryNode : queryList) {
				enable = false;
				query = null;
				Map<String, String> breaks = new HashMap<String, String>();
				try {
					// reverse with sql
					enable = queryNode.evaluateMdBoolean("@overrideStandard='true'") == override;
					debug("Enable: "+enable);
					query = queryNode.evaluate("@query");
					if (query != null && !query.isEmpty()) {
						debug("Query: "+query);
						List<MdNode> list = (List<MdNode>) queryNode.evaluateMdSet("break");
						for (MdNode _break : list) {
							String level = _break
									.evaluate("@level");
							debug("Level: "+level);

							String alias = _break
									.evaluate("@name");
							debug("Alias: "+alias);
							breaks.put(level, alias);
						}
					} else {
						enable = false;
						continue;
					}
					if (enable) {
						String condition = queryNode.evaluate("@xpathCondition");
						debug("Condition: "+condition);

						if (condition != null && !condition.isEmpty()) {
							debug("Evaluaute condition: "+condition);
							enable = context.evaluateMdBoolean(condition);
							debug("Evaluaute condition result: "+enable);

						}
					}
				} catch (XPathExpressionException e) {
					warn("during initMapResultSet", e);
					Activator.warning(" during reverse", e);
				}
				if (enable) {
					name = name.replaceAll("\\$", "¤£¤");
					if(query!=null)
					{
						// Begin PatternUtilisation
						query = query.replaceAll("\\{reverse:filter\\(\\)\\}", name);
						query = query.replaceAll("¤£¤", "\\$");
						debug("Query after filter replacment: "+query);
						ResultSet rsSpe = null;
						try {
							debug("Execute specific query: start");
							rsSpe = getQueryResultSet(context, query);
							debug("Execute specific query: end");
						} catch (Exception e) {
							warn("Error during executing query: "+query, e);
							Activator.warning(
									"Warning during reverse", e);
						}
						if (rsSpe != null) {
							resultSets.put(rsSpe, breaks);
						}
					}
				}
			}
			return resultSets;
		}
		return resultSets;
	}


	private void reverseSpe(MdNode newNode, String name,
							Map<String, String> parentProperties) throws SQLException, ReverseException {
		try {
			Map<ResultSet, Map<String, String>> resultSets = initMapResultSet(
					newNode, newNode.getDefType(), name, false);
			for (Map.Entry<ResultSet, Map<String, String>> rsSpe : resultSets
					.entrySet()) {
				reverseRows(rsSpe.getKey(), newNode, parentProperties, rsSpe.getValue());
			}
		} catch (Exception e) {
			Activator.error("Error during reverse", e);
			throw new ReverseException(e);
		}
	}

	private boolean reverseRows(ResultSet rs, MdNode node,
						   Map<String, String> parentProperties, Map<String, String> breaks)
			throws SQLException, ReverseException {
		while (rs.next()) {
			Map map = new HashMap<String, String>();
			if (parentProperties != null) {
				map.putAll(parentProperties);
			}
			map.putAll(getProperties(rs));
			recursiveReverse(node, map, breaks);
		}
		rs.close();
		return true;
	}

	private void recursiveReverse(MdNode node, Map<String, String> map,
								  Map<String, String> breaks) throws ReverseException, SQLException {
		addAttributes(node, map);
		List<Level> possibleChildren = node.getChildrenLevel();
		Map<String, Level> reverseChildrenCodes = new HashMap<String, Level>();
		String alias;
		MdNode childNode = null;
		for (Level level : possibleChildren) {
			alias = breaks.get(level.getCode());
			if (alias != null && !alias.isEmpty()) {
				reverseChildrenCodes.put(alias, level);
			}
		}
		for (String reverseCode : reverseChildrenCodes.keySet()) {
			if (map.get(reverseCode) != null) {
				String childName = map.get(reverseCode);
				Level level = reverseChildrenCodes.get(reverseCode);
				childNode = node.getNodeByName(level.getCode(), childName);
				if (childNode == null) {
					childNode = MdFactoryHelper.createMdNode(level.getCode());
					childNode.setName(childName);
					if (level.getPositionReverseCode() != null
							&& !level.getPositionReverseCode().isEmpty()) {
						String position = map.get(level.getPositionReverseCode());
						if (position != null) {
							try {
								childNode.setPosition(BigInteger.valueOf(Integer
										.valueOf(position)));
							} catch (Exception e) {

							}
						}
					}
					node.getNode().add(childNode);
				}
				recursiveReverse(childNode, map, breaks);
			}
		}
	}

	class RecursiveReverse {

		List<String> reverseCodes;
		List<String> revereseValues;
		ResultSet rs;
		Map<String, String> map;
		MdNode root;
		MdNode currentNode;

		public RecursiveReverse(ResultSet rs, MdNode root) {
			reverseCodes = new ArrayList<String>();
			revereseValues = new ArrayList<String>();
			this.rs = rs;
			this.root = root;
		}

		public void doReverse(MdNode node) throws ReverseException,
				SQLException {
			this.currentNode = node;
			boolean stop = true;
			do {
				addAttributes(node, map);
			} while (!stop);
		}

		public boolean next() throws SQLException {
			boolean next = rs.next();
			if (next) {
				this.map = getProperties(rs);
			} else {
				this.map = null;
			}
			return next;
		}
	}

	private Map<String, String> getProperties(ResultSet rs)
			throws SQLException {
		return getProperties(rs, Collections.<String> emptySet());
	}

	Map<String, String> getProperties(ResultSet rs,
									  Set<String> integers) throws SQLException {
		Map<String, String> map = new HashMap<String, String>();
		ResultSetMetaData resultSetMetaData = rs.getMetaData();
		for (int j = 1; j <= resultSetMetaData.getColumnCount(); j++) {
			String label = resultSetMetaData.getColumnLabel(j);
			label = label != null ? label : resultSetMetaData
					.getColumnName(j);
			String key = label;
			key = key != null ? key.toUpperCase() : key;
			String value = null;
			try {
				if (key != null && integers.contains(key)) {
					value = String.valueOf(rs.getInt(j));
				} else {
					value = rs.getString(j);
				}
			} catch (SQLException e) {
				String message = "Error impossible to get \""+key+"\n Cause : "+e.getMessage();
				ReverseException r = new ReverseException(message, e);
				Activator.warning("Warning during reverse",r);
			}
			if (value != null) {
				map.put(key, value);
			}
		}
		return map;
	}

	private void addAttributes(MdNode parameterNode, Map<String, String> map)
			throws ReverseException,SQLException{
		Level level = parameterNode.getLevel(node.eResource());
		String value;
		String schema = null;
		for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String type = (String) entry.getKey();
			value = map.get(type);
			schema = type.equals("TABLE_SCHEM") ? value : schema;
			if (value != null && level != null) {
				for (Property prop : Util.getPropertyByReverseCode(level, type)) {
					Attribute attr = parameterNode
							.getAttributeByFullCode(prop.getFullCode());
					if (attr == null) {
						attr = MdFactory.eINSTANCE
								.createAttribute();
						attr.setDefType(prop.getFullCode());
						parameterNode.getAttribute().add(
								attr);
					}
					if ("remarks".equals(prop.getCode())) {
						final String XML_0_INVALID_CHAR_PATTERN = "[^"
								+ "\u0009\r\n" + "\u0020-\uD7FF"
								+ "\uE000-\uFFFD" + "\ud800\udc00-\udbff\udfff"
								+ "]";

						value = value.replaceAll(XML_0_INVALID_CHAR_PATTERN,
								"");
					}
					if (!addReferenceResolver(attr, new ReferenceResolver(value,
							parameterNode, prop, map))) {
						attr.setValue(value);
					}
				}
			}
		}

		if (schema == null && schemaName != null)
		{
			addStringAttribute(parameterNode,schemaName, "TABLE_SCHEM", ADD_ATTRIBUTE_REVERSE_MODE );
		}

	}

	private void addStringAttribute(MdNode targetNode, String value, String type, int mode)
	{
		if(targetNode!=null)
		{
			Level currentLevel = targetNode.getLevel(node.eResource());
			if(value!=null && type!=null)
			{
				List<Property> props = null;
				Property prop = null;
				if(currentLevel!=null)
				{
					switch(mode)
					{
						case ADD_ATTRIBUTE_REVERSE_MODE:
							props=Util.getPropertyByReverseCode(currentLevel, type);
							break;
						case ADD_ATTRIBUTE_CODE_MODE:
							prop = Util.getPropertyByCode(currentLevel, type);
							break;
						case ADD_ATTRIBUTE_DISPLAY_MODE:
							prop = Util.getPropertyByDisplayName(currentLevel, type);
							break;
					}
				}
				if(prop!=null)
				{
					Attribute attr = MdFactory.eINSTANCE
							.createAttribute();
					attr.setValue(value);
					attr.setDefType(prop.getFullCode());
					if (!prop.isUnbounded()) {
						targetNode.getAttribute().clear();
					}
					targetNode.getAttribute().add(
							attr);
					return;
				}
				if(props!=null)
				{
					for (Property prop2 : props) {
						Attribute attr = MdFactory.eINSTANCE
								.createAttribute();
						attr.setValue(value);
						attr.setDefType(prop2.getFullCode());
						if (!prop2.isUnbounded()) {
							targetNode.getAttribute().clear();
						}
						targetNode.getAttribute().add(
								attr);
					}
				}
			}
		}
	}

	private void addRefAttribute(MdNode targetNode, MdNode ref, String type, int mode)
	{
		if(targetNode!=null)
		{
			Level currentLevel = targetNode.getLevel(node.eResource());
			if(ref!=null && targetNode!=null && type!=null)
			{
				List<Property> props = null;
				Property prop = null;
				if(currentLevel!=null)
				{
					switch(mode)
					{
						case ADD_ATTRIBUTE_REVERSE_MODE:
							props=Util.getPropertyByReverseCode(currentLevel, type);
							break;
						case ADD_ATTRIBUTE_CODE_MODE:
							prop = Util.getPropertyByCode(currentLevel, type);
							break;
						case ADD_ATTRIBUTE_DISPLAY_MODE:
							prop = Util.getPropertyByDisplayName(currentLevel, type);
							break;
					}
				}
				if(prop!=null)
				{
					Attribute attr = MdFactory.eINSTANCE
							.createAttribute();
					attr.setRef(ref);
					attr.setDefType(prop.getFullCode());
					targetNode.getAttribute().add(attr);
					return;
				}
				if(props!=null)
				{
					for (Property prop2 : props) {
						Attribute attr = MdFactory.eINSTANCE
								.createAttribute();
						attr.setRef(ref);
						attr.setDefType(prop2.getFullCode());
						targetNode.getAttribute().add(attr);
					}
				}
			}
		}
	}


	private List<MdNode> referenceAlreadyReversed = new ArrayList<MdNode>();

	private void info(String msg) {
		logger.info(msg);
	}

	private void warn(String msg, Throwable t) {
		logger.warn(msg, t);
	}

	private void debug(String msg) {
		logger.debug(msg);
	}

	private List<String> addFKs(MdNode tableNode) throws SQLException {
		ArrayList<String> unresolvedTable = new ArrayList<String>();
		List<MdNode> currentref;
		MdNode baseFkNode;
		MdNode fkNode;
		MdNode pkTableNode;
		String fkColumn;
		String fkName;
		String fkSeq;
		String pkColumn;
		String pkTableName;
		String pkSchem;
		String fkSchem;
		String pkCatalog;
		String fkCatalog;
		Map<String, String> map;
		ResultSet rs = null;
		try {
			info("Reverse FK for: "+tableNode.getName());
			Map<ResultSet, Map<String, String>> mapResultSets = initMapResultSet(tableNode, RDBMS_FK_TYPE, tableNode.getName(), true);
			if (mapResultSets.size() > 0) {
				debug("getImportedKeys start: use specific query");
				rs = mapResultSets.keySet().iterator().next();
			} else {
				debug("getImportedKeys start: catalog: "+catalogName+" schema:"+schemaName+" table: "+tableNode.getName());
				rs = ResultSetWrapper.createWrapper(getDatabaseMetaData().getImportedKeys(catalogName,
						schemaName, tableNode.getName()), dbdmInfoMode, ResultSetWrapper.Type.FK);
			}
			debug("getImportedKeys end");
		} catch (Exception e) {
			warn("Reverse FK Error for: "+tableNode.getName(), e);
			Activator.warning(Messages.JdbcReverse_reverseWarning, e);
			return Collections.EMPTY_LIST;
		}
		if (rs != null) {
			currentref = new ArrayList<MdNode>();

			int i=1;
			while (rs.next()) {
				debug("read line["+i+++"]");
				baseFkNode = null;
				fkNode = null;
				pkTableNode = null;
				fkColumn = null;
				map = getProperties(rs);
				fkColumn = map.get("FKCOLUMN_NAME");
				fkName = map.get("FK_NAME");
				fkSeq = map.get("KEY_SEQ");
				pkColumn = map.get("PKCOLUMN_NAME");
				pkTableName = map.get("PKTABLE_NAME");
				pkSchem = map.get("PKTABLE_SCHEM");
				fkSchem = map.get("FKTABLE_SCHEM");
				pkCatalog = map.get("PKTABLE_CAT");
				fkCatalog = map.get("FKTABLE_CAT");
				fkSchem = fkSchem == null ? "" : fkSchem;
				pkSchem = pkSchem == null ? "" : pkSchem;
				fkCatalog = fkCatalog == null ? "" : fkCatalog;
				pkCatalog = pkCatalog == null ? "" : pkCatalog;
				debug(map.toString());
				if (pkSchem.equals(fkSchem)
						&& pkCatalog.equals(fkCatalog)
						&& fkSchem.equals(schemaName == null ? "" : schemaName)) {
					// -> get PKTABLE in same schema/catalog and same database than FK database
					pkTableNode = node.getNodeByName(RDBMS_DATASTORE_TYPE,
							pkTableName);
					if (pkTableNode == null) {
						// -> get ref table in linked server
						EObject parent = node.eContainer();
						if(parent instanceof MdNode)
						{
							MdNode server = (MdNode)parent;
							MdNode schema=findSchema(server, pkCatalog,
									pkSchem);
							if(schema!=null)
							{
								pkTableNode = schema.getNodeByName(RDBMS_DATASTORE_TYPE, pkTableName);
								if (pkTableNode != null) {
									map.put("PKSCHEMA_ID", schema.getId());
								}
							}
						}

					}
					if (pkTableNode == null) {
						pkTableNode = getReversedNode(pkTableName,
								RDBMS_DATASTORE_TYPE);

					}
					if (pkTableName.equals(tableNode.getName())) {
						pkTableNode = tableNode;
					}
					if (pkTableNode != null) {
						fkNode = createOrUpdateFKNode(tableNode, fkName, fkSeq, fkColumn, map);
						baseFkNode = tableNode.getNodeByName(RDBMS_FK_TYPE, fkName);
						if (fkNode != null) {
							currentref.add(fkNode);
						}
					} else {
						unresolvedTable.add(pkTableName);
					}
				} else {
					if (pkCatalog.equals(fkCatalog))
					{
						try {
							@SuppressWarnings("unchecked")
							Collection<String> schemaNames = (Collection<String>) tableNode
									.evaluateMdSet("../../schema/@TABLE_SCHEM/string()");
							schemaNames.remove(this.schemaName);
							if(schemaNames.contains(pkSchem) && !pkSchem.equals(fkSchem) &&
									pkCatalog.equals(fkCatalog)) {
								MdNode schemaNode = findSchema((MdNode) node.eContainer(),
										pkCatalog, pkSchem);
								if (schemaNode != null) {
									MdNode datastoreNode = schemaNode.getNodeByName(
											RDBMS_DATASTORE_TYPE, pkTableName);

									if (datastoreNode != null) {
										MdNode fkNode2 = createOrUpdateFKNode(tableNode,
												fkName, fkSeq, fkColumn, map);
										map.put("PKSCHEMA_ID", schemaNode.getId());
										if (fkNode2 != null) {
											currentref.add(fkNode2);
										}
									}
								}
							}
						} catch (Exception e) {
							// No sub schema
						}
					}
				}
			}
			referenceAlreadyReversed.addAll(currentref);
			rs.close();
			return unresolvedTable;
		}
		return unresolvedTable;
	}

	private MdNode findSchema(MdNode server, String catalog, String schem)
	{
		List<MdNode> schemas = server.getNodeByCode(RDBMS_SCHEMA_TYPE);
		for(MdNode schema:schemas)
		{
			Attribute schemAttr = schema.getAttributeByCode(RDBMS_SCHEMA_NAME);
			String schemStr = schemAttr != null ? schemAttr.getStringValue() : null;
			schemStr = schemStr==null?"":schemStr;

			Attribute catAttr=schema.getAttributeByCode(RDBMS_CATALOG_NAME);
			String catStr = catAttr != null ? catAttr.getStringValue() : null;
			catStr = catStr==null?"":catStr;
			if(schemStr.equals(schem) && catStr.equals(catalog))
				return schema;
		}
		return null;
	}

	private MdNode createOrUpdateFKNode(MdNode datastore, String fkName,
										String fkSeq, String fkColumn, Map<String, String> resultSetPropertyMap) {
		MdNode fkNode = datastore.getNodeByName(RDBMS_FK_TYPE, fkName);
		if(!referenceAlreadyReversed.contains(fkNode)) {
			debug("create FK Node: "+fkName);
			if (fkNode == null) {
				fkNode = MdFactoryHelper.createMdNode(RDBMS_FK_TYPE);
				fkNode.setName(fkName);
				datastore.getNode().add(fkNode);
			}
			MdNode relation = MdFactoryHelper.createMdNode(RDBMS_RELATION_TYPE);
			MdNode baseFkNode = node.getNodeByName(RDBMS_FK_TYPE,
					datastore.getName());
			if (baseFkNode == null) {
				baseFkNode = datastore;
			}
			try {
				relation.setPosition(BigInteger
						.valueOf(Integer.valueOf(fkSeq)));
			} catch (Exception e) {

			}
			fkNode.getNode().add(relation);
			Attribute fkAttr = MdFactory.eINSTANCE.createAttribute();
			fkAttr.setDefType(RDBMS_RELATION_FK_TYPE);
			relation.getAttribute().add(fkAttr);
			addReferenceResolver(fkAttr, new ReferenceResolver(null, relation, null, resultSetPropertyMap));
			Attribute pkAttr = MdFactory.eINSTANCE.createAttribute();
			pkAttr.setDefType(RDBMS_RELATION_PK_TYPE);
			relation.getAttribute().add(pkAttr);
			addReferenceResolver(pkAttr, new ReferenceResolver(null, relation, null, resultSetPropertyMap));
			return fkNode;
		}
		return null;
	}

	private List<String> addPKs(MdNode tableNode) throws SQLException {
		ArrayList<String> unresolvedTable = new ArrayList<String>();
		MdNode pkNode;
		ResultSet rs = null;
		try {
			info("Reverse PK for: "+tableNode.getName());
			Map<ResultSet, Map<String, String>> mapResultSets = initMapResultSet(tableNode, RDBMS_PK_TYPE, tableNode.getName(), true);
			if (mapResultSets.size() > 0) {
				debug("getPrimaryKeys2 start: use specific query");
				rs = mapResultSets.keySet().iterator().next();
			} else {
				debug("getPrimaryKeys2 start: catalog: "+catalogName+" schema:"+schemaName+" table: "+tableNode.getName());
				rs = ResultSetWrapper.createWrapper(getDatabaseMetaData().getPrimaryKeys(catalogName,
						schemaName, tableNode.getName()), dbdmInfoMode, ResultSetWrapper.Type.PK);
			}
			debug("getPrimaryKeys2 end");
		} catch (Exception e) {
			warn("Reverse PK Error for: "+tableNode.getName(), e);
			Activator.warning(Messages.JdbcReverse_reverseWarning,e);
			return Collections.EMPTY_LIST;
		}
		String schema = null;
		String precPkName = null;
		if (rs != null) {
			int i=1;
			while (rs.next()) {
				debug("read line["+i+++"]");
				int seq = 1;
				Property prop;
				Map<String, String> properties = getProperties(rs,
						Collections.singleton("KEY_SEQ"));
				String tmp = properties.get("KEY_SEQ");
				if (tmp != null) {
					seq = Integer.valueOf(tmp);
				}
				String pkColumn = properties.get("COLUMN_NAME");
				String pkName = properties.get("PK_NAME");
				if (precPkName != null && (!precPkName.equals(pkName))) {
					pkName = "PK_" + tableNode.getName();
				}
				precPkName = pkName;
				List<MdNode> list = tableNode.getNodeByCode(RDBMS_PK_TYPE);
				pkNode = list != null && list.size() > 0 ? list.get(0) : null;
				if (pkNode == null) {
					pkNode = MdFactoryHelper.createMdNode(RDBMS_PK_TYPE);
					pkNode.setName(pkName);
					tableNode.getNode().add(pkNode);
				}
				pkNode.setName(pkName);
				MdNode colRef = MdFactoryHelper
						.createMdNode(RDBMS_COL_REF_TYPE);
				colRef.setPosition(BigInteger.valueOf(seq));
				MdNode baseNode = node.getNodeByName(RDBMS_PK_TYPE,
						tableNode.getName());
				if (baseNode == null) {
					baseNode = tableNode;
				}
				pkNode.getNode().add(colRef);
				tableNode.getNode().add(pkNode);
				Attribute refAttr = MdFactory.eINSTANCE.createAttribute();
				prop = colRef.getPropertyByShortCode("ref");
				refAttr.setDefType(prop.getFullCode());
				colRef.getAttribute().add(refAttr);
				addReferenceResolver(refAttr, new ReferenceResolver(pkColumn,
						colRef, prop, properties));
			}

			rs.close();
			return unresolvedTable;
		}
		return unresolvedTable;
	}

	private List<Map<String,String>> gatherColumnMetadataFromQuery(String query, QueryReverseMode queryMode) throws SQLException, ReverseException {
		if (queryMode == QueryReverseMode.EXECUTE_QUERY) {
			return gatherColumnMetadataFromQuery(query);
		} else if (queryMode == QueryReverseMode.PREPARED_QUERY) {
			return gatherColumnMetadataFromQueryPreparedStatement(query);
		} else {
			throw new ReverseException (String.format(Messages.JdbcReverse_0, queryMode));
		}
	}
	private List<Map<String,String>> gatherColumnMetadataFromQueryPreparedStatement(String query) throws SQLException {
		List<Map<String,String>> columns = new ArrayList<Map<String,String>>();
		try (PreparedStatement pStmt = jdbcConnection.prepareStatement(query)) {
			ResultSetMetaData mdt = pStmt.getMetaData();
			for(int i = 1; i <= mdt.getColumnCount(); i++) {
				Map<String,String> map = new HashMap<String,String>();
				map.put("CATALOG_NAME", mdt.getCatalogName(i));
				map.put("TYPE_NAME", mdt.getColumnTypeName(i));
				map.put("TABLE_NAME", mdt.getTableName(i));
				String colName = mdt.getColumnName(i);
				String displayName = mdt.getColumnLabel(i);
				String columnName = null;
				if (colName!=null && !colName.isEmpty()) {
					if (displayName != null && !displayName.isEmpty()) {
						columnName=displayName;
					} else {
						columnName=colName;
					}
				} else {
					columnName = displayName;
				}
				map.put("COLUMN_NAME", columnName);
				map.put("TABLE_SCHEM", mdt.getSchemaName(i));
				map.put("IS_NULLABLE", Integer.toString(mdt.isNullable(i)));
				map.put("NULLABLE", Integer.toString(mdt.isNullable(i)));
				map.put("DECIMAL_DIGITS", Integer.toString(mdt.getScale(i)));
				map.put("COLUMN_SIZE", Integer.toString(mdt.getPrecision(i)));
				map.put("IS_AUTOINCREMENT", Boolean.toString(mdt.isAutoIncrement(i)));
				map.put("ORDINAL_POSITION", Integer.toString(i));
				columns.add(map);
			}
		}
		return columns;		
	}
	private List<Map<String,String>> gatherColumnMetadataFromQuery(String query) throws SQLException, ReverseException {
		List<Map<String,String>> columns = new ArrayList<Map<String,String>>();
		try (Statement st = jdbcConnection.createStatement(); ResultSet rsTemp = st.executeQuery(query))
		{
			ResultSetMetaData rsmd = rsTemp.getMetaData();
			for(int i = 1 ; i <= rsmd.getColumnCount() ; i++)
			{
				Map<String,String> map = new HashMap<String,String>();

				map.put("CATALOG_NAME",rsmd.getCatalogName(i));
				map.put("TYPE_NAME", rsmd.getColumnTypeName(i));
				map.put("TABLE_NAME",rsmd.getTableName(i));
				String colName = rsmd.getColumnName(i);
				String displayName = rsmd.getColumnLabel(i);
				String columnName = null;
				if (colName!=null && !colName.isEmpty()) {
					if (displayName != null && !displayName.isEmpty()) {
						columnName=displayName;
					} else {
						columnName=colName;
					}
				} else {
					columnName = displayName;
				}
				map.put("COLUMN_NAME", columnName);
				map.put("TABLE_SCHEM",rsmd.getSchemaName(i));
				map.put("IS_NULLABLE", Integer.toString(rsmd.isNullable(i)));
				map.put("NULLABLE", Integer.toString(rsmd.isNullable(i)));
				map.put("DECIMAL_DIGITS", Integer.toString(rsmd.getScale(i)));
				map.put("COLUMN_SIZE", Integer.toString(rsmd.getPrecision(i)));
				map.put("IS_AUTOINCREMENT", Boolean.toString(rsmd.isAutoIncrement(i)));
				map.put("ORDINAL_POSITION", Integer.toString(i)); // The position is the index of the columns (1,2,3...)
				columns.add(map);
			}
		}
		return columns;
	}

	private void addColumns(MdNode parameterNode) throws SQLException, ReverseException {
		ResultSet rs2 = null;
		MdNode columnNode;
		List<Map<String,String>> columnProperties=new ArrayList<>();
		if(this.reverseColumnMode == REVERSE_COLUMN_SELECT_MODE){
			String tablePath =  catalogName!=null&& schemaName!=null ? catalogName+"."+schemaName:null;
			tablePath = schemaName==null ? catalogName : (catalogName==null? schemaName : tablePath);
			tablePath = tablePath != null ? tablePath + Messages.JdbcReverse_1 + parameterNode.getName() : parameterNode.getName();
			String query = "select * from "+tablePath+" where 1=2";
			columnProperties.addAll(gatherColumnMetadataFromQuery(query));
		} else if(this.reverseColumnMode == REVERSE_COLUMN_QUERY_MODE){
			XpathExpression xpe = node.getXPathExpression("EXPRESSION");
			String result = null;
			try {
				result = E4InjectorHelper.getService(IXPathEvaluationService.class).evaluate(
						this.node.eResource().getURI(), XPathExpressionHelper.INSTANCE.getXPathScript(this.node, xpe),
						ParameterBuilder.create(IXPathEvaluationService.Option.class, String.class)
								.set(IXPathEvaluationService.Option.VARIABLE_EVALUATE_DEFAULT_VALUE, Boolean.toString(true)));
			} catch (IGenerationService.SynchronizerBusyException ex) {
				throw new ReverseException(Messages.JdbcReverse_275);
			}
			QueryReverseMode mode = QueryReverseMode.EXECUTE_QUERY;
			try {
			MdNode n = (MdNode) node.evaluateMdNode("ancestor-or-self::product[1]");
			String s = n.evaluateXpathExpressionCached("INTERNAL_QUERY_REVERSE_METHOD", null);
			if("ResultSet.getMetaData".equals(s)) {
				mode = QueryReverseMode.EXECUTE_QUERY;
			} else if("PreparedStatement.getMetadata".equals(s)) {
				mode = QueryReverseMode.PREPARED_QUERY;
			} else {
				mode = QueryReverseMode.EXECUTE_QUERY;
			}
			} catch(Exception e) {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", Messages.JdbcReverse_279, e));
				mode = QueryReverseMode.EXECUTE_QUERY;
			}
			try {
				columnProperties.addAll(gatherColumnMetadataFromQuery(result, mode));
			} catch(Exception ex) {
				if (mode == QueryReverseMode.PREPARED_QUERY) {
					// fall back to executing the query
					Activator.getDefault().getLog().log(new Status(IStatus.WARNING, "com.zenriza.jdbc.editor", Messages.JdbcReverse_280, ex));
					columnProperties.addAll(gatherColumnMetadataFromQuery(result, QueryReverseMode.EXECUTE_QUERY));
				} else {
					throw new ReverseException(ex.getMessage(), ex);
				}
			}
		} else {
			Map<ResultSet, Map<String, String>> mapResultSets = initMapResultSet(parameterNode,
					RDBMS_COLUMN_TYPE, parameterNode.getName(), true);
			if (mapResultSets.size() > 0) {
				debug("getColumns start: use specific query");
				rs2 = mapResultSets.keySet().iterator().next();
			} else {
				// escape the LIKE wildcards of the schema and table patterns
				String escapeChar = getDatabaseMetaData().getSearchStringEscape();
				String schemaNamePattern = schemaName, tableNamePattern = parameterNode.getName();
				if (escapeChar != null) {
					tableNamePattern = tableNamePattern.replace("_", escapeChar + "_").replace("%", escapeChar + "%");
					if (schemaNamePattern != null)
						schemaNamePattern = schemaNamePattern.replace("_", escapeChar + "_").replace("%",
								escapeChar + "%");
				}
				debug("getColumns start: catalog: "+catalogName+" schema:"+schemaNamePattern+" table: "+tableNamePattern);
				try {
					rs2 = ResultSetWrapper.createWrapper(getDatabaseMetaData().getColumns(catalogName, schemaNamePattern,
							tableNamePattern, "%"), dbdmInfoMode, ResultSetWrapper.Type.COLUMN);
				}catch(Exception e)
				{
					logger.warn("unexpected", e);
				}
			}
			debug("getColumns end");

			int i=1;
			if (rs2 != null) {
				while (rs2.next()) {
					debug("read line["+i+++"]");
					columnProperties.add(getProperties(rs2));
				}

			rs2.close();
				}
		}

		Collections.sort(columnProperties, (o1, o2) -> {
			String pos1 = o1.get("ORDINAL_POSITION");
			String pos2 = o2.get("ORDINAL_POSITION");

			if (pos1 == null && pos2 == null) {
				return 0;
			}
			if (pos1 == null) {
				return -1;
			}
			if (pos2 == null) {
				return 1;
			}

			try {
				return Integer.valueOf(pos1).compareTo(Integer.valueOf(pos2));
			} catch (Exception e) {
				return 0;
			}
		});
		List<MdNode> list = new ArrayList<>();
		for (Map<String, String> map : columnProperties) {
			columnNode = MdFactory.eINSTANCE
					.createMdNode();
			columnNode.setDefType(RDBMS_COLUMN_TYPE);
			addAttributes(columnNode, map);
			Level level = columnNode.getLevel(node.eResource());
			if (level.getReverseCode() != null && !level.getReverseCode().isEmpty()) {
				String columnName = map.get(level.getReverseCode());
				columnNode.setName(columnName);
				columnNode.setSubstituteContainer(parameterNode);
				reverseSpe(columnNode, columnName, map);
			}
			if (level.getPositionReverseCode() != null && !level.getPositionReverseCode().isEmpty()) {
				String position = map.get(level.getPositionReverseCode());
				if (position != null) {
					columnNode.setPosition(new BigInteger(position) );
				}
			}
			list.add(columnNode);
		}
		parameterNode.getNode().addAll(list);
	}

	private ArrayList<String> getSchemaList(String catalog, String filter) throws SQLException {
		ArrayList<String> retour = new ArrayList<String>();
		ResultSet metadataResultSet;
		if(catalog==null&&(filter==null||filter.equals("")))
		{
			metadataResultSet=getDatabaseMetaData().getSchemas();
		} else
		{
			metadataResultSet=getDatabaseMetaData().getSchemas(catalog,filter);
		}
		try (ResultSet rs = ResultSetWrapper.createWrapper(metadataResultSet, dbdmInfoMode, ResultSetWrapper.Type.SCHEMA)) {
			while (rs.next()) {
				try {
					retour.add(rs.getString("TABLE_SCHEM"));
				} catch (Exception ex) {
					retour.add(rs.getString(1));
				}
			}
		}
		return retour;
	}

	private ArrayList<String> getCatalogList() throws SQLException {
		ArrayList<String> retour = new ArrayList<String>();
		try (ResultSetWrapper rs = ResultSetWrapper.createWrapper(getDatabaseMetaData().getCatalogs(), dbdmInfoMode, ResultSetWrapper.Type.CATALOG)) {
			while (rs.next()) {
				retour.add(rs.getString("TABLE_CAT"));
			}
		}
		return retour;
	}
	private ArrayList<String> getDataStoreList(String nameFilter,
											   String... typesFilter) throws SQLException {
		ArrayList<String> retour = new ArrayList<String>();
		Map<String, String> map;
		String namePattern = nameFilter != null ? (nameFilter.equals("") ? "%"
				: nameFilter) : "%";
		try (ResultSetWrapper rs = ResultSetWrapper.createWrapper(getDatabaseMetaData().getTables(catalogName,
				schemaName, namePattern, typesFilter), dbdmInfoMode, ResultSetWrapper.Type.TABLE)) {
			while (rs.next()) {
				map = getProperties(rs);
				retour.add(map.get("TABLE_NAME"));
			}
		}
		return retour;
	}

	private ArrayList<String> getFunctionList(String nameFilter) throws SQLException {
		ArrayList<String> retour = new ArrayList<String>();
		Map<String, String> map;
		String namePattern = nameFilter != null ? (nameFilter.equals("") ? "%"
				: nameFilter) : "%";
		try (ResultSetWrapper rs = ResultSetWrapper.createWrapper(getDatabaseMetaData().getFunctions(catalogName,
				schemaName, namePattern), dbdmInfoMode, ResultSetWrapper.Type.FUNCTION)) {
			while (rs.next()) {
				map = getProperties(rs);
				retour.add(map.get("FUNCTION_NAME"));
			}
		}
		return retour;
	}

	private boolean contains(Object[] list, String elt) {
		for (int i = 0; list.length > i; i++) {
			String name = (String) list[i];
			if (name.equals(elt)) {
				return true;
			}
		}
		return false;
	}

	private boolean isConnected() {
		boolean isConnected = false;
		if (jdbcConnection != null) {
			try {
				if (!jdbcConnection.isClosed()) {
					isConnected = true;
				} else {
					isConnected = false;
				}
			} catch (SQLException e) {
				Activator.warning(Messages.JdbcReverse_reverseWarning, e);
				warn("Close connection", e);
			}
		}
		return isConnected;
	}

	@Override
	public void setNode(MdNode node) {

		this.node = node;
		refreshQueryMap();
		try {
			String s = node.evaluateXpathExpressionCached("INTERNAL_REVERSE_DBMD_COLUMN_ACCESS_MODE", ResultSetWrapper.InfoMode.columnLabel.name());
			dbdmInfoMode=ResultSetWrapper.InfoMode.valueOf(s);
		}catch(Exception ex) {}
		try {
			this.schema = (Configuration) node
					.evaluateMdNode("ancestor-or-self::schema[1]");
			this.schemaName = schema != null ? schema
					.evaluate("@TABLE_SCHEM") : null;
			this.schemaName = this.schemaName != null && this.schemaName.equals("") ? null
					: this.schemaName;
			this.catalogName = schema != null ? schema
					.evaluate("@TABLE_CAT") : null;
			this.catalogName = this.catalogName != null && this.catalogName.equals("") ? null
					: this.catalogName;
			Configuration server = (Configuration) this.node
					.evaluateMdNode("ancestor-or-self::server[1]");
			product = (Configuration) server.evaluateMdNode("ancestor::product[1]");
			reverseColumnMode = REVERSE_COLUMN_RESULTSET_MODE;
			try {
				if(server.evaluateMdBoolean("exists(property[@name='jdbc.reverse.column.mode' and @value='select'])"))
				{
					reverseColumnMode = REVERSE_COLUMN_SELECT_MODE;
				}
				if(this.product.evaluateMdBoolean("exists(property[@name='jdbc.reverse.column.mode' and @value='select'])"))
				{
					reverseColumnMode = REVERSE_COLUMN_SELECT_MODE;
				}
			} catch (XPathExpressionException e) {
				Activator.warning(Messages.JdbcReverse_reverseWarning, e);
			}
			this.hasCatalog = this.product.evaluateMdBoolean("contains(@schemaType,'catalog')");
			this.hasSchema = this.product.evaluateMdBoolean("contains(@schemaType,'schema')");

		} catch (XPathExpressionException e) {
			Activator.warning(Messages.JdbcReverse_reverseWarning, e);
		}
	}

	@Override
	public void close() {
		try {
			for(Statement st:listStatements)
			{
				st.close();
			}
			listStatements.clear();
			cacheStatement.clear();
			if(jdbcConnection!=null&&!jdbcConnection.isClosed())
				jdbcConnection.close();
		} catch (SQLException e) {
			Activator.warning(Messages.JdbcReverse_reverseWarning, e);
		}

	}

	public List<Attribute> getMandatoryField() {
		List<Attribute> result = new ArrayList<Attribute>();
		if (node.getDefType().equals(RDBMS_SCHEMA_TYPE)) {
			result.add(node.getAttributeByCode(RDBMS_SCHEMA_TYPE+".control"));

		}
		return result;
	}

	public List<MdNode> getMdNodeChildren(String type, String parentName,
										  String nameFilter, String... typesFilter) throws ReverseException {
		List<String> list = getChildren(type, parentName, nameFilter, typesFilter);
		List<MdNode> result = new ArrayList<MdNode>();
		for (String name : list) {
			MdNode child = MdFactory.eINSTANCE.createMdNode();
			child.setName(name);
			String childType = type;
			if (type.equals(RDBMS_CATALOG_TYPE)) {
				childType = RDBMS_SCHEMA_TYPE;
			}
			child.setDefType(childType);
			child.setSubstituteContainer(node);
			result.add(child);
		}
		return result;
	}


	@Override
	public void setConnection(Object connection) throws ReverseException {
		try {
			jdbcConnection = (Connection) connection;
		} catch (ClassCastException exception) {
			Activator.error(Messages.JdbcReverse_connectionError, exception);
			throw new ReverseException(exception.getCause());
		}
	}

	@Override
	public AttributeRefResolver getAttributeRefResolver() {
		return new AttributeRefResolver() {
			Map<Attribute, String> paths=new HashMap<>();
			String getAttributePath(Attribute a) {
				String res = paths.get(a);
				if (res == null) {
					String path = ((MdNode) a.eContainer()).getFullPath(true);
					paths.put(a, res = path+"/"+a.getDefType());
				}
				return res;
			}

			public Attribute adapt(Attribute att) {
				String key = getAttributePath(att);
				Optional<Attribute> res = referenceResolver.keySet().stream().filter(a -> key.equals(getAttributePath(a))).findFirst();
				return res.orElse(att);
			}

			public List<Object> resolve(MdNode context,
													 Attribute attribute) {
				Property prop = attribute.getTechProperty();
				List<Object> result = new ArrayList<Object>();
				Attribute att = adapt(attribute);
				List<ReferenceResolver> rrs = referenceResolver.get(att);
				if (rrs == null) {
					for (Attribute a : referenceResolver.keySet()) {
						if (attribute.getDefType().equals(a.getDefType())) {
							CustomMdNode customMdNode = (CustomMdNode) attribute
									.eContainer();
							CustomMdNode customMdNode2 = (CustomMdNode) a.eContainer();
							if (customMdNode != null
									&& customMdNode.compare(customMdNode2) == 0) {
								rrs = referenceResolver.get(a);
								break;
							}
						}
					}

				}
				if (rrs != null) {
					for (ReferenceResolver rr : rrs) {
						if (rr != null) {
							String query = prop.getReverseUpdateXpathQuery();
							Pattern pattern = Pattern.compile("\\{reverse:([A-Za-z0-9_]*)\\(\\)\\}");
							Matcher matcher = pattern.matcher(query);
							if (rr.properties != null) {
								while(matcher.find()) {
									String column = matcher.group(1);
									String replaceBy = rr.properties.get(column);
									replaceBy = replaceBy == null ? "" : replaceBy;
									query = query.replaceAll("\\{reverse:"+column+"\\(\\)\\}", replaceBy);
								}
							}
							query = query.replaceAll("\\{reverse:filter\\(\\)\\}", rr.filter);
							try {
								if (prop.getType().equals(PropertyType.REFERENCE)) {
									List<MdNode> list = (List<MdNode>) context
											.evaluateMdSet(query);
									for (MdNode elt : list) {
										result.add(elt);
									}
								} else {
									List<String> list = (List<String>) context
											.evaluateMdStringList(query);
									for (String elt : list) {
										result.add(elt);
									}
								}
							} catch (XPathExpressionException e) {
								Activator.warning(Messages.JdbcReverse_reverseWarning,e);
							}
						}
					}
					return result;
				}
				return result;
			}

		};
	}
}
