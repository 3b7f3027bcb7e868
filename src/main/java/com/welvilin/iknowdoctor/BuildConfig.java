package com.welvilin.iknowdoctor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
