/*
 * Runs a single background worker that sends JSON statistics messages over UDP, one datagram per
 * queued message. Callers use getInstance and the send overloads, which build JSON from the device
 * hash, the user id stored by setToken, and either act/info, a caller's map or the device fields,
 * then queue it through addMessage. addMessage starts the thread on first use and wakes it. run
 * takes messages oldest first, resolves the host, sends each one on a new socket and waits up to
 * five seconds for a reply before closing it. destroy clears the working flag, wakes the loop and
 * drops the singleton.
 */
package com.melrodor.sdk.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpThread extends BaseThread {
    /**
     * The second host is tried only when the first name fails to resolve. The system property
     * melrodor.udp.host, when set, takes the place of the first.
     */
    private String netAddress = System.getProperty("melrodor.udp.host", "udp-stats.example"), netAddress2 = "203.0.113.10";
    /**
     * Destination port for every datagram.
     */
    private final int PORT = 7890;
    private DatagramSocket datagramSocket;
    private InetAddress address;
    private DatagramPacket sendPacket, receivePacket;
    private String devHash = "";
    private String uid = "";

    /**
     * The LinkedHashMap keeps brand, mod and ver in insertion order when they are copied into a
     * device-info message.
     */
    private HashMap<String, Object> mobileMap = new LinkedHashMap<>();

    private UdpThread(){
        super(true);

        mobileMap.put("brand", Build.BRAND);
        mobileMap.put("mod", Build.MODEL);
        mobileMap.put("ver", Build.VERSION.RELEASE);
    }

    protected static UdpThread _instance;
    /**
     * Lazily creates the single instance under the class lock; after destroy(), the next call
     * builds a new, unstarted thread.
     */
    public static synchronized UdpThread getInstance(){
        if(_instance == null) {
            ICC_Logger.info("UdpThread Initialization");
            _instance = new UdpThread();
        }
        return _instance;
    }

    public void destroy(){
        if(getInstance() != null){
            setIsWorking(false);

            synchronized (this) {
                // Wakes run() if it is waiting, so it sees the cleared flag and leaves its loop.
                notify();
            }
        }
        _instance = null;
    }

    private int type, result;

    protected static byte[] lockByte = new byte[0];
    protected ArrayList<String> messageList = new ArrayList<>();
    public void addMessage(String message){

        synchronized (lockByte) {
            messageList.add(message);
            // start() returns early once the thread is alive, so every add can call it; the first
            // message is the one that launches the worker.
            start();
        }

        synchronized (this) {
            notify();
        }
    }

    public boolean removeMessage(String message){
        synchronized (lockByte) {
            return messageList.remove(message);
        }
    }

    public ArrayList<String> getMessages(){
        synchronized (lockByte) {
            // Returns the live queue itself rather than a copy, so changes made through it alter
            // what run() sends.
            return messageList;
        }
    }

    public void setToken(String page){
        synchronized (lockByte) {
            // Stores "" when the page has no matching acct_game_user_id, which replaces any
            // earlier id.
            uid = getAcctGameUserId(page);
        }
    }

    @Override
    public synchronized void start() {

        // Repeat calls while the worker is running return early instead of starting the thread a
        // second time.
        if(isAlive()) return;

        super.start();
    }

    @Override
    public void run() {
        super.run();

        while(this.getIsWorking()) {

            // Waits only when the queue is empty. The check and wait() hold the monitor that
            // addMessage and destroy() notify under, so no notify falls between them; the size is
            // read without lockByte, which addMessage holds while start() takes this monitor. The
            // queue is checked again after each wake, as a late notify can find it already empty,
            // and the flag is rechecked so destroy() ends the loop without sending.
            try {
                synchronized (this) {
                    while (getIsWorking() && messageList.size() == 0) {
                        wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(!getIsWorking()){
                break;
            }

            try {
                // The host is resolved again for every message; if both names fail, address keeps
                // the value from the previous round, or null on the first.
                address = InetAddress.getByName(netAddress);
            } catch (UnknownHostException e) {
                ICC_Logger.error(String.format("UdpThread > send > UnknownHostException > %s > %s", e.getMessage(), netAddress));

                try {
                    address = InetAddress.getByName(netAddress2);
                } catch (UnknownHostException fallbackError) {
                    ICC_Logger.error(String.format("UdpThread > send > UnknownHostException > %s > %s", fallbackError.getMessage(), netAddress2));
                }
            }

            // Messages go out oldest first, taken under the same lock as addMessage and removeMessage.
            String message;
            synchronized (lockByte) {
                message = messageList.remove(0);
            }

            try {
                //实例化一个datagramSocket
                datagramSocket = new DatagramSocket();
                // Limits the receive below to five seconds. A timeout surfaces as an IOException
                // and is logged, and the message, already taken off the queue, is not retried.
                datagramSocket.setSoTimeout(5000);

                byte[] data = message.getBytes();
                sendPacket = new DatagramPacket(data, data.length, address, PORT);

                // 绑定发送后数据包处理对象
                datagramSocket.send(sendPacket);

                byte[] receiveData = new byte[1024];
                receivePacket = new DatagramPacket(receiveData, receiveData.length);

                // 绑定接收后数据包处理对象
                datagramSocket.receive(receivePacket);

                // Reached only after a reply arrives, so a message that timed out is never logged
                // here.
                ICC_Logger.debug(String.format("UdpThread > message: %s", message));

            } catch (SocketException e) {
                ICC_Logger.error(String.format("UdpThread > send > SocketException > %s", e.getMessage()));
            } catch (IOException e) {
                ICC_Logger.error(String.format("UdpThread > send > IOException > %s", e.getMessage()));
            } finally {
                if (datagramSocket != null) {
                    ICC_Logger.debug("UdpThread > Socket > Close");
                    // A new socket is opened and closed for each message, so nothing is held
                    // between sends.
                    datagramSocket.close();
                }
            }
        }

        // Reports how many messages were still queued when the loop stopped.
        ICC_Logger.debug(" ---- UdpThread End ---- " + getMessages().size());
    }

    public void send(int act, int info){

        String json = generateJsonData(act, info);

        // generateJsonData returns null when building the JSON fails; TextUtils.isEmpty treats
        // null as empty, so nothing is queued.
        if(TextUtils.isEmpty(json))
            return;

        addMessage(json);
    }

    public void send(){
        // Act 0 is not one of the single-bit codes, so this queues the device-info message.
        send(0, 0);
    }

    public void send(int act, Map<String, Object> map){
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("h", devHash);
            jsonObject.put("u", uid);
            jsonObject.put("act", act);

            // Map entries are added after h, u and act, so a map key with one of those names
            // replaces its value; putOpt skips entries whose value is null.
            for (Map.Entry<String, Object> item : map.entrySet()) {
                jsonObject.putOpt(item.getKey(), item.getValue());
            }

            addMessage(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String generateJsonData(int act, int info){
        String target = null;

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("h", devHash);
            jsonObject.put("u", uid);

            // Only the single-bit codes 0x02 through 0x80 carry act and info. For example, act
            // 0x04 with info 7 gives h, u, "act":4 and "info":7. Act 0, act 1, or a combined value
            // such as 0x06 instead gives h, u, brand, mod and ver, with no act field.
            if(act == 0x02 || act == 0x04 || act == 0x08 || act == 0x10 || act == 0x20 || act == 0x40 || act == 0x80){
                jsonObject.put("act", act);
                jsonObject.put("info", info);
            }else {
                for (Map.Entry<String, Object> item : mobileMap.entrySet()) {
                    jsonObject.putOpt(item.getKey(), item.getValue());
                }
            }

            target = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return target;
    }

    public static String getAcctGameUserId(String source){
        String target = "";

        try {
            // The digits must be followed by & or a double quote. "x?acct_game_user_id=123&y"
            // gives "123", but an id at the very end of the string does not match and yields "".
            Pattern pattern = Pattern.compile("acct_game_user_id=(\\d+)(&|\")");
            Matcher matcher = pattern.matcher(source);

            if (matcher.find())
                target = matcher.group(1);
        }catch(Exception e){
            ICC_Logger.info("正则验证acct_game_user_id失败" + e.getMessage());
        }

        return target;
    }

    /**
     * Splits value by the regex separator, drops pieces whose key before the first '=' is in del, and
     * joins the rest with '&'. For example, ("a=1&b=2&c=3", "&", "b") gives "a=1&c=3".
     */
    public static String strSubstring(String value, String separator, String ... del){
        List<String> dropped = new ArrayList<>(Arrays.asList(del));
        List<String> target = new ArrayList<>();

        // The separator is a regex, so characters such as "|" or "." must be escaped. The output
        // is joined with "&" whatever the separator was, and a piece with no "=" is treated as its
        // own key.
        for(String piece : value.split(separator)){
            String key = piece.split("=")[0];
            if(!dropped.contains(key)) {
                target.add(piece);
            }
        }

        return TextUtils.join("&", target);
    }
}
