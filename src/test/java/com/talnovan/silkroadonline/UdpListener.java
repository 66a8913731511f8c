package com.talnovan.silkroadonline;

import static org.junit.Assert.assertNotNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The stats server on this machine (melrodor.udp.host is 127.0.0.1 in tests): keeps each report
 * and answers it, as UdpThread waits for an answer.
 */
public class UdpListener implements AutoCloseable {

    private final DatagramSocket socket;
    private final BlockingQueue<JSONObject> reports = new LinkedBlockingQueue<>();

    public UdpListener() throws Exception {
        socket = new DatagramSocket(null);
        // Address reuse must be set before binding, hence the unbound constructor, so tests can
        // rebind the fixed port one after another.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", 7890));
        Thread thread = new Thread(() -> {
            // A single 4096-byte buffer is reused for every packet; a larger datagram is cut to
            // that size.
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    reports.add(new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)));
                    socket.send(new DatagramPacket(new byte[]{'o', 'k'}, 2, packet.getSocketAddress()));
                } catch (Exception e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** The next report with this act, skipping others. */
    public JSONObject next(int act) throws InterruptedException {
        while (true) {
            // Waits up to ten seconds for each report; reports with another act, or none (read as
            // -1), are thrown away.
            JSONObject report = reports.poll(10, TimeUnit.SECONDS);
            assertNotNull("no UDP report with act " + act, report);
            if (report.optInt("act", -1) == act) {
                return report;
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
