/*
 * Stand-in for com.facebook.HttpMethod of the Facebook Android SDK 3.x, written for this project
 * (the SDK is not served here). The stand-in Request answers GET only.
 */
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
