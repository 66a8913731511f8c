/*
 * Robolectric tests of the SDK's helper classes: device facts read from package info and secure
 * settings, screen-density buckets, telephony reads without the phone-state permission, manifest
 * meta-data lookups, stored preferences and the UDP report builder. Only deviceFacts starts the
 * whole game through Game.start; the other tests build a plain Activity. tearDown hands the shared
 * controller to Game.stop after every test, which resets SDK singletons and threads even when no
 * game was started.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.melrodor.sdk.deviceInfo.ICC_Device;
import com.melrodor.sdk.deviceInfo.ICC_Manifest;
import com.melrodor.sdk.deviceInfo.ICC_Telephony;
import com.melrodor.sdk.util.PreferencesUtil;
import com.melrodor.sdk.util.UdpThread;
import com.talnovan.silkroadonline.Game;
import com.talnovan.silkroadonline.UnityPlayerActivity;

import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * Set only by tests that start the game; it stays null otherwise, and Game.stop accepts null.
     */
    private ActivityController<UnityPlayerActivity> controller;

    @After
    public void tearDown() throws Exception {
        // Runs after every test; with a null controller Game.stop skips the destroy but still
        // clears static SDK state, so no test sees another's singletons.
        Game.stop(controller);
    }

    @Test
    public void deviceFacts() throws Exception {
        controller = Game.start();
        Activity activity = controller.get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The shadow's mutable PackageInfo is the object the package manager hands out, so
        // signatures set on it are what ICC_Device later reads.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // The bytes include (byte) 0xfe, which is -2, so the hex and Base64 checks also cover a
        // negative byte.
        byte[] certificate = {1, 2, (byte) 0xfe};
        info.signatures = new Signature[]{new Signature(certificate)};

        ICC_Device device = new ICC_Device(activity);
        assertEquals("a1b2c3", device.getAndroidID());
        assertEquals("Game", device.getAppName());
        assertEquals("8.0.18440", device.getPackageVersion());
        assertEquals(18440, device.getPackageVersionCode());
        StringBuilder md5 = new StringBuilder();
        // The expected MD5 is computed here from the same certificate bytes, independently of the
        // SDK.
        for (byte b : MessageDigest.getInstance("MD5").digest(certificate)) {
            // On a byte, "%02x" gives "fe" for -2 rather than a sign-extended value, and pads 1 to
            // "01", so the result is 32 lowercase hex digits.
            md5.append(String.format("%02x", b));
        }
        assertEquals(md5.toString(), device.getPackageSignatureHash());
        // "SHA" selects SHA-1; java.util.Base64 adds no line break, so the expectation appends
        // "\n" to match the device value, which ends in one.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(certificate)) + "\n", device.getSecretkeyHash());
    }

    @Test
    public void screenTypeBuckets() {
        // Each pair holds a density qualifier and the expected bucket; tvdpi has no bucket of its
        // own and must land in hdpi.
        String[][] cases = {{"ldpi", "ldpi"}, {"mdpi", "mdpi"}, {"tvdpi", "hdpi"}, {"xhdpi", "xhdpi"}, {"xxhdpi", "xxhdpi"}, {"xxxhdpi", "xxxhdpi"}};
        for (String[] c : cases) {
            // The qualifier has to be set before the activity is built, because the new activity's
            // resources take their density from it.
            RuntimeEnvironment.setQualifiers(c[0]);
            Activity activity = Robolectric.buildActivity(Activity.class).create().get();
            // c[0] is the assertion message, so a failure names the density that went wrong.
            assertEquals(c[0], c[1], new ICC_Device(activity).getScreenType());
        }
    }

    @Test
    public void telephonyWithoutPhoneStateGivesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The permission is denied before ICC_Telephony is built; every getter must then return ""
        // rather than throw or return null.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ICC_Telephony telephony = new ICC_Telephony(activity);
        assertEquals("", telephony.getIMEI());
        assertEquals("", telephony.getIMEI(0));
        assertEquals("", telephony.getSimOperator());
        assertEquals("", telephony.getSimSerialNumber());
    }

    @Test
    public void manifestMetaDataReadsStringsAndNonZeroIntegers() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Edits to this bundle go straight into the ApplicationInfo that ICC_Manifest reads back
        // through the package manager.
        ApplicationInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        app.metaData.putString("channel", "google");
        app.metaData.putInt("zero", 0);

        // This key comes from the app's manifest and reads back as the text "7".
        assertEquals("7", ICC_Manifest.getStringMetaData(activity, "SRSDKPlatformType"));
        assertEquals("google", ICC_Manifest.getStringMetaData(activity, "channel"));
        // An integer 0 reads back as "", the same result as a missing key, so callers cannot tell
        // the two apart.
        assertEquals("", ICC_Manifest.getStringMetaData(activity, "zero"));
        assertEquals("", ICC_Manifest.getStringMetaData(activity, "missing"));
    }

    @Test
    public void preferences() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // commit() writes synchronously, so the values are stored before any PreferencesUtil read
        // below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("GUEST_TAG_FLAG", "guest-1").putString("accountid", "acc").putString("password", "pw")
                .putString("AUTO_LOGIN_STATUS", "1").commit();

        assertEquals("guest-1", PreferencesUtil.getEnjoyGuest(activity));
        assertTrue(PreferencesUtil.removeEnjoyGuest(activity));
        assertEquals("", PreferencesUtil.getEnjoyGuest(activity));

        // The user comes back as JSON built from the stored accountid and password, under the keys
        // acc_name and acc_pass.
        JSONObject user = new JSONObject(PreferencesUtil.getEnjoyUser(activity));
        assertEquals("acc", user.getString("acc_name"));
        assertEquals("pw", user.getString("acc_pass"));
        assertTrue(PreferencesUtil.removeEnjoyUser(activity));
        // After removal both keys are still present with empty values, and the exact string pins
        // their order.
        assertEquals("{\"acc_name\":\"\",\"acc_pass\":\"\"}", PreferencesUtil.getEnjoyUser(activity));

        assertEquals("1", PreferencesUtil.getEnjoyLoginStatus(activity));
        assertTrue(PreferencesUtil.removeEnjoyLoginStatus(activity));
        assertEquals("", PreferencesUtil.getEnjoyLoginStatus(activity));

        assertTrue(PreferencesUtil.setGoogleParam(activity, "{\"client_id\":\"c\"}"));
        assertEquals("{\"client_id\":\"c\"}", PreferencesUtil.getGoogleParam(activity));

        // A second write must leave the first UUID in place, so it stays stable once stored.
        PreferencesUtil.writeUUIDToSP(activity);
        String uuid = PreferencesUtil.readUUIDFromSP(activity);
        assertNotEquals("", uuid);
        PreferencesUtil.writeUUIDToSP(activity);
        assertEquals(uuid, PreferencesUtil.readUUIDFromSP(activity));
    }

    @Test
    public void udpReportRules() throws Exception {
        UdpThread udp = UdpThread.getInstance();
        // With act 0 the report carries the device fields brand, mod and ver and no act; act 3
        // also leaves act out.
        JSONObject device = new JSONObject(udp.generateJsonData(0, 0));
        assertTrue(device.has("brand") && device.has("mod") && device.has("ver"));
        assertFalse(device.has("act"));
        assertFalse(new JSONObject(udp.generateJsonData(3, 1)).has("act"));

        // Act 0x02 gives the reverse shape: act and info are present, a negative info such as -5
        // is kept as given, and the device fields are left out.
        JSONObject login = new JSONObject(udp.generateJsonData(0x02, -5));
        assertEquals(2, login.getInt("act"));
        assertEquals(-5, login.getInt("info"));
        assertFalse(login.has("brand"));

        // Pairs whose key is sign or sign_type are dropped and the rest keep their order:
        // "a=1&sign=2&c=3&sign_type=RSA" leaves "a=1" and "c=3", joined with "&".
        assertEquals("a=1&c=3", UdpThread.strSubstring("a=1&sign=2&c=3&sign_type=RSA", "&", "sign", "sign_type"));
        // The id is found only inside a JSON value; the same text given bare, not as JSON, yields
        // "".
        assertEquals("77", UdpThread.getAcctGameUserId("{\"m\":\"x&acct_game_user_id=77\"}"));
        assertEquals("", UdpThread.getAcctGameUserId("acct_game_user_id=77"));
        // Stops the singleton thread; Game.stop in tearDown also nulls its instance field.
        udp.destroy();
    }
}
