/*
 * Empty activity that adds nothing to Activity.
 */
package com.welvilin.socketio_lib;

import android.app.Activity;

public class MainActivity extends Activity {
}
