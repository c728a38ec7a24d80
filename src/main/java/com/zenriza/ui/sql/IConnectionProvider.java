package com.zenriza.ui.sql;

import com.stambia.md.MdNode;

import java.sql.Connection;
import java.util.Collection;
import java.util.Properties;

/**
 * OSGi service that opens JDBC connections: from a server node's settings, or from a descriptor
 * filled elsewhere (the connection dialog's bean).
 */
public interface IConnectionProvider {

	/** What a connection is opened with. */
	interface IConnectionDescriptor {
		String getName();

		String getUrl();

		String getUsername();

		/** Plain text, or the stored form written by SemaphoreManagerI.setSemaphore(true, ...). */
		String getPassword();

		String getDriverClassName();

		/** Name of the module (folder of driver jars) the driver class is loaded from. */
		String getModule();

		Collection<String> getModuleFilters();

		Properties getConnectionProperties();

		Properties getProperties();

		boolean isAutoCommit();
	}

	IConnectionDescriptor getConnectionDescriptor(MdNode server);

	/** A driver class that cannot be loaded surfaces as ClassNotFoundException. */
	Connection createJDBCConnection(IConnectionDescriptor descriptor) throws Exception;
}
