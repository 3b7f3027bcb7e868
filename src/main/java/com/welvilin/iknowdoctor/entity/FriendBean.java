package com.welvilin.iknowdoctor.entity;

import com.welvilin.iknowdoctor_lib.utils.CharacterParser;

/**
 * A phone contact: uploaded as {name, tel} and returned by the contact sync with the user id and
 * status (0 user not yet a friend, 1 waiting for verification, 2 added, -2 not a user).
 */
public class FriendBean {

	private String id;
	private String name;
	private String tel;
	private int status;
	/**
	 * Lowercase pinyin of the name, used for sorting and the letter index; not sent to the server.
	 */
	private transient String spell;

	public FriendBean(String name, String tel) {
		this.name = name;
		this.tel = tel;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// Clears the cached spell so getSpell works it out again for the new name.
		this.spell = null;
	}

	public String getTel() {
		return tel;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Pinyin of the name in lower case; a name that does not start with a letter gets "#" in
	 * front, so it sorts into the "#" group.
	 */
	public String getSpell() {
		if (spell == null) {
			// A null name gives "", so its spell is "#".
			String selling = name == null ? "" : CharacterParser.getInstance().getSelling(name.trim())
					.toLowerCase();
			// Only a to z count as a leading letter: a pinyin "3m" becomes "#3m".
			if (selling.length() > 0 && selling.charAt(0) >= 'a' && selling.charAt(0) <= 'z') {
				spell = selling;
			} else {
				spell = "#" + selling;
			}
		}
		return spell;
	}
}
