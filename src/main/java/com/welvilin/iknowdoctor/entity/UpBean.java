package com.welvilin.iknowdoctor.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A like the user gave, in table up_info, so an item is not liked twice. type is one of
 * Contants.UP (3 secret, 11 news comment, 21 expert news comment, 31 secret comment).
 */
@Table(name = "up_info")
public class UpBean {
	@Id(column = "id")
	public int id;
	/**
	 * Rows are per uid, so each user keeps their own likes.
	 */
	@Column(column = "uid")
	public String uid;
	/**
	 * comment_id and type together name the liked item; one id may occur under several types.
	 */
	@Column(column = "comment_id")
	public String comment_id;
	@Column(column = "type")
	public int type;
	@Column(column = "isagree")
	public int isagree;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setComment_id(String comment_id) {
		this.comment_id = comment_id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setIsagree(int isagree) {
		this.isagree = isagree;
	}
}
