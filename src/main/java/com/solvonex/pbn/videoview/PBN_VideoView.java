/*
 * Handles text commands for video playback that arrive through PBN_NativeBase, splitting each on
 * the base class's separator. play stops any previous layout, builds a new one from 17 parameters
 * and starts it; subtitle sets the live layout's text. Prepared and finished events, unknown
 * commands and any exception are reported back through ResponseExecute.
 */
package com.solvonex.pbn.videoview;

import com.solvonex.pbn.base.PBN_LOG;
import com.solvonex.pbn.base.PBN_NativeBase;

public class PBN_VideoView extends PBN_NativeBase
{
	static PBN_VideoView _instance = null;
	/**
	 * Lazily creates one shared instance on the first call.
	 */
	public static PBN_VideoView getInstance() 
	{
		if(_instance == null)
			_instance = new PBN_VideoView();
		
		return _instance;
	}

	String TAG = "PBN_VideoView";
	MediaLayout mMediaLayout = null;
	@Override
	public void CallExecute(String pValue) {
		
		String[] _list = {};
		String _CallName = pValue;
		
		try
		{
			// The limit keeps at most 100 fields, with any remainder left unsplit in the last one.
			_list = pValue.split(mSeparate, 100);	
			
			_CallName = _list[0];			
			
			PBN_LOG.Debug(TAG, _CallName);

			if(_CallName.equals("play"))
			{		
				// play reads fields 1 to 17 in this order. A missing field or an unparsable number
				// throws and is reported by the catch with the call name; the booleans read
				// anything other than true, in any letter case, as false.
				String _MediaURL = _list[1];
				boolean _IsTouchSkipEnable = Boolean.parseBoolean(_list[2]);
				boolean _IsButtonSkipEnable = Boolean.parseBoolean(_list[3]);
				int _skipButtonPos = Integer.parseInt(_list[4]);
				int _InitialDelay = Integer.parseInt(_list[5]);
				int _skipButtonResizeRatio = Integer.parseInt(_list[6]);
				boolean _isSubtitleEnabled = Boolean.parseBoolean(_list[7]);
				int _subtitleTextResizeRatio = Integer.parseInt(_list[8]);
				int _subtitleTextTypeface = Integer.parseInt(_list[9]);
				String _subtitleTextColor = _list[10];
				boolean _isSubtitleBGEnabled = Boolean.parseBoolean(_list[11]);
				String _subtitleBGColor = _list[12];
				boolean _isSubtitleShadowEnabled = Boolean.parseBoolean(_list[13]);
				float _subtitleShadowRadius = Float.parseFloat(_list[14]);
				float _subtitleShadowDx = Float.parseFloat(_list[15]);
				float _subtitleShadowDy = Float.parseFloat(_list[16]);
				String _subtitleShadowColor = _list[17];
						
				// The old layout is stopped before the field is reassigned: Stop fires its
				// onFinished, which nulls mMediaLayout, and doing this after the assignment would
				// null the new layout instead.
				if(mMediaLayout != null)
					mMediaLayout.Stop();
				
				mMediaLayout = new MediaLayout(mActivity, mActivity, new MediaLayout.onFinishedListener() 
				{
					@Override
					public void onPrepared(String pMediaURL, int duration) 
					{
						ResponseExecute(true, "onVideoPrepared", pMediaURL, duration);
					}
					
					@Override
					public void onFinished(String pMediaURL, boolean pSkipped) 
					{							
						ResponseExecute(true, "onVideoFinished", pMediaURL, pSkipped);		
						// Clears the field once playback ends, so a later play has no finished
						// layout to stop.
						mMediaLayout = null;
					}
				});				
				
				// Skip and subtitle views are set up before PlayMedia so they exist before
				// playback starts; the skip button stays disabled until onPrepared.
				mMediaLayout.SetSkipEnable(_IsTouchSkipEnable, _IsButtonSkipEnable, _skipButtonPos, _skipButtonResizeRatio);
				if(_isSubtitleEnabled) mMediaLayout.SetSubtitleEnable(_subtitleTextResizeRatio, _subtitleTextTypeface, _subtitleTextColor, 
						_isSubtitleBGEnabled, _subtitleBGColor, _isSubtitleShadowEnabled, _subtitleShadowRadius, _subtitleShadowDx, _subtitleShadowDy, _subtitleShadowColor);
				mMediaLayout.PlayMedia(_MediaURL, _InitialDelay);
			}
			else if (_CallName.equals("subtitle")) {
				// Only field 1 is shown, so any text after a further separator is dropped.
				String text = _list[1];
				mMediaLayout.SetSubtitleText(text);
			}
			else
			{			
				ResponseExecute(false, _CallName, "Not Implement callname");
			}
		}
		catch(Exception e)
		{
			PBN_LOG.Warning(TAG, e.toString());
			
			ResponseExecute(false, _CallName, e.toString());
		}
	}
}
