/*
 * Turns metadata nodes into JDBC connections by delegating to an IConnectionProvider taken from
 * the Eclipse service context. The one shared instance is injected when the class loads. The
 * MdNode overload first finds the server node, then asks the provider for that server's descriptor
 * and opens a connection from it.
 */
package com.zenriza.jdbc.editor;

import com.zenriza.ui.sql.IConnectionProvider;
import com.stambia.md.MdNode;

import jakarta.inject.Inject;

import java.sql.Connection;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

public class JDBCHelper {
	/**
	 * Eager singleton, so the injection in the constructor runs once, when the class is first
	 * used.
	 */
	public final static JDBCHelper INSTANCE = new JDBCHelper();
	
	@Inject
	private IConnectionProvider connectionManager;
	
	private JDBCHelper() {
		IEclipseContext ctx = EclipseContextFactory.getServiceContext(Activator.getDefault().getBundle().getBundleContext());
		// Fills the @Inject field from the bundle's service context; both createJDBCConnection
		// methods depend on connectionManager having been set here.
		ContextInjectionFactory.inject(this, ctx);
	}
	
	public Connection createJDBCConnection(IConnectionProvider.IConnectionDescriptor desc) throws Exception {
	  return this.connectionManager.createJDBCConnection(desc);
	}
	
	public Connection createJDBCConnection(MdNode mdNode) throws Exception {

	    MdNode server = null;
	    try {
	      // A direct server reference on the node wins; failing that, [1] on the reverse
	      // ancestor-or-self axis picks the nearest server element, starting with the node itself.
	      server = (MdNode) mdNode.evaluateXpathExpressionMdNode("INTERNAL_JDBC_SEVER_REF");
	      if (server == null) {
	        server = (MdNode) mdNode.evaluateMdNode("ancestor-or-self::*[name()='server'][1]");
	      }
	    } catch (XPathExpressionException e) {
	      e.printStackTrace();
	    }

	    IConnectionProvider.IConnectionDescriptor desc = this.connectionManager.getConnectionDescriptor(server);
	    return this.connectionManager.createJDBCConnection(desc);
	    
	}
  
}
