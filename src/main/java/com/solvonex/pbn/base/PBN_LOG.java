/*
 * Thin wrappers over android.util.Log that write every entry under the single tag PBN_LOG,
 * prefixing the message with either the given header or the simple class name of the passed
 * object. Only Debug output can be switched off, through IsDebugBuild; errors, info and warnings
 * are always written.
 */
package com.solvonex.pbn.base;

import android.util.Log;

public class PBN_LOG
{
	final static String _TAG_ = "PBN_LOG";
	public static Boolean IsDebugBuild = true;
	
	public static void Debug(String header, String message) 
	{
        if (IsDebugBuild)
            Log.d(_TAG_, header + ":" + message);
    }

    /**
     * The object overloads call getClass on their argument, so a null object throws
     * NullPointerException, except in Debug when IsDebugBuild is false.
     */
    public static void Debug(Object object, String message)
    {
        if (IsDebugBuild)
            Log.d(_TAG_, object.getClass().getSimpleName() + ":" + message);
    }

    public static void Error(String header, String message)
    {
        Log.e(_TAG_, header + ":" + message);
    }

    public static void Error(Object object, String message)
    {
        Log.e(_TAG_, object.getClass().getSimpleName() + ":" + message);
    }

    public static void Info(String header, String message)
    {
        Log.i(_TAG_, header + ":" + message);
    }

    public static void Info(Object object, String message)
    {
        Log.i(_TAG_, object.getClass().getSimpleName() + ":" + message);
    }

    public static void Warning(String header, String message)
    {
        Log.w(_TAG_, header + ":" + message);
    }

    public static void Warning(Object object, String message)
    {
        Log.w(_TAG_, object.getClass().getSimpleName() + ":" + message);
    }
}
