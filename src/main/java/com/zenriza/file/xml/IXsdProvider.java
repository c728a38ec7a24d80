/*
 * Exposes the schema file that an editor input is bound to.
 */
package com.zenriza.file.xml;

import java.io.File;

public interface IXsdProvider {

	public File getXsdFile();
}
