/*
 * Row mapping for the depart_info table with a two-level category, a status and timestamps. Its
 * accessors are private, so other code uses the public fields, and toString is the only caller of
 * the accessors.
 */
package com.welvilin.iknowdoctor.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "depart_info")
public class DepartBean {

	/**
	 * The integer id is the primary key.
	 */
	@Id(column = "id")
	public int id;
	@Column(column = "category_one")
	public String category_one;
	@Column(column = "category_two")
	public String category_two;
	@Column(column = "status")
	public int status;
	@Column(column = "create_time")
	public String create_time;
	@Column(column = "modify_time")
	public String modify_time;

	public DepartBean() {
	}

	/**
	 * Private, so it can only be called inside this class; other classes read the public field
	 * instead.
	 */
	private int getId() {
		return id;
	}

	private void setId(int id) {
		this.id = id;
	}

	private String getCategory_one() {
		return category_one;
	}

	private void setCategory_one(String category_one) {
		this.category_one = category_one;
	}

	private String getCategory_two() {
		return category_two;
	}

	private void setCategory_two(String category_two) {
		this.category_two = category_two;
	}

	private int getStatus() {
		return status;
	}

	private void setStatus(int status) {
		this.status = status;
	}

	private String getCreate_time() {
		return create_time;
	}

	private void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	private String getModify_time() {
		return modify_time;
	}

	private void setModify_time(String modify_time) {
		this.modify_time = modify_time;
	}

	/**
	 * Each value except the last is preceded by a quote with no closing quote. Example: id=3, "A",
	 * "B", status 1, "c", "m" gives depart_info{id=3, category_one='A, category_two='B, status='1,
	 * create_time='c, modify_time='m'}.
	 */
	@Override
	public String toString() {
		return "depart_info{" + "id="
				+ getId()
				+ ", category_one='"
				+ getCategory_one()
				+ ", category_two='"
				+ getCategory_two()
				+ ", status='"
				+ getStatus()
				+ ", create_time='"
				+ getCreate_time()
				+ ", modify_time='" + getModify_time() + "'"
				+ "}";
	}

}
