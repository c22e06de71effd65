/*
 * Turns connectivity and Wi-Fi state broadcasts into one network state code and sends it through
 * PBN_AndroidNative.UnitySendMessageWithObject to the PBN_System target's _NativeReceiveMessage
 * with the command checkNetwork. The code comes from PBN_System._checkNetworkState, so it matches
 * what PBN_System.checkNetwork returns.
 */
package com.solvonex.pbn.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.solvonex.pbn.base.PBN_AndroidNative;
import com.solvonex.pbn.base.PBN_LOG;

public class PBN_NetworkReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		// Only these two actions are handled; any other action is ignored and nothing is sent.
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
		{
			// Stays at 0 when there is no ConnectivityManager, no active network or an exception,
			// so a state is still reported.
			int state = PBN_System.eDeviceNetwrokStatus_NotConnected;
			try 
			{
				ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
				if (connectivity != null)
				{
					NetworkInfo info = connectivity.getActiveNetworkInfo();
					if (info != null)	state = PBN_System._checkNetworkState(info);
				}
				
			}
			catch (Exception e) 
			{
				PBN_LOG.Warning("PBN_NetworkReceiver", e.toString());
				
			}
			// Runs even after a caught failure, so the listener always gets a value for each
			// handled broadcast.
			PBN_AndroidNative.UnitySendMessageWithObject("PBN_System", "_NativeReceiveMessage", "[|$|]", "1", "checkNetwork", state);
		}
	}

}
