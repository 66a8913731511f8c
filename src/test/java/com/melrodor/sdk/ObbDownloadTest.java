/*
 * Robolectric tests of the activity's expansion-file download flow, judged by the JSON the game
 * receives in a "MainGame obbDownloadCallback" message. Each test boots the activity with start or
 * its own setup, calls obbDownload, and awaitObbAnswer polls the Unity messages while idling the
 * main looper. Download tests first let the check stop at the missing public key. They then place
 * an APKExpansionPolicy listing the files into the SDK singleton's private aep field by reflection
 * and call allow, so the download fetches byte ranges from the local server that serve starts.
 * tearDown stops that server and the activity after every test.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.licensing.APKExpansionPolicy;
import com.melrodor.sdk.util.ICC_ObbFileUtil;
import com.melrodor.sdk.util.download.tool.DownloadDialog;
import com.sun.net.httpserver.HttpServer;
import com.talnovan.silkroadonline.Game;
import com.talnovan.silkroadonline.R;
import com.talnovan.silkroadonline.UnityPlayerActivity;
import com.talnovan.silkroadonline.UnzipDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The licence server's stand-in always refuses. The download tests begin behind the check: they
 * set the expansion files an allowed check would have listed and answer allow() as it would.
 */
@RunWith(RobolectricTestRunner.class)
public class ObbDownloadTest {

    /**
     * serve matches paths by endsWith on MAIN; every other path, PATCH included, gets the patch
     * bytes.
     */
    private static final String MAIN = "main.18440.com.talnovan.silkroadonline.obb";
    private static final String PATCH = "patch.18440.com.talnovan.silkroadonline.obb";

    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;
    private HttpServer server;
    /**
     * The server thread appends and the test thread reads, so a concurrent list is used; each
     * entry reads "path start-end".
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        // The server is null in tests that never call serve.
        if (server != null) {
            server.stop(0);
        }
        Game.stop(controller);
    }

    /**
     * Keeps the controller in a field so tearDown can stop it; the config string is answered
     * before the test calls into the activity.
     */
    private void start(String config) throws Exception {
        controller = Game.start();
        activity = controller.get();
        Game.answerConfig(activity, config);
    }

    /** The game's obbDownloadCallback answer, waited for while background threads work. */
    private JSONObject awaitObbAnswer() throws Exception {
        // Ten-second deadline: each round runs pending main-looper work, scans every message so
        // far and returns the first callback's JSON, sleeping 10 ms so background download threads
        // can progress between rounds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Game.idle();
            for (String message : Game.unityMessages()) {
                if (message.startsWith("MainGame obbDownloadCallback ")) {
                    return new JSONObject(message.substring("MainGame obbDownloadCallback ".length()));
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no obbDownloadCallback");
    }

    @Test
    public void theLicenceServerRefusesAndTheGameIsTold() throws Exception {
        // A freshly generated, valid RSA key gets past key parsing, so the flow reaches the
        // licence check itself and reports its refusal.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        String publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        start(new JSONObject().put("public_key", publicKey).toString());

        activity.obbDownload();
        // Advances the main looper's clock by 1.5 s so posts delayed within that time run before
        // polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        JSONObject answer = awaitObbAnswer();
        assertEquals(-3108, answer.getInt("sdk_result"));
        assertEquals("Cannot access obb resources, please check 561", answer.getString("sdk_message"));
    }

    @Test
    public void missingOrBadPublicKey() throws Exception {
        // "not a key" cannot be parsed as a key, so the flow stops early with a message starting
        // "PublicKey get error".
        start("{\"public_key\":\"not a key\"}");
        activity.obbDownload();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        JSONObject answer = awaitObbAnswer();
        assertEquals(-3108, answer.getInt("sdk_result"));
        assertTrue(answer.getString("sdk_message").startsWith("PublicKey get error"));
    }

    @Test
    public void callBeforeThePlatformIsAnsweredOnceItStarts() throws Exception {
        // Every manifest permission except write storage is granted, and the activity is built
        // directly rather than through start, so no config is answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Game.manifestPermissions());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        activity.obbDownload();
        // Nothing is sent yet: the call waits on the permission answer.
        assertTrue(Game.unityMessages().isEmpty());

        // A result of -1 is a denial, which turns the waiting call into a -3108 answer naming the
        // permission.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        JSONObject answer = awaitObbAnswer();
        assertEquals(-3108, answer.getInt("sdk_result"));
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE not allow", answer.getString("sdk_message"));
    }

    /** Runs the check to its stop at the missing key, then answers allow() with these files listed, as an allowed check would. */
    private void allow(Object... files) throws Exception {
        // The "{}" config has no public_key, so this first run must end at the key error;
        // asserting it confirms that only the injected policy decides what follows.
        activity.obbDownload();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(awaitObbAnswer().getString("sdk_message").startsWith("PublicKey get error"));
        ShadowLog.clear();
        APKExpansionPolicy policy = new APKExpansionPolicy(activity, null);
        // files alternates a name and its bytes; each pair adds an entry with its URL, name and
        // byte length as the size, and an odd count throws on the missing bytes.
        for (int i = 0; i < files.length; i += 2) {
            policy.addExpansionEntry(url((String) files[i]), (String) files[i], ((byte[]) files[i + 1]).length);
        }
        // The field is declared on ICC_SDKPermissions and set on the ICC_SDK_T singleton, so that
        // singleton is an ICC_SDKPermissions; a reset of the policy after this point would undo
        // the listing.
        Field aep = ICC_SDKPermissions.class.getDeclaredField("aep");
        aep.setAccessible(true);
        aep.set(ICC_SDK_T.getInstance(), policy);
        ICC_SDK_T.getInstance().allow(0x0100);
        // Runs the main-looper work that allow queued.
        Game.idle();
    }

    private String url(String file) {
        return "http://127.0.0.1:" + (server == null ? 1 : server.getAddress().getPort()) + "/" + file;
    }

    /** Serves the files by byte range, as the download asks for them. */
    private void serve(final byte[] main, final byte[] patch) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] file = path.endsWith(MAIN) ? main : patch;
            // A header of "bytes=20000-29999" splits into "20000" and "29999"; a request without a
            // Range header, or with an open end, would throw here.
            String[] range = exchange.getRequestHeaders().getFirst("Range").substring("bytes=".length()).split("-");
            requests.add(path + " " + range[0] + "-" + range[1]);
            // The range end is inclusive, hence the +1: 20000-29999 returns 10000 bytes.
            byte[] part = Arrays.copyOfRange(file, Integer.parseInt(range[0]), Integer.parseInt(range[1]) + 1);
            // Status 206 with the exact part length as the body size.
            exchange.sendResponseHeaders(206, part.length);
            OutputStream out = exchange.getResponseBody();
            out.write(part);
            out.close();
        });
        server.start();
    }

    private static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        // A fixed seed gives the same bytes on every run, and different seeds give the files
        // different content.
        new java.util.Random(seed).nextBytes(data);
        return data;
    }

    /**
     * Makes type the active, connected network that the download flow reads.
     */
    private void setNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void filesAlreadyPresentEndTheFlow() throws Exception {
        start("{}");
        // Both files are written at their save paths with the byte lengths that allow lists, so
        // the flow finds them present and downloads nothing.
        byte[] main = bytes(10, 1);
        // The patch was uploaded for an earlier version code; the server still lists it by that name.
        String olderPatch = "patch.18000.com.talnovan.silkroadonline.obb";
        byte[] patch = bytes(7, 6);
        File present = new File(ICC_ObbFileUtil.generateSaveFileName(activity, MAIN));
        // Only the main file's folder is created; the patch write relies on both names resolving
        // into that same folder.
        present.getParentFile().mkdirs();
        Files.write(present.toPath(), main);
        Files.write(new File(ICC_ObbFileUtil.generateSaveFileName(activity, olderPatch)).toPath(), patch);

        allow(MAIN, main, olderPatch, patch);
        JSONObject answer = awaitObbAnswer();
        assertEquals(-3108, answer.getInt("sdk_result"));
        assertEquals("Obb resources already exist", answer.getString("sdk_message"));
    }

    @Test
    public void eachFileIsDownloadedOnWifiIntoTheObbFolder() throws Exception {
        // Main spans several requested ranges and patch is small; the test expects six requests in
        // all, one of them main's 20000-29999.
        byte[] main = bytes(30000, 2);
        byte[] patch = bytes(1000, 3);
        serve(main, patch);
        start("{}");
        // Wi-Fi is set because offWifiTheDialogClosesWithoutDownloading shows a mobile network
        // stops the download.
        setNetwork(ConnectivityManager.TYPE_WIFI);

        allow(MAIN, main, PATCH, patch);
        DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.http_file_level));

        JSONObject answer = awaitObbAnswer();
        assertEquals(0, answer.getInt("sdk_result"));
        assertEquals("obb download success", answer.getString("sdk_message"));
        assertArrayEquals(main, Files.readAllBytes(new File(ICC_ObbFileUtil.generateSaveFileName(activity, MAIN)).toPath()));
        assertArrayEquals(patch, Files.readAllBytes(new File(ICC_ObbFileUtil.generateSaveFileName(activity, PATCH)).toPath()));
        assertEquals(6, requests.size());
        assertTrue(requests.contains("/" + MAIN + " 20000-29999"));
        // After the last file the dialog shows the patch's byte count, full progress and the
        // "patch" label, so the patch was the last file shown, and the dialog has closed.
        assertEquals("1000 / 1000", ((TextView) dialog.findViewById(R.id.http_status_text)).getText().toString());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.download_progress)).getProgress());
        assertEquals("patch", ((TextView) dialog.findViewById(R.id.http_file_level)).getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offWifiTheDialogClosesWithoutDownloading() throws Exception {
        // The server runs so that any download request would be recorded in requests.
        serve(bytes(10, 4), bytes(10, 5));
        start("{}");
        setNetwork(ConnectivityManager.TYPE_MOBILE);

        // On a mobile network the dialog is already closed once allow returns.
        allow(MAIN, bytes(10, 4));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The pause and idle give background work time to start; no request and no Unity message
        // show the download never ran and the game was not told.
        Thread.sleep(200);
        Game.idle();
        assertTrue(requests.isEmpty());
        assertTrue(Game.unityMessages().isEmpty());
    }

    @Test
    public void unzipDialogShowsMessageAndProgress() throws Exception {
        start("{}");
        // UnzipDialog uses the same status text and progress bar ids as the download dialog.
        UnzipDialog dialog = new UnzipDialog(activity);
        dialog.show();
        dialog.setMessage("Unzipping 3/10");
        dialog.setProgress(30);
        assertTrue(dialog.isShowing());
        assertEquals("Unzipping 3/10", ((TextView) dialog.findViewById(R.id.http_status_text)).getText().toString());
        assertEquals(30, ((ProgressBar) dialog.findViewById(R.id.download_progress)).getProgress());
    }
}
