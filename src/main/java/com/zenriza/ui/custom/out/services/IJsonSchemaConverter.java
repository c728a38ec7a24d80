package com.zenriza.ui.custom.out.services;

import java.io.InputStream;

/** Service turning a JSON Schema into a metadata tree. */
public interface IJsonSchemaConverter<T> {

	/** Reads the schema from the stream (which it closes) and gives the root of its tree. */
	T convertJsonSchema(InputStream in, int mode, String encoding) throws Exception;
}
