/*
 * Base for native-side handlers. Init stores the activity, the two separators and a listener, and
 * initialises the shared-preferences helper with the activity. Subclasses implement CallExecute
 * for incoming messages, and ResponseExecute builds a reply string from a tag and values and hands
 * it to the listener.
 */
package com.solvonex.pbn.base;

import android.app.Activity;

import com.solvonex.pbn.system.PBN_SharedPreferences;

public abstract class PBN_NativeBase 
{
	protected Activity mActivity = null;
	protected OnResponseListener mResponseListener = null;
	/**
	 * Kept as a backslash-escaped pattern, unlike the literal mRecvSeparate used to build replies.
	 */
	protected String mSeparate = "\\|";
	protected String mRecvSeparate = "|";
	
	public void SetActivity(Activity activity)
	{
		mActivity = activity;
	}

	public void Init(Activity activity, String sendsep, String recvsep, OnResponseListener responselistener) 
	{
		mActivity = activity;
		// A single backslash is prefixed, which escapes only the first character of the given
		// separator.
		mSeparate = "\\" + sendsep;
		mRecvSeparate = recvsep;
		mResponseListener = responselistener;
		PBN_SharedPreferences.Init(mActivity);
	}
	
	public abstract void CallExecute(String recvMessage);

	public void ResponseExecute(Boolean IsSuccess, String tag, Object... msgs)
	{
		String responseMsg = tag;
		try 
		{
			// With separator "|", tag "T" and values (1, null, "x") give "T|1||x|"; with no values
			// the reply is the tag alone.
			for (int i = 0; i < msgs.length; i++) 
			{
				if ( i == 0 )
					responseMsg += mRecvSeparate;

				if (msgs[i] == null)
					responseMsg += mRecvSeparate;
				else
					responseMsg += msgs[i].toString() + mRecvSeparate;
			}
		} 
		catch (Exception e) 
		{
			PBN_LOG.Warning("PBN_NativeBase", e.toString());
			
			// A failure while building turns the reply into a failure and appends the exception
			// text.
			IsSuccess = false;
			responseMsg += mRecvSeparate + e.toString();
		}

		// With no listener set, the reply is built and then dropped.
		if ( mResponseListener != null )
			mResponseListener.onResponseMessage(IsSuccess, responseMsg);
	}

	public interface OnResponseListener 
	{
		void onResponseMessage(Boolean IsSuccess, String message);
	}

}
