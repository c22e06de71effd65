/*
 * Plays one video from the app's assets on a surface and reports its lifecycle to the owning
 * MediaLayout. PlayVideo stores the asset path and start offset; if the surface does not exist
 * yet, a pending flag defers preparation to surfaceCreated. Preparation is asynchronous:
 * onPrepared seeks to the offset, and seek completion reports the duration to the layout and then
 * starts playback. Completion, a failure during preparation and surface destruction all end in
 * FinishVideo with pSkipped false.
 */
package com.solvonex.pbn.videoview;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MediaPlayerView extends SurfaceView implements SurfaceHolder.Callback
{		
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mHolder;

	private String mMediaURL;
	private int mInitialDelay;

	boolean is_surface_created = false;
	boolean is_pending_play = false;

	// itt tartjuk a szülő activity-t
	Activity mParentActivity = null;
	MediaLayout mMediaLayout = null;

	public MediaPlayerView(Context context, MediaLayout _MediaLayout) 
	{
		super(context);

		// The context must be an Activity or this cast throws; PBN_VideoView passes its activity.
		mParentActivity = (Activity) context;
		mMediaLayout = _MediaLayout;

		// The surface stays behind the window rather than on top, so the subtitle and skip button
		// views in the layout draw over the video.
		setZOrderOnTop(false);
		setZOrderMediaOverlay(true);
		
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		{
	
			@Override
			public void onPrepared(MediaPlayer mp) 
			{
				// mInitialDelay is the start position in milliseconds. The seek runs even when it
				// is 0, because seek completion is what starts playback.
				mMediaPlayer.seekTo(mInitialDelay);
			}
		});
		
		mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() 
		{			
			@Override
			public void onSeekComplete(MediaPlayer mp) 
			{				
				mMediaLayout.OnMediaPrepared(mMediaURL, mp.getDuration());
				
				mMediaPlayer.start();			
			}
		});
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{	
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				FinishVideo(false);
			}
		});
		
		// callback létrehozása életciklus kezelésre
		mHolder = getHolder();
	    mHolder.addCallback(this);
	    mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		is_surface_created = true;
		
		if(is_pending_play == true)
		{
			is_pending_play = false;
			
			PrepareVideo();
		}
	}
	private void PrepareVideo() 
	{
		try
		{		
			// mMediaURL is a path inside the app's assets; a missing asset throws into the catch,
			// which ends playback as not skipped.
			AssetFileDescriptor afd = mParentActivity.getResources().getAssets().openFd(mMediaURL);	
	
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mMediaPlayer.setDisplay(mHolder);
			mMediaPlayer.prepareAsync();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			FinishVideo(false);
		}
	}
	/**
	 * Every end path comes here: completion, skip, failure and surface loss. The player is
	 * released and nulled, so it is single-use; a later call (the surface loss that hiding causes,
	 * or Stop) does nothing.
	 */
	public void FinishVideo(boolean pSkipped)
	{
		if(mMediaPlayer == null)
			return;
		
		mMediaPlayer.release();
		mMediaPlayer = null;
		setVisibility(GONE);
		mMediaLayout.OnFinished(mMediaURL, pSkipped);
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		is_surface_created = false;
		
		// Losing the surface, for example when the activity leaves the screen, ends playback as
		// not skipped.
		FinishVideo(false);
	}	
	public void PlayVideo(String pMediaURL, int pInitialDelay) {
		mMediaURL = pMediaURL;
		mInitialDelay = pInitialDelay;
		
		// Before the surface exists only the flag is set, and surfaceCreated later prepares with
		// the stored path and delay; a second call before then just overwrites them.
		if(is_surface_created == false)
		{
			is_pending_play = true;
		}
		else
		{
			PrepareVideo();
		}		
			
	}
}
