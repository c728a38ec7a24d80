/*
 * Adapts a local java.io.File to Eclipse's IStorage so editors can read it, reporting the absolute
 * path as its name and the canonical path as its full path.
 */
package com.zenriza.file;

import com.zenriza.addons.Messages;
import com.zenriza.jdbc.editor.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class FileStorage implements IStorage {
	private File	file;

	public FileStorage(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public InputStream getContents() throws CoreException {
		try {
			// Each call opens a new stream, which the caller must close.
			return new FileInputStream(file);
		}
		catch (Exception ex) {
			// The file's absolute path is appended to the message so the error names the file.
			throw new CoreException(new Status(Status.ERROR, "com.zenriza.jdbc.editor", Messages.FileStorage_0 + file.getAbsolutePath(), ex));
		}
	}

	public IPath getFullPath() {
		try {
			// On IOException the error is logged and null is returned instead of throwing.
			return new Path(getFile().getCanonicalPath());
		}
		catch (IOException e) {
			Activator.error(Messages.FileStorage_1, e);
			return null;
		}
	}

	public String getName() {
		return file.getAbsolutePath();
	}

	/**
	 * Reported as writable whatever the file's actual permissions.
	 */
	public boolean isReadOnly() {
		return false;
	}
}
