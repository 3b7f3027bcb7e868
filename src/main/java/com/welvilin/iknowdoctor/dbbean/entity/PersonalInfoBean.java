package com.welvilin.iknowdoctor.dbbean.entity;

import java.io.Serializable;

/**
 * The "data" object of the personal info response, cached and passed to the personal screen.
 */
public class PersonalInfoBean implements Serializable {
	/**
	 * Fixed version, so cached copies stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** avatar path relative to the server's res directory */
	private String user_pic;
	/**
	 * Fields keep the response's snake-case names; only the getters are camel case.
	 */
	private String user_name;
	private String nick_name;
	private String job;
	private String email;
	private String sex;
	/** year-month-day as the date picker gives it */
	private String birthday;
	private String introduction;

	public String getUserPic() {
		return user_pic;
	}

	public String getUserName() {
		return user_name;
	}

	public String getNickName() {
		return nick_name;
	}

	public String getJob() {
		return job;
	}

	public String getEmail() {
		return email;
	}

	public String getSex() {
		return sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getIntroduction() {
		return introduction;
	}
}
