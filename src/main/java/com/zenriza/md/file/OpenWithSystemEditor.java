package com.zenriza.md.file;

import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.exception.ExecuteException;

import java.util.Map;

public class OpenWithSystemEditor implements IExecute {

	@Override
	public Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException {
		// Does nothing; callers always receive null.
		return null;
	}
}
