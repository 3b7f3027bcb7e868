/*
 * Row mapping for the friendlist table, also used as the payload item of FriendContactJsonBean and
 * UserInfoJsonBean. It is Serializable, so an instance can travel as a whole object.
 */
package com.welvilin.iknowdoctor.dbbean.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

@Table(name = "friendlist")
public class FriendContactBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * user_id is stored in the tid column, not in a column named user_id.
	 */
	@Id(column = "tid")
	public String user_id;

	@Id(column = "uid")
	public String uid;
	@Column(column = "nick_name")
	public String nick_name;

	@Column(column = "user_name")
	public String user_name;
	@Column(column = "hospital")
	public String hospital;
	@Column(column = "departments")
	public String departments;
	@Column(column = "job")
	public String job;
	@Column(column = "about")
	public String about;
	@Column(column = "spell")
	public String spell;
	/**
	 * Transient keeps is_relation out of the table, so it holds a value only in memory.
	 */
	@Transient
	public int is_relation;
	@Column(column = "user_icon")
	public String user_icon;
	@Column(column = "modify_time")
	public String modify_time;

}
