package com.welvilin.iknowdoctor.entity;

import java.io.Serializable;

/**
 * Value picked in a selector (hospital, department, title): the id of its row and the text shown.
 * Id "-9999" with value "其他" stands for "other".
 */
public class TempBean implements Serializable {
	/**
	 * Serializable, so it fits into an Intent extra or a Bundle.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a string, so table ids and "-9999" both fit.
	 */
	private String id;
	private String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
