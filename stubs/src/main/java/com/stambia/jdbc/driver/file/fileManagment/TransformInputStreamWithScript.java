// Stands in for the host designer's file driver: runs a transformation script through javax.script.
package com.stambia.jdbc.driver.file.fileManagment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * The script sees the text in the variable __input__; the value it ends with replaces the text. The
 * language is a javax.script engine name, "javascript" when none is given.
 */
public final class TransformInputStreamWithScript {

	private TransformInputStreamWithScript() {
	}

	public static InputStream transform(InputStream in, String script, String language)
			throws IOException, ScriptException {
		try (InputStream is = in) {
			Charset charset = Charset.defaultCharset();
			String text = new String(is.readAllBytes(), charset);
			return new ByteArrayInputStream(run(engine(language), text, script).getBytes(charset));
		}
	}

	public static ScriptEngine engine(String language) throws ScriptException {
		String name = language == null || language.isEmpty() ? "javascript" : language;
		ScriptEngine engine = new ScriptEngineManager(TransformInputStreamWithScript.class.getClassLoader())
				.getEngineByName(name);
		if (engine == null) {
			throw new ScriptException("No script engine for language " + name);
		}
		return engine;
	}

	/** Runs the script on one text: the whole file, or one record. */
	public static String run(ScriptEngine engine, String text, String script) throws ScriptException {
		engine.put("__input__", text);
		Object result = engine.eval(script);
		return result == null ? "" : result.toString();
	}
}
