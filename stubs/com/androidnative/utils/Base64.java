// Stand-in for the Android Native plugin's Base64 helper: hands on to android.util.Base64.
package com.androidnative.utils;

public class Base64 {
    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
