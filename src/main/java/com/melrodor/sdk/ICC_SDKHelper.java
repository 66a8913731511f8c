package com.melrodor.sdk;

/**
 * Value type of ICC_SDK.helpers.
 */
public class ICC_SDKHelper {
}
