/*
 * Sorts FriendBean items alphabetically by their spell string, ignoring case.
 */
package com.welvilin.iknowdoctor.util;

import com.welvilin.iknowdoctor.entity.FriendBean;

import java.util.Comparator;

/**
 * 定义PinyinComparator类继承Comparator，功能：用来排序
 */
public class PinyinComparator implements Comparator<FriendBean> {
	public int compare(FriendBean o1, FriendBean o2) {
		return o1.getSpell().toLowerCase().compareTo(o2.getSpell().toLowerCase());
	}
}
