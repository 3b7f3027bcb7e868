/*
 * Holds the custom permission name string that the push service needs, under permission.
 */
package com.welvilin.iknowdoctor;

/**
 * 自定义权限时必要的语句
 * 
 */
public final class Manifest {
	public static final class permission {
				/**
				 * 个推服务所需的权限
				 */
				public static final String iknowdoctor = "getui.permission.GetuiService.com.yzkj.iknowdoctor";
	}
}
