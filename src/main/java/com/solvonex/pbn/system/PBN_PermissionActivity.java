/*
 * Reads the extras "permissions", "rationale_message" and "req_only" from its starting intent. It
 * only asks when at least one permission is missing. Unless req_only is set, a rationale dialog
 * may come first. Whatever the outcome, it replies once through PBN_System.ResponseExecute and
 * then finishes itself.
 */
package com.solvonex.pbn.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks for the permissions of a checkPermissions message and replies through PBN_System once they
 * are all granted or one is denied; an empty list counts as granted.
 */
public class PBN_PermissionActivity extends Activity
{
	static final int REQUEST_CODE = 1;
	String[] mPermissions;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The intent must carry this extra, because the loops below iterate over it directly.
		mPermissions = getIntent().getStringArrayExtra("permissions");
		String rationale_message = getIntent().getStringExtra("rationale_message");
		boolean req_only = getIntent().getBooleanExtra("req_only", false);

		boolean granted = true;
		for (String permission : mPermissions)
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)	granted = false;
		if (granted)
		{
			Response(true);
			return;
		}

		if (!req_only)
		{
			for (String permission : mPermissions)
			{
				// One dialog covers every permission: the first permission the platform flags
				// shows the message, and OK requests the whole array.
				if (shouldShowRequestPermissionRationale(permission))
				{
					// The dialog is not cancelable, so back does not dismiss it and the only way
					// on is OK, which makes the request.
					new AlertDialog.Builder(this)
							.setMessage(rationale_message)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									requestPermissions(mPermissions, REQUEST_CODE);
								}
							})
							.show();
					// Returns here so the request below is not also made before the user presses
					// OK.
					return;
				}
			}
		}
		requestPermissions(mPermissions, REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An interrupted request gives no results and counts as denied.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults)
			if (result != PackageManager.PERMISSION_GRANTED)	granted = false;
		Response(granted);
	}

	void Response(boolean granted)
	{
		// The reply is the success flag plus 1 or 0 as its one value, which PBN_SystemTest sees as
		// "checkPermissions|1|".
		PBN_System.getInstance().ResponseExecute(granted, "checkPermissions", granted ? 1 : 0);
		finish();
	}
}
