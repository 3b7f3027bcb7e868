/*
 * Flat response shape holding code and message next to the user identity and token fields.
 */
package com.welvilin.iknowdoctor.entity;

public class HttpsBean {

	public String message;
	public int code;
	public String user_icon;
	public String nick_name;
	public String user_name;
	public String uid;
	public String token;

}
