/*
 * Tests PBN_System's message interface. CallExecute takes a "|"-separated call name followed by
 * its arguments. The reply reaches the listener from setUp as a success flag plus a message that
 * starts with the call name and ends every value with "|". Robolectric shadows supply the device
 * side: StatFs figures, granted permissions, rationale flags, active networks, package signatures
 * and the installer. Some checks call PBN_System's getters directly. The last test covers
 * PBN_SharedPreferences' named groups.
 */
package com.solvonex.pbn.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;

import com.cyvadex.monstercryeternal.UnityExample;
import com.solvonex.pbn.base.PBN_LOG;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PBN_SystemTest {

    Activity activity;
    PBN_System system;
    Boolean success;
    String reply;

    @Before
    public void setUp() {
        // Only the latest reply is kept, and the asserts read it right after each call, since
        // these replies arrive before CallExecute returns.
        activity = UnityExample.start((IsSuccess, message) -> {
            success = IsSuccess;
            reply = message;
        });
        system = PBN_System.getInstance();
    }

    PBN_PermissionActivity startPermissionActivity(String message) {
        system.CallExecute(message);
        // Robolectric records started activities without running them, so the test takes the
        // intent and builds PBN_PermissionActivity itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // setup runs onCreate through onResume, so the permission check, the request or the
        // dialog, and any immediate reply all happen here.
        return Robolectric.buildActivity(PBN_PermissionActivity.class, started).setup().get();
    }

    @Test
    public void clipboardKeepsTheTextThatWasSet() {
        // Everything after the first "|" is set as the clipboard text, and getClipboard reads it
        // back.
        system.CallExecute("setclipboard|Hello, clipboard");

        assertEquals("Hello, clipboard", system.getClipboard());
    }

    @Test
    public void deviceMemorySizeIsComputedFromTheBlocks() {
        // The figures are total, free and available blocks; the reply uses total and available
        // only.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 60, 50);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10, 3, 2);

        system.CallExecute("getDeviceMemorySize");

        assertTrue(success);
        // The order is internal available, internal total, external available, external total,
        // each multiplied by the 4096-byte block size, so internal available is 50 × 4096 =
        // 204800.
        assertEquals("getDeviceMemorySize|" + 50 * 4096 + "|" + 100 * 4096 + "|" + 2 * 4096 + "|" + 10 * 4096 + "|", reply);
    }

    @Test
    public void checkPermissionsRepliesOneWhenGrantedAndZeroWhenDenied() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The fields after the name are req_only, the rationale message (empty here) and then one
        // or more permissions.
        PBN_PermissionActivity granted = startPermissionActivity("checkPermissions|true||" + Manifest.permission.CAMERA);
        assertTrue(success);
        assertEquals("checkPermissions|1|", reply);
        // Everything was already granted, so the activity replied from onCreate and is finishing.
        assertTrue(granted.isFinishing());

        // Camera is still granted but audio is not, so both are requested, and one denial makes
        // the reply 0.
        PBN_PermissionActivity asking = startPermissionActivity("checkPermissions|true||" + Manifest.permission.CAMERA + "|" + Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(success);
        assertEquals("checkPermissions|0|", reply);
    }

    @Test
    public void rationaleIsShownBeforeTheRequestUnlessOnlyRequesting() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        PBN_PermissionActivity requestOnly = startPermissionActivity("checkPermissions|true|Why|" + Manifest.permission.CAMERA);
        // req_only true skips the dialog even though a rationale is flagged.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Manifest.permission.CAMERA, shadowOf(requestOnly).getLastRequestedPermission().requestedPermissions[0]);

        PBN_PermissionActivity explained = startPermissionActivity("checkPermissions|false|The camera takes your photo|" + Manifest.permission.CAMERA);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The camera takes your photo", shadowOf(dialog).getMessage().toString());
        // Until OK is pressed, no request has been made.
        assertNull(shadowOf(explained).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click reaches its listener through a posted message, which runs here.
        UnityExample.runFor(0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(explained).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void nativeLogIsReadWithTheCountAndFilterGiven() {
        PBN_LOG.Warning("Test", "warned");
        PBN_LOG.Debug("Test", "debugged");

        // The filter is a logcat tag:priority spec, so W keeps the warning and drops the debug
        // line.
        system.CallExecute("getNativeLog|0|PBN_LOG:W");
        assertTrue(success);
        assertTrue(reply, reply.contains("W/PBN_LOG: Test:warned\n"));
        assertFalse(reply, reply.contains("debugged"));

        system.CallExecute("getNativeLog|1|PBN_LOG:D");
        // With a count of 1 only the newest matching line returns, and that is the debug line
        // PBN_System logs for this very call.
        assertEquals("getNativeLog|D/PBN_LOG: PBN_System:getNativeLog\n|", reply);
    }

    @Test
    public void unknownOrShortMessagesReplyFalse() {
        system.CallExecute("nothing|1");
        assertFalse(success);
        // An unknown call name replies false with "Not implement!" as its value.
        assertEquals("nothing|Not implement!|", reply);

        system.CallExecute("getNativeLog");
        assertFalse(success);
        // Missing arguments reply false with the exception's class name first.
        assertTrue(reply, reply.startsWith("getNativeLog|java.lang.ArrayIndexOutOfBoundsException"));
    }

    @Test
    public void responseFollowsEachValueWithTheSeparator() {
        system.ResponseExecute(true, "T", "a", null, 3);
        // Each value is written as text followed by "|", with null as an empty field: T|a||3|.
        assertEquals("T|a||3|", reply);

        system.ResponseExecute(true, "T");
        // With no values, the reply is the name alone, with no separator.
        assertEquals("T", reply);
    }

    @Test
    public void networkStateCodes() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, system.checkNetwork());

        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        // The tens digit is the type (1 Wi-Fi, 2 mobile) and the units digit the state (0
        // disconnected, 1 connecting, 2 connected), so Wi-Fi connected is 12. Other types, and no
        // network at all, give 0.
        assertEquals(12, system.checkNetwork());

        assertEquals(11, PBN_System._checkNetworkState(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING)));
        assertEquals(20, PBN_System._checkNetworkState(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED)));
        assertEquals(22, PBN_System._checkNetworkState(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED)));
        assertEquals(0, PBN_System._checkNetworkState(network(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED)));
    }

    static NetworkInfo network(int type, NetworkInfo.State state) {
        // newInstance needs a detailed state as well, so one is picked to match the plain state.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
                : state == NetworkInfo.State.CONNECTING ? NetworkInfo.DetailedState.CONNECTING : NetworkInfo.DetailedState.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
    }

    @Test
    public void connectivityBroadcastSendsTheStateToUnity() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTING));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The message to Unity appears on standard output here. Output is captured, and the
        // finally block restores it even if the broadcast throws.
        System.setOut(new PrintStream(printed, true));
        try {
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            UnityExample.runFor(0);
        } finally {
            System.setOut(out);
        }
        // A broadcast reply uses "[|$|]" as its separator: flag 1, the name, then code 21 (mobile,
        // connecting).
        assertTrue(printed.toString(), printed.toString().contains("PBN_System _NativeReceiveMessage 1[|$|]checkNetwork[|$|]21[|$|]"));
    }

    @Test
    public void softNavigationFollowsThePlatformSetting() {
        int id = activity.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        assertEquals(activity.getResources().getBoolean(id), system.hasSoftNavigation());
    }

    @Test
    public void appFileHashesSignatureAndInstaller() throws Exception {
        byte[] apk = Files.readAllBytes(Paths.get(activity.getApplicationInfo().sourceDir));
        // BigInteger.toString(16) drops leading zeros, so getAppHash is expected to give the MD5
        // in that same form.
        assertEquals(new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)).toString(16), system.getAppHash());
        CRC32 crc = new CRC32();
        crc.update(apk);
        assertEquals(crc.getValue(), system.getAppCRC());

        String packageName = activity.getPackageName();
        Signature signature = new Signature("3082abcd");
        // Setting the signature on the internal PackageInfo makes package lookups return it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(packageName).signatures = new Signature[] {signature};
        // Expects the SHA-1 of the signature bytes, Base64 encoded with DEFAULT, which adds a
        // trailing newline.
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(signature.toByteArray()), Base64.DEFAULT), system.getAppSign());

        activity.getPackageManager().setInstallerPackageName(packageName, "com.android.vending");
        assertEquals("com.android.vending", system.getAppInstaller());
    }

    @Test
    public void preferencesKeepEachGroupApart() {
        // savePreference returns true once the value is stored.
        assertTrue(PBN_SharedPreferences.savePreference("a", "k1", "v1"));
        PBN_SharedPreferences.savePreference("a", "k2", "v2");
        PBN_SharedPreferences.savePreference("b", "k1", "other");

        assertEquals("v1", PBN_SharedPreferences.getPreference("a", "k1"));
        assertNull(PBN_SharedPreferences.getPreference("a", "missing"));
        assertEquals(Map.of("k1", "v1", "k2", "v2"), PBN_SharedPreferences.getPreferenceAll("a"));

        PBN_SharedPreferences.removePreference("a", "k1");
        assertEquals(1, PBN_SharedPreferences.getPreferencesCount("a"));

        PBN_SharedPreferences.clearPreference("a");
        assertEquals(0, PBN_SharedPreferences.getPreferencesCount("a"));
        // Clearing group a leaves group b's value with the same key untouched.
        assertEquals("other", PBN_SharedPreferences.getPreference("b", "k1"));
    }
}
