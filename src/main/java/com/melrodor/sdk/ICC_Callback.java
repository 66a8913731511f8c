package com.melrodor.sdk;

/**
 * Receives an SDK result as JSON: {"sdk_result":int,"sdk_message":...}.
 */
public interface ICC_Callback {
    void result(String resultJSON);
}
