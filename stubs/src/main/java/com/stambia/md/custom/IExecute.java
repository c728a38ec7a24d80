// Stands in for the host designer's reverse framework (com.stambia.md.custom).
package com.stambia.md.custom;

import java.util.Map;

import com.stambia.md.custom.exception.ExecuteException;

/**
 * An action of a node's right-click menu. The designer calls run with the selected node, the
 * configuration string of the menu entry and its parameters; a returned String or Connection is
 * shown to the user.
 */
public interface IExecute {

	Object run(Object node, String configuration, Map<String, String> params) throws ExecuteException;
}
