/* Stand-in for HMS's ApiException (Huawei's HMS account kit is a sign-in service, not rebuilt). */
package com.huawei.hms.common;

/**
 * Carries only a status code and its message.
 */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super("HMS status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }
}
