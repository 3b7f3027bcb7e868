/*
 * Response shape whose data list reuses the friendlist table entity as its item type.
 */
package com.welvilin.iknowdoctor.entity;

import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;

import java.util.List;

public class FriendContactJsonBean {
	public int code;
	public String message;
	public List<FriendContactBean> data;
}
