package com.welvilin.iknowdoctor.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * Hospital row in the bundled table hospital_info, keyed by int id.
 */
@Table(name = "hospital_info")
public class HospitalBean {

	@Id(column = "id")
	public int id;
	@Column(column = "hospital_name")
	public String hospital_name;

	/**
	 * Read-only here; there are only getters.
	 */
	public int getId() {
		return id;
	}

	public String getHospital_name() {
		return hospital_name;
	}
}
