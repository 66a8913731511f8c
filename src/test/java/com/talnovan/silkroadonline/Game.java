/*
 * Test helpers that start the game activity the way the program does, drive its account page and
 * reset everything a run leaves behind. start grants every permission in the manifest, builds the
 * activity and drains the main looper. The page is played by waiting in awaitScript for the script
 * the WebView last evaluated and replying through the MELRODOR_NATIVE bridge in answer. stop
 * destroys the activity, then uses reflection to stop SDK threads and null static singletons so
 * the next test begins fresh. unityMessages and logged read ShadowLog to see what reached the
 * game.
 */
package com.talnovan.silkroadonline;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melrodor.sdk.ICC_SDKCallbacks;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: starts the game as the program does and plays the account page, whose answers come
 * through MELRODOR_NATIVE.callback(id, json).
 */
public final class Game {

    /**
     * Private constructor: the class holds only static helpers.
     */
    private Game() {
    }

    /**
     * The GET_PERMISSIONS flag is needed; without it the package manager leaves
     * requestedPermissions unfilled.
     */
    public static String[] manifestPermissions() throws Exception {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions;
    }

    /** UnityPlayerActivity started with every permission granted, its posted work run. */
    public static ActivityController<UnityPlayerActivity> start() throws Exception {
        // Permissions are granted before setup so the activity's check passes and it starts the
        // SDK at once instead of asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(manifestPermissions());
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Runs the work the activity posted to the main looper during create, start and resume.
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the activity and clears the singletons a run leaves behind. */
    public static void stop(ActivityController<UnityPlayerActivity> controller) throws Exception {
        // Skips the lifecycle calls when no game was started or when the activity is already
        // destroyed.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The logging library's thread manager owns a HandlerThread; quitSafely ends its looper
        // once the messages already due have run, before the loop below nulls the singleton.
        Field threadManager = Class.forName("com.talveza.android_sdk_log.ThreadManager").getDeclaredField("sInstance");
        threadManager.setAccessible(true);
        if (threadManager.get(null) != null) {
            ((android.os.HandlerThread) field(threadManager.get(null), "mHandlerThread")).quitSafely();
        }
        // Each pair is a class name and one of its static fields; all are set to null so the next
        // getInstance builds a new object.
        for (String[] field : new String[][]{
                {"com.melrodor.sdk.ICC_SDK", "_instance"},
                {"com.melrodor.sdk.ICC_SDK_T", "_instance"},
                {"com.melrodor.sdk.ICC_Billing", "_instance"},
                {"com.melrodor.sdk.ICC_BillingConsumeService", "instance"},
                {"com.melrodor.sdk.ICC_GoogleLogin", "_instance"},
                {"com.melrodor.sdk.ICC_FaceBookLogin", "_instance"},
                {"com.melrodor.sdk.ICC_VKLogin", "_instance"},
                {"com.melrodor.sdk.ICC_GoogleReview", "_instance"},
                {"com.melrodor.sdk.util.UdpThread", "_instance"},
                {"com.talveza.android_sdk_log.LogCollector", "mContext"},
                {"com.talveza.android_sdk_log.ThreadManager", "sInstance"},
                {"com.talveza.android_sdk_log.LogFileManager", "sInstance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            Object value = f.get(null);
            // A singleton that is itself a thread is told to stop working and woken with
            // notifyAll, which must hold its monitor, so a thread waiting on that monitor can
            // leave its loop.
            if (value instanceof Thread) {
                Class.forName("com.melrodor.sdk.util.BaseThread").getMethod("setIsWorking", boolean.class).invoke(value, false);
                synchronized (value) {
                    value.notifyAll();
                }
            }
            // Cleared only after any thread has been signalled, so the running object is never
            // lost while still blocked.
            f.set(null, null);
        }
        // The SDK's own threads (config retries, consume passes) would otherwise wake up in the
        // next test and talk to its SDK.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                // A thread with any frame in the SDK package, other than the one running this
                // teardown, is interrupted and joined for up to one second; break stops it being
                // handled twice.
                if (frame.getClassName().startsWith("com.melrodor.sdk.") && thread != Thread.currentThread()) {
                    thread.interrupt();
                    thread.join(1000);
                    break;
                }
            }
        }
        // The flag is static and survives a test, so it is reset to let the next start set up the
        // log collector again.
        Field isInit = Class.forName("com.talveza.android_sdk_log.LogCollector").getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.set(null, false);
    }

    /**
     * getDeclaredField sees only one class's own fields, so the search climbs superclasses until
     * it finds the name; when none declares it, NoSuchFieldException is thrown.
     */
    public static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The account page's WebView, laid over the activity's content. */
    public static WebView webView(Activity activity) {
        // The search starts at the decor view, so a WebView added above the content view is found
        // as well.
        WebView found = find(activity.getWindow().getDecorView());
        assertNotNull("no WebView", found);
        return found;
    }

    /**
     * Depth-first search in child order; the first WebView found wins and null means none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The shadow keeps only the most recent script, so earlier ones are lost; null when none has
     * run.
     */
    public static String lastScript(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    public static String awaitScript(Activity activity, String part) throws InterruptedException {
        return awaitScript(activity, part, null);
    }

    /** Runs the main looper until the last evaluated script, other than the previous one, contains the text (background threads post theirs). */
    public static String awaitScript(Activity activity, String part, String previous) throws InterruptedException {
        // Ten-second deadline, polling every 10 ms; each pass idles the looper so scripts that
        // background threads posted get to run.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            String script = lastScript(activity);
            // previous lets a caller wait for a new script with the same text, since the one just
            // answered would otherwise match again at once.
            if (script != null && script.contains(part) && !script.equals(previous)) {
                return script;
            }
            Thread.sleep(10);
        }
        // fail throws, so the null return after it is never reached.
        fail("no script with " + part + ", last: " + lastScript(activity));
        return null;
    }

    /** Answers the callback named last in the script, as the page does. */
    public static void answer(Activity activity, String script, String json) {
        // Takes the digits in the last quoted argument before a closing ");" at the end of the
        // script, trailing whitespace allowed: a script ending in ("17"); gives id "17".
        Matcher m = Pattern.compile("\"(\\d+)\"\\);\\s*$").matcher(script);
        if (!m.find()) {
            fail("no callback id in " + script);
        }
        // The bridge is the object registered on the WebView under that name; calling it here
        // stands in for the page's own JavaScript call.
        ICC_SDKCallbacks bridge = (ICC_SDKCallbacks) shadowOf(webView(activity)).getJavascriptInterface("MELRODOR_NATIVE");
        bridge.callback(m.group(1), json);
        // Runs the main-thread work the callback posted, so the caller can check its effects
        // straight away.
        idle();
    }

    /** Answers the config request every start makes, so its retry thread ends. */
    public static void answerConfig(Activity activity, String config) throws Exception {
        String script = awaitScript(activity, "getGooglePlayConfig");
        // The config is quoted as a JSON string inside sdk_message with sdk_result 0: a config of
        // {"a":1} goes in as the text "{\"a\":1}".
        answer(activity, script, "{\"sdk_result\":0,\"sdk_message\":" + org.json.JSONObject.quote(config) + "}");
    }

    /** The messages the game received, as "object method message". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only lines with this tag and prefix count; dropping the prefix leaves "object method
            // message".
            if ("Unity".equals(item.tag) && item.msg.startsWith("UnitySendMessage ")) {
                messages.add(item.msg.substring("UnitySendMessage ".length()));
            }
        }
        return messages;
    }

    /**
     * True when any line has exactly this tag and contains the text anywhere in its message.
     */
    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (tag.equals(item.tag) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
