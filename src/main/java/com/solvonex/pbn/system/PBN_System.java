/*
 * Singleton native bridge that takes string commands in CallExecute and answers each through
 * ResponseExecute, and also offers direct calls for network state, clipboard text, navigation bar
 * detection, APK signature, MD5 and CRC, installer name and local notifications. It relies on
 * mActivity and mSeparate from PBN_NativeBase, so mActivity must be set before any method that
 * uses it. The static _checkNetworkState is shared with PBN_NetworkReceiver, so both report the
 * same codes. Notification cancelling keeps a JSON list in default SharedPreferences in step with
 * AlarmManager.
 */
package com.solvonex.pbn.system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.androidnative.features.notifications.LocalNotificationReceiver;
import com.solvonex.pbn.base.PBN_LOG;
import com.solvonex.pbn.base.PBN_NativeBase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PBN_System extends PBN_NativeBase {

	
	/**
	 * Codes use a base of 10 for Wi-Fi and 20 for mobile, plus 1 for connecting or 2 for
	 * connected; 0 means no usable connection.
	 */
	public static final int eDeviceNetwrokStatus_Unknown = -1;
	public static final int eDeviceNetwrokStatus_NotConnected = 0;
	public static final int eDeviceNetwrokStatus_WifiDisconnected = 10;
    public static final int eDeviceNetwrokStatus_WifiConnecting = 11 ;
    public static final int eDeviceNetwrokStatus_WifiConnected = 12;
    public static final int eDeviceNetwrokStatus_MobileDisconnected = 20;
    public static final int eDeviceNetwrokStatus_MobileConnecting = 21;
    public static final int eDeviceNetwrokStatus_MobileConnected = 22;
    
    
    
    
	
	String TAG = "PBN_System";
	
	/**
	 * Created lazily by getInstance; later calls return this same object.
	 */
	static PBN_System _instance = null;
	/**
	 * Looked up from mActivity on the first checkNetwork call and reused afterwards.
	 */
	ConnectivityManager mConnectivityManager = null;
	/**
	 * Created lazily and shared by the setclipboard command and getClipboard.
	 */
	PBNClipboard mClipboard = null;
	
	public PBN_System() 
	{
		super();
	}
	
	public static PBN_System getInstance() 
	{
		if (_instance == null) {
			_instance = new PBN_System();
		}
		return _instance;
	}
	
	/**
	 * The first field of data names the command and the rest are its arguments. Each branch
	 * answers through ResponseExecute, except checkPermissions on Android M and later, which hands
	 * off to PBN_PermissionActivity.
	 */
	@Override
	public void CallExecute(String data) 
	{
		PBN_LOG.Debug(TAG, data);
		String method = data;
		try
		{
			// The limit of 100 caps the parts; any separators past the 99th stay inside the last
			// part.
			String[] params = data.split(mSeparate, 100);
			// Assigned before any argument is read, so the outer catch can name the command even
			// when an argument is missing.
			method  = params[0];
			PBN_LOG.Debug(TAG, method);
			if (method.equals("setclipboard") )
			{
				String value = params[1];
				if (mClipboard == null)	mClipboard = new PBNClipboard();
				mClipboard.copyToClipboard(mActivity, value);
			}
			else if (method.equals("getDeviceMemorySize") )
			{
				long memAvailableType1 = PBN_Util.GetAvailableInternalMemorySize();
				long memTotalType1 = PBN_Util.GetTotalInternalMemorySize();
				long memAvailableType2 = PBN_Util.GetAvailableExternalMemorySize();
				long memTotalType2 = PBN_Util.GetTotalExternalMemorySize();
				// Replies with available then total internal memory, followed by available then
				// total external memory.
				ResponseExecute(true, method,memAvailableType1,memTotalType1, memAvailableType2, memTotalType2);
			}
			else if (method.equals("checkPermissions"))
			{
				// Runtime permission requests exist only from Android M on, so the dialog path is
				// used only there.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					Boolean req_only = Boolean.parseBoolean(params[1]);
					String rationale_message = params[2];
					
					// Parts after the third are permission names; for the parts checkPermissions,
					// true, msg, A and B this gives permissions A and B.
					String[] permissions = new String[params.length-3]; 
					for(int i=3; i<params.length; i++)
						permissions[i-3] = params[i];
					
					Intent intent = new Intent(mActivity, PBN_PermissionActivity.class);
					intent.putExtra("permissions", permissions);
					intent.putExtra("rationale_message", rationale_message);
					intent.putExtra("req_only", req_only);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mActivity.startActivity(intent);
					
				}
				else
				{
					// Below M, permissions are granted at install time, so 1 is reported at once.
					ResponseExecute(true,method,1);
				}
				
			}
			else if (method.equals("getNativeLog"))
			{
				// A non-number here throws and ends in the outer catch with a failure reply.
				int max_lines = Integer.parseInt(params[1]);
				List<String> listCommands = new ArrayList<String>();
				listCommands.add("logcat");
				// A positive count runs logcat -t with that count to get only the last lines; zero
				// or less runs logcat -d to dump the whole buffer.
				if (max_lines > 0)
				{
					listCommands.add("-t");
					listCommands.add(params[1] );
				}
				else
				{
					listCommands.add("-d");
				}
				// The third part is passed to logcat as a further argument, and it is required
				// even in dump mode.
				listCommands.add(params[2]);
				StringBuilder logResult = new StringBuilder();
		        try {
		        	ProcessBuilder builder = new ProcessBuilder();
		            Process process = builder.command(listCommands).start();

		            BufferedReader bufferedReader = new BufferedReader(
		                    new InputStreamReader(process.getInputStream()));

		            String line;
		            while ((line = bufferedReader.readLine()) != null) {
		                // Empty lines are skipped, so the text holds only lines with content.
		                if (line.length() > 0)
		                	logResult.append(line + "\n");
		            }
		            bufferedReader.close();
		            // Waits for logcat to exit after all its output has been read.
		            process.waitFor();
		        } catch (Exception e){
		            // Errors are added to the text and the reply still reports success.
		            logResult.append(e.getLocalizedMessage());
		        }
		        ResponseExecute(true, method, logResult.toString());
				
			}
			else
			{
				// Any unrecognised command gets a failure reply with this text.
				ResponseExecute(false,method,"Not implement!");
			}
		}
		catch (Exception e) 
		{
			// Covers missing arguments and parse errors: it logs and replies with failure and the
			// exception text.
			PBN_LOG.Warning(TAG, e.toString());
			ResponseExecute(false,method,e.toString());
		}
	}

	//return = 0:未連接
	//return = 10:Wifi disconnected
	//return = 11:Wifi connecting
	//return = 12:Wifi connected
	//return = 20:Mobile disconnected
	//return = 21:Mobile connecting
	//return = 22:Mobile connected
	public int checkNetwork() 
	{
		try
		{
			// Only the first successful lookup is cached; a null result is looked up again on the
			// next call.
			if (mConnectivityManager == null)	mConnectivityManager = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mConnectivityManager != null)
			{
				NetworkInfo  networkInfo = mConnectivityManager.getActiveNetworkInfo();
		        if(networkInfo != null)
		        {
		        	return _checkNetworkState(networkInfo);
		        }
			}
		}
		catch(Exception e)
		{
			PBN_LOG.Warning(TAG, e.toString());
		}
		
		// Reached when there is no active network or the lookup throws.
		return eDeviceNetwrokStatus_NotConnected;
	}
	
	/**
	 * Maps only TYPE_WIFI and TYPE_MOBILE; any other type returns 0. For example, a Wi-Fi network
	 * in CONNECTING gives 10 + 1 = 11.
	 */
	public static int _checkNetworkState(NetworkInfo info)
	{
		int state = eDeviceNetwrokStatus_NotConnected;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
		{
			state = eDeviceNetwrokStatus_WifiDisconnected;
		}
		else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
		{
			state = eDeviceNetwrokStatus_MobileDisconnected;
		}
		// Any state other than CONNECTING or CONNECTED leaves the base value, so 10 or 20 means
		// disconnected.
		if (state != eDeviceNetwrokStatus_NotConnected)
		{
			if (info.getState() == NetworkInfo.State.CONNECTING)
			{
				state += 1;
			}
			else if (info.getState() == NetworkInfo.State.CONNECTED)
			{
				state += 2;
			}
		}
		return state;
	}
	
	public String getClipboard()
	{
		if (mClipboard == null)	mClipboard = new PBNClipboard();
		// Reads through the same PBNClipboard instance that setclipboard writes with.
		return mClipboard.readFromClipboard(mActivity);
	}
	
	public boolean hasSoftNavigation()
	{
		boolean useNavigation = false;
		Resources resources = mActivity.getResources();
		// getIdentifier returns 0 when the system resource does not exist, which sends control to
		// the key check.
		int id = resources.getIdentifier("config_showNavigationBar","bool", "android");
		if (id > 0)
		{
			useNavigation = resources.getBoolean(id);
			PBN_LOG.Debug(TAG, String.format("hasSoftNavigation id:%d use:%b", id, useNavigation));
		}
		else
		{
			// Falls back to the hardware keys: soft navigation is assumed unless both Back and
			// Home keys are present.
			boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
			
			if (hasBackKey && hasHomeKey) {
			    // seems to be a real device, doesn't use softkeys
			    PBN_LOG.Debug(TAG, String.format("hasSoftNavigation none id use:%b", useNavigation));
			} else {
			    // back and home key seems not to be present, so we can assume there are software buttons
			   useNavigation = true;
			   PBN_LOG.Debug(TAG, String.format("hasSoftNavigation none id use:%b", useNavigation));
			}
		}
		return useNavigation;
	}
	
	/**
	 * Returns the Base64 SHA-1 digest of the first signing certificate only, or an empty string
	 * when there are no signatures or the lookup fails.
	 */
	public String getAppSign()
	{
		PackageManager pm = mActivity.getPackageManager();
		String packageName = mActivity.getPackageName();
		String sign = "";
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            
	        Signature[] signatures = packageInfo.signatures;
	        if (signatures != null && signatures.length > 0)
	        {
	        	Signature signature = signatures[0];
	        	// compute the first signature's SHA1 hash
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(signature.toByteArray());
                byte[] publicKey = md.digest();
                
                // Default Base64 adds a trailing newline.
                sign = Base64.encodeToString(publicKey, Base64.DEFAULT);
	        }
		}
		catch (Exception e) 
		{
			PBN_LOG.Debug(TAG, e.getLocalizedMessage());
		}
        return sign;
	}

	/**
	 * Computes the MD5 of the installed APK file at sourceDir, reading it in 4096-byte blocks; on
	 * any failure the result is an empty string.
	 */
	public String getAppHash()
	{
		PackageManager pm = mActivity.getPackageManager();
		String packageName = mActivity.getPackageName();
		String hash = "";
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			String filePath = packageInfo.applicationInfo.sourceDir;
			FileInputStream  fis = new FileInputStream (filePath);
			MessageDigest md = MessageDigest.getInstance("MD5");
			int n = 0;
	        byte[] buffer = new byte[4096];
	        while (n != -1)
	        {
	            n = fis.read(buffer);
	            if (n != -1)
	            {
	                md.update(buffer,0,n);
	            }
	        }
	        byte[] digest = md.digest();
	        // The signum of 1 makes the digest read as positive; leading zero digits are dropped,
	        // so the text can be shorter than 32 hex characters.
	        hash = new BigInteger(1,digest).toString(16);
	        fis.close();
		} 
		catch (Exception e) 
		{
			PBN_LOG.Debug(TAG, e.getLocalizedMessage());
		}
		return hash;
	}
	
	/**
	 * Runs the same block-read loop as getAppHash on a stream and digest owned by the caller; it
	 * neither closes the stream nor finishes the digest.
	 */
	public void _getAppHashHelper(FileInputStream fis,MessageDigest md)
	{
		try
		{
			int n = 0;
            byte[] buffer = new byte[4096];
            while (n != -1)
            {
                n = fis.read(buffer);
                if (n != -1)
                {
                    md.update(buffer,0,n);
                }
            }
		}
		catch (Exception e) 
		{
			PBN_LOG.Debug(TAG, e.getLocalizedMessage());
		}
	}
	
    /**
     * Computes the CRC32 of the installed APK; it returns 0 when the package lookup or a read
     * fails.
     */
    public long getAppCRC()
    {
    	PackageManager pm = mActivity.getPackageManager();
		String packageName = mActivity.getPackageName();
    	long crc = 0;
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			String filePath = packageInfo.applicationInfo.sourceDir;
			FileInputStream   fis = new FileInputStream(filePath);
			CRC32 crc32 = new CRC32();
			CheckedInputStream  cis = new CheckedInputStream(fis, crc32);
			byte[] buffer = new byte[4096];
			// The loop body is empty because CheckedInputStream updates crc32 with each block as
			// it is read.
			while (cis.read(buffer) >= 0) 
			{
			}
			crc = crc32.getValue();
			cis.close();
	        fis.close();
		} 
		catch (Exception e) 
		{
			PBN_LOG.Debug(TAG, e.getLocalizedMessage());
		}
        return crc;
    }
    
    /**
     * Drains a caller's CheckedInputStream so that its checksum covers the whole stream; the
     * caller reads the value and closes the stream.
     */
    public void _getAppCRCHelper(CheckedInputStream cis)
    {
    	try
		{
			byte[] buffer = new byte[4096];
			while (cis.read(buffer) >= 0) {
			}
		}
		catch (Exception e) 
		{
			PBN_LOG.Debug(TAG, e.getLocalizedMessage());
		}
    }
    public String getAppInstaller()
    {
		PackageManager pm = mActivity.getPackageManager();
		String packageName = mActivity.getPackageName();
		String installer = "";
		try
		{
			// PackageManager gives null when the installer is not recorded, so the result can be
			// null rather than empty.
			installer = pm.getInstallerPackageName(packageName);
		} 
		catch (Exception e) 
		{
			PBN_LOG.Debug(TAG, e.getLocalizedMessage());
		}
		return installer;
    }

	public void ScheduleLocalNotification(String title, String body, String repeatInterval, String id, String group, String subtitle, String play_sound, String vibrate, boolean sound_loop, int accent_color, String sound_id, String big_icon_resource, String small_icon_resource, int shows_after) 
	{
		try
		{
			// repeatInterval and id must be decimal integers, or the parse throws and nothing is
			// scheduled; play_sound and vibrate are true only for the text true, ignoring case.
			PBNLocalNotificationService.sendNotification(title, body, Integer.parseInt(repeatInterval), Integer.parseInt(id), group, subtitle, Boolean.parseBoolean(play_sound), Boolean.parseBoolean(vibrate), sound_loop, accent_color, sound_id, big_icon_resource, small_icon_resource, shows_after);
			Log.d("PBNAndroidNative", "LocalNotificationsController scheduleNotification with id: " + id);
			
		} catch (Exception e) 
		{
			PBN_LOG.Debug(TAG, e.getLocalizedMessage());
		}
		
		
	}

	/**
	 * Drops every cached entry whose ID_KEY equals the id, then cancels the alarm for that id.
	 */
	public void cancelLocalNotification(int notificationId) {

		try {
			Context context = mActivity.getApplicationContext();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String notiCache = pref.getString("notifications_cache", "");
			JSONArray notificationsArray = null;
			// A missing cache starts as an empty array; a cache that fails to parse leaves the
			// array null, so the cache is not rewritten but the alarm is still cancelled.
			if (!notiCache.isEmpty()) {
				try {
					notificationsArray = new JSONArray(notiCache);
				}
				catch (JSONException jsonException)
				{
					Log.w("PBNAndroidNative", jsonException.getMessage());
				}
			}else{
				notificationsArray = new JSONArray();
			}

			if (notificationsArray != null) {
				// Walks from the end, so removing entry i does not shift the entries not yet
				// visited.
				for (int i = notificationsArray.length() - 1; i >= 0; i--) {
					try {
						JSONObject notification = notificationsArray.getJSONObject(i);
						if (notification.getInt("ID_KEY") == notificationId) {
							Log.d("PBNAndroidNative", "Remove Local Notification: " + notification.toString());
							notificationsArray = LocalNotificationReceiver.remove(i, notificationsArray);
						}
					} catch (JSONException jsonException) {
						Log.w("PBNAndroidNative", jsonException.getMessage());
					}
				}
				SharedPreferences.Editor editor = pref.edit();

				editor.putString("notifications_cache", notificationsArray.toString());
				editor.apply();
			}
			Intent i = new Intent(mActivity.getApplicationContext(), PBNLocalNotificationReceiver.class);
			AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
			// The PendingIntent must use the same receiver class and request code as the one that
			// was scheduled, so this one matches the pending alarm and cancels it.
			am.cancel(PendingIntent.getBroadcast(mActivity.getApplicationContext(), notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT));
			Log.d("PBNAndroidNative", "LocalNotificationsController cancelNotification with id:" + notificationId);
		} catch (Exception e) {
			PBN_LOG.Debug(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * Deletes only the stored notifications_cache list, using apply, which writes in the
	 * background.
	 */
	public void clearAllLocalNotications() {

		try {
			Context context = mActivity.getApplicationContext();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();

			editor.remove("notifications_cache");
			editor.apply();
			Log.d("PBNAndroidNative", "clearAllLocalNotification");

		} catch (Exception e) {
			PBN_LOG.Debug(TAG, e.getLocalizedMessage());
		}
	}
}
