package com.welvilin.iknowdoctor.dbbean.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * One conversation of myid (the logged-in user) with uid in table chatlist: the last message, its
 * time and the number of unread messages.
 */
@Table(name = "chatlist")
public class ChatListBean {

	@Id(column = "id")
	public int id;
	/**
	 * The chat list reads only rows whose myid is the logged-in user.
	 */
	@Column(column = "myid")
	public String myid;
	/**
	 * Joined with friendlist.tid to get the name and icon.
	 */
	@Column(column = "uid")
	public String uid;
	@Column(column = "msg")
	public String msg;
	@Column(column = "time")
	public String time;
	/** unread messages */
	@Column(column = "count")
	public int count;
	/** 0 group, 1 friend, 2 business, 3 follow, 4 reply */
	@Column(column = "type")
	public int type;

	public void setMyid(String myid) {
		this.myid = myid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setType(int type) {
		this.type = type;
	}
}
