/*
 * String keys naming a server's URL, user, password, module, driver and designer auto-commit
 * setting, shared as public constants.
 */
package com.zenriza.jdbc;

public class JDBCConstants {
	
	public static final String SERVER_URL ="url"; //$NON-NLS-1$
	public static final String SERVER_LOGIN="user"; //$NON-NLS-1$
	public static final String SERVER_PASSWORD="password"; //$NON-NLS-1$
	public static final String SERVER_MODULE="module"; //$NON-NLS-1$
	public static final String SERVER_DRIVER="driver"; //$NON-NLS-1$
	public static final String SERVER_AUTOCOMMIT = "designerAutoCommit";


}
