/*
 * Row mapping for the collect_info table, with plain getters and setters over public fields that
 * can also be accessed directly.
 */
package com.welvilin.iknowdoctor.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "collect_info")
public class CollectBean {
	/**
	 * uid is the primary key, so the table holds at most one row per uid.
	 */
	@Id(column = "uid")
	public String uid;
	@Column(column = "collect_id")
	public String collect_id;
	

	@Column(column = "type")
	public int type;
	/**
	 * The collected state is stored as an int rather than a boolean.
	 */
	@Column(column = "iscollect")
	public int iscollect;
	
	/**
	 * The explicit no-argument constructor lets the table mapper create instances by reflection.
	 */
	public CollectBean(){}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getCollect_id() {
		return collect_id;
	}

	public void setCollect_id(String collect_id) {
		this.collect_id = collect_id;
	}
	

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIscollect() {
		return iscollect;
	}

	public void setIscollect(int iscollect) {
		this.iscollect = iscollect;
	}
	
}
