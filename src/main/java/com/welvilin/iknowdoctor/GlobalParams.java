/*
 * Holds process-wide mutable state in public static fields, read and written from anywhere with no
 * synchronisation.
 */
package com.welvilin.iknowdoctor;

import android.app.Activity;

import com.welvilin.iknowdoctor.entity.FriendBean;
import com.welvilin.iknowdoctor.entity.TempBean;

import java.util.ArrayList;
import java.util.List;

public class GlobalParams {

    public static List<Activity> activities=new ArrayList<Activity>();

    public static List<Activity> getActivities() {
        return activities;
    }

    /**
     * Stores the given list reference itself, so later changes to that list show through
     * activities.
     */
    public static void setActivities(List<Activity> activities) {
        GlobalParams.activities = activities;
    }

    public static String DEFAULT_LOAD_INDEX="1";

    public static int OFFSET_X=0;

    public static List<FriendBean> CACHECONTACT=null;

    public static TempBean TEMP_DATA=null;

    public static boolean isshowupdatedialog=true;

    public static String sid="";
}
