/*
 * Tests the game's log collection. logToInternet appends timestamped lines to a file in the app's
 * files directory under one device header, and uploadLog sends that file to an address and deletes
 * it when the upload succeeds. Each test starts a local HTTP server on a free port that records
 * every request body and answers with the status held in status, so a test can force a failure.
 * The writes and uploads run off the test thread, so tests poll the file with ten-second deadlines
 * instead of checking it at once.
 */
package com.talnovan.silkroadonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.talveza.android_sdk_log.LogFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;
    private HttpServer server;
    /**
     * The server's handler thread adds bodies while the test thread reads them, so a copy-on-write
     * list is used.
     */
    private final List<byte[]> uploads = new CopyOnWriteArrayList<>();
    /**
     * volatile so a test's switch to 500 is seen by the handler thread.
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The whole request body is read and recorded before any response is sent.
        server.createContext("/log", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            uploads.add(body.toByteArray());
            byte[] answer = "saved".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        controller = Game.start();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // The server stops with no wait, then the game and its SDK state are torn down.
        Game.stop(controller);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
    }

    private File logFile() {
        return new File(activity.getFilesDir(), LogFileManager.logFileName);
    }

    /**
     * The file may not exist yet, so each pass checks for it before reading; the whole content is
     * returned once the text appears.
     */
    private String awaitLog(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (logFile().exists()) {
                String content = new String(Files.readAllBytes(logFile().toPath()), StandardCharsets.UTF_8);
                if (content.contains(text)) {
                    return content;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("log never held " + text);
    }

    /**
     * The file disappearing is the sign that an upload succeeded.
     */
    private void awaitGone() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (logFile().exists() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(logFile().exists());
    }

    @Test
    public void logLinesGoToTheFileBehindOneHeader() throws Exception {
        activity.logToInternet("Battle", "won 3 rounds");
        activity.logToInternet("Shop", "opened");
        String content = awaitLog("Shop opened");

        // (?s) lets .* cross line breaks; a line is a date and time, the tag, the message and a
        // CRLF.
        assertTrue(content.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Battle won 3 rounds\r\n.*"));
        // Splitting on the version header with limit -1 and subtracting one counts how often it
        // occurs, trailing occurrences included: two logged lines must still give one header.
        assertEquals(1, content.split("VerName:8.0.18440 VerCode:18440", -1).length - 1);
        assertTrue(content.startsWith("手机厂商:"));
    }

    @Test
    public void uploadSendsHeaderAndLogThenDeletesTheFile() throws Exception {
        activity.logToInternet("Battle", "won");
        String content = awaitLog("Battle won");

        activity.uploadLog(url(), "uid-42");
        awaitGone();

        assertEquals(1, uploads.size());
        byte[] body = uploads.get(0);
        // The body starts with a fixed 100-byte header, a JSON object padded with '#', followed by
        // the log file: a 60-byte JSON object gets 40 '#'.
        String header = new String(body, 0, 100, StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(header.substring(0, header.indexOf('#')));
        assertEquals("uid-42", json.getString("uid"));
        assertEquals(LogFileManager.logFileName, json.getString("logFileName"));
        // matches needs the whole header to be the JSON object followed only by '#' characters.
        assertTrue(header.matches("\\{.*\\}#+"));
        assertEquals(content, new String(body, 100, body.length - 100, StandardCharsets.UTF_8));
    }

    @Test
    public void failedUploadKeepsTheFile() throws Exception {
        // With 500 the server still records the body, but the upload counts as failed.
        status = 500;
        activity.logToInternet("Battle", "lost");
        awaitLog("Battle lost");

        activity.uploadLog(url(), "uid-1");
        // A line logged after the failed upload is found in the file, and the server saw exactly
        // one request.
        activity.logToInternet("After", "upload");
        awaitLog("After upload");
        assertEquals(1, uploads.size());
        // The failure is logged together with the HTTP status.
        assertTrue(Game.logged("Unity", "UpLoad Exception:java.io.IOException: upload failed, HTTP 500"));
    }

    @Test
    public void emptyUrlFallsBackToTheConfiguredAddress() throws Exception {
        activity.logToInternet("Battle", "draw");
        awaitLog("Battle draw");
        // The fallback address comes from this system property; it is pointed at the local server
        // and restored in finally.
        String configured = System.getProperty("talveza.log.url");
        System.setProperty("talveza.log.url", url());
        try {
            activity.uploadLog("", "uid-1");
            awaitGone();
        } finally {
            System.setProperty("talveza.log.url", configured);
        }
        assertEquals(1, uploads.size());
    }

    @Test
    public void withoutANetworkNothingIsSent() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the collector sends nothing and writes a failure line into the
        // log file instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.logToInternet("Battle", "won");
        activity.uploadLog(url(), "uid-1");
        String content = awaitLog("LogCollector isNetworkConnected fail");
        assertNotNull(content);
        assertTrue(uploads.isEmpty());
    }
}
