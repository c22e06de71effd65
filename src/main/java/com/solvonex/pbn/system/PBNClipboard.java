/*
 * Wraps the activity's system clipboard service: one method writes plain text as the primary clip,
 * and the other reads back the text of that clip's first item.
 */
package com.solvonex.pbn.system;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class PBNClipboard {

	public void copyToClipboard(Activity activity, String text)
	{
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Replaces any clip already there. The "text" label is only clip metadata, and
		// readFromClipboard never returns it because it reads only item 0's text.
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	/**
	 * Returns "" when the clipboard holds no clip or a clip without text.
	 */
	public String readFromClipboard(Activity activity)
	{
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0)	return "";
		CharSequence text = clip.getItemAt(0).getText();
		return text == null ? "" : text.toString();
	}
}
