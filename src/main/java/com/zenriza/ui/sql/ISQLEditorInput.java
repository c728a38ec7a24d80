package com.zenriza.ui.sql;

import org.eclipse.ui.IEditorInput;

/** What the SQL editor opens: the SQL text, the words to complete and the connection's id. */
public interface ISQLEditorInput extends IEditorInput {

	String getSQL();

	ISQLDictionary getDictionary();

	/** Id of the server node the SQL runs on. */
	String getConnectionId();
}
