// Stand-in for xUtils 2's RequestParams: the form fields and file parts of a POST body, in the order added.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
	private final Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();

	/** A null value is left out of the body. */
	public void addBodyParameter(String name, String value) {
		bodyParams.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.put(name, file);
	}

	public Map<String, Object> getBodyParams() {
		return bodyParams;
	}
}
