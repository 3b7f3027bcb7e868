package com.welvilin.iknowdoctor.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * One chat message of uid (the logged-in user) with tid, stored in table user_chat and sent and
 * received over the chat socket as JSON with the same field names.
 */
@Table(name = "user_chat")
public class ChatMsg {

	@Id(column = "id")
	private int id;
	/**
	 * uid is always the logged-in user and tid the other person, whichever sent the message;
	 * direction tells the sender.
	 */
	@Column(column = "uid")
	private String uid;
	@Column(column = "tid")
	private String tid;
	@Column(column = "msg")
	private String msg;
	/** yyyy-MM-dd HH:mm:ss, set by the chat server */
	@Column(column = "time")
	private String time;
	/** 1 = sent by uid, otherwise received */
	@Column(column = "direction")
	private int direction;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTime() {
		return time;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}
}
