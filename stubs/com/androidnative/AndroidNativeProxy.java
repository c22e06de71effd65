// Stand-in for the Android Native plugin's proxy activity, which a notification tap opens.
package com.androidnative;

import android.app.Activity;

public class AndroidNativeProxy extends Activity {
}
