/*
 * Builds a full-screen overlay on the host activity that holds the video surface and, on request,
 * a subtitle line and a skip button, and relays playback events to a listener. The constructor
 * attaches the layout to the activity and creates the player view. PBN_VideoView then calls
 * SetSkipEnable and, if wanted, SetSubtitleEnable before PlayMedia. The player view calls back
 * into OnMediaPrepared, which enables the skip button, and OnFinished, which hides the layout;
 * both forward to the listener when one is set. A touch, the skip button and Stop all end playback
 * through the player's FinishVideo with the skipped flag true.
 */
package com.solvonex.pbn.videoview;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MediaLayout extends RelativeLayout
{
	/**
	 * Callbacks for whoever creates the layout: onPrepared gets the player's duration in
	 * milliseconds once the first seek is done, and onFinished gets true for a skip and false for
	 * completion, error or surface loss.
	 */
	public interface onFinishedListener
	{
		void onPrepared(String pMediaURL, int pDuration);
		void onFinished(String pMediaURL, boolean pSkipped);
	}
	Activity mMainActivity;
	MediaPlayerView mMediaPlayer;
	FrameLayout		mFrameLayout;
	onFinishedListener mListener;
	
	/**
	 * Set by SetSkipEnable; while false, touches on the layout do not end playback.
	 */
	boolean mIsTouchSkipEnable = false;
	boolean mButtonSkipEnable = false;
	/**
	 * Created at most once, by the first SetSkipEnable call with button skipping on; it stays null
	 * otherwise, and the methods below check for that.
	 */
	ImageButton mSkipButton = null;
	/**
	 * Null until SetSubtitleEnable runs; IsSubtitleEnabled and SetSubtitleText both test for null.
	 */
	TextView mSubtitleText = null;
	public MediaLayout(Context context, Activity _MainActivity, onFinishedListener _Listener) {
		super(context);	
		
		mMainActivity = _MainActivity;
		mListener = _Listener;
		
		// The layout attaches itself over the activity's existing content inside the constructor,
		// so it covers the screen as soon as it is built.
		_MainActivity.addContentView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mFrameLayout = new FrameLayout(mMainActivity);
		FrameLayout.LayoutParams _params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The frame holds only the video surface; the subtitle and skip button are added to this
		// layout later, so they come after the frame in drawing order.
		addView(mFrameLayout, _params);
		
		mMediaPlayer = new MediaPlayerView(context, this);
		mFrameLayout.addView(mMediaPlayer);	
		mMediaPlayer.setVisibility(VISIBLE);
		
		// Returning false never consumes the touch. FinishVideo ignores every call after the
		// first, so several touches in one gesture end playback only once.
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(mIsTouchSkipEnable == false) return false;
				if(mMediaPlayer == null) return false;
				
				mMediaPlayer.FinishVideo(true);
				
				return false;
			}
		});
	}

	/**
	 * Adds a centered, bottom-aligned label with empty text. Colors are parsed only when used: the
	 * text color always, the background and shadow colors only when their flags are true; a string
	 * Color.parseColor cannot read throws IllegalArgumentException out of this method.
	 */
	public void SetSubtitleEnable(float subtitleTextResizeRatio, int subtitleTextTypeface, String subtitleTextColor,
			boolean isSubtitleBGEnabled, String subtitleBGColor, boolean isSubtitleShadowEnabled, float subtitleShadowRadius,
			float subtitleShadowDx, float subtitleShadowDy, String subtitleShadowColor) 
	{
		mSubtitleText = new TextView(mMainActivity);	
		RelativeLayout.LayoutParams _params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	
		mSubtitleText.setGravity(Gravity.CENTER);
		mSubtitleText.setLayoutParams(_params);
		
		// Get the display metrics
		DisplayMetrics metr = new DisplayMetrics();
		WindowManager wm = (WindowManager) mMainActivity.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metr);
				
		int _widthDevice = metr.widthPixels;
		
		// Text size is screen width in pixels divided by the ratio: a 1080-pixel-wide display with
		// ratio 20 gives 54 px.
		mSubtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, _widthDevice /subtitleTextResizeRatio);
		mSubtitleText.setTextColor(Color.parseColor(subtitleTextColor));
		
		if(isSubtitleBGEnabled == true)
			mSubtitleText.setBackgroundColor(Color.parseColor(subtitleBGColor));
		
		// Typeface codes: 1 bold, 2 italic, 3 bold italic; any other value keeps the default
		// style. A null typeface applies the style to the default family.
		switch (subtitleTextTypeface) {
		case 1:
			// bold
			mSubtitleText.setTypeface(null, Typeface.BOLD);
			break;
		case 2:
			// italics
			mSubtitleText.setTypeface(null, Typeface.ITALIC);
			break;
		case 3:
			// BOLD_ITALIC
			mSubtitleText.setTypeface(null, Typeface.BOLD_ITALIC);
			break;
		default:
			break;
		}
		
		if(isSubtitleShadowEnabled == true)
			mSubtitleText.setShadowLayer(subtitleShadowRadius, subtitleShadowDx, subtitleShadowDy, Color.parseColor(subtitleShadowColor));
		
		// Starts empty, so nothing shows until SetSubtitleText supplies a line.
		mSubtitleText.setText("");
		
		addView(mSubtitleText);
	}
	/**
	 * The flags update on every call, but the button is built only by the first call that enables
	 * it; later calls never resize, move or remove it.
	 */
	public void SetSkipEnable(boolean isTouchSkipEnable, boolean isButtonSkipEnable, int skipButtonPos, int skipButtonResizeRatio) 
	{
		mIsTouchSkipEnable = isTouchSkipEnable;
		mButtonSkipEnable = isButtonSkipEnable;
		
		if(isButtonSkipEnable == true && mSkipButton == null)
		{
			// The drawable is looked up by name at run time, in the activity's own package.
			int resID = mMainActivity.getResources().getIdentifier("pbn_videoview_skip_button" , "drawable", mMainActivity.getPackageName());

			// only the image bounds are decoded, not the bitmap itself
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(mMainActivity.getResources(), resID , options);

			// Méret ellenőrzés a betöltött bitkép paramétereinek lekérdezése
			final int imageWidth = options.outWidth;
			final int imageHeight = options.outHeight;
			
			// Get the display metrics
			DisplayMetrics metr = new DisplayMetrics();
			WindowManager wm = (WindowManager) mMainActivity.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metr);
			
			// Scale is resizeRatio over screen height, divided by 1.6, times density. Example:
			// ratio 512 on a 1280-pixel-high screen at density 2 gives 512/1280 = 0.4, then 0.25,
			// then 0.5, so a 200×100 image becomes a 100×50 button; the int casts truncate.
			float _ImageRatio = (float) skipButtonResizeRatio/ metr.heightPixels;
			_ImageRatio /= 1.6f;
			float ratio = _ImageRatio * metr.density; 
			int _imageHeight = (int) (imageHeight * ratio);
			int _imageWidth = (int) (imageWidth * ratio);
			
			mSkipButton = new ImageButton(mMainActivity);
						
			mSkipButton.setImageResource(resID);
			mSkipButton.setAdjustViewBounds(true);
			// FIT_XY stretches the image to exactly the computed size.
			mSkipButton.setScaleType(ImageView.ScaleType.FIT_XY);
			mSkipButton.setBackgroundColor(Color.TRANSPARENT);
			mSkipButton.setOnClickListener(new View.OnClickListener()
		    {
		        @Override
		        public void onClick(View v) 
		        {
		        	if(mMediaPlayer == null) return;
		        	// finish kézi hívása, ilyenkor a callback true paramétere
		        	mMediaPlayer.FinishVideo(true);
		        }
		    });
			
		    RelativeLayout.LayoutParams _params = new RelativeLayout.LayoutParams(_imageWidth, _imageHeight);
		    
			// Positions 1 to 4 pin the button to the top-left, top-right, bottom-left and
			// bottom-right corners. Any other value adds no rule, which leaves it at
			// RelativeLayout's default top-left place.
			switch (skipButtonPos) {
			case 1:
				// EXTERN_LEFT + TOP
				_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				break;
			case 2:
				// EXTERN_RIGHT + TOP
				_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				break;
			case 3:
				// EXTERN_LEFT + BOTTOM = EXTERN_LEFT
				_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				break;
			case 4:
				// EXTERN_RIGHT + BOTTOM = EXTERN_RIGHT
				_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				
				break;
			default:
				break;
			}
			
			addView(mSkipButton, _params);
			
			mSkipButton.setEnabled(false); // Ha meg nem betöltve nem engedjük a gombot
		}
	}
	public void PlayMedia(String pMediaURL, int pInitialDelay) 
	{
		mMediaPlayer.PlayVideo(pMediaURL, pInitialDelay);
	}
	public void OnMediaPrepared(String pMediaURL, int duration) 
	{		
		// Runs from the player view's seek-complete callback just before playback starts; the
		// listener is told first, then the skip button becomes usable.
		if(mListener != null)
			mListener.onPrepared(pMediaURL, duration);

		// Ha már betöltött a médiafájl, és kész
		if(mSkipButton != null)
		{
			mSkipButton.setEnabled(true);
		}
	}
	/**
	 * Hides the whole overlay, subtitle and button included, before telling the listener.
	 */
	public void OnFinished(String pMediaURL, boolean pSkipped) 
	{
		setVisibility(GONE);
		
		if(mListener != null)
			mListener.onFinished(pMediaURL, pSkipped);
	}
	public boolean IsSubtitleEnabled() {
		return (mSubtitleText != null);
	}
	public void SetSubtitleText(String text) {
		if(mSubtitleText != null)
			mSubtitleText.setText(text);
	}
	/**
	 * Ends playback as a skip, so the listener's onFinished gets true.
	 */
	public void Stop() 
	{
		if(mMediaPlayer != null)
		{
			mMediaPlayer.FinishVideo(true);
		}
	}
}
