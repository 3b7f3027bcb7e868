/*
 * Response shape whose data is a single friendlist table entity.
 */
package com.welvilin.iknowdoctor.entity;

import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;

public class UserInfoJsonBean {
	public int code;
	public String message;
	public FriendContactBean data;
}
