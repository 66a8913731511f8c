package com.melrodor.sdk.util;

/**
 * A worker thread whose loop runs while it is working.
 */
public class BaseThread extends Thread {

    private volatile boolean isWorking;

    public BaseThread(boolean working) {
        isWorking = working;
    }

    public boolean getIsWorking() {
        return isWorking;
    }

    public void setIsWorking(boolean working) {
        isWorking = working;
    }
}
