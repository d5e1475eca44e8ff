/* Stand-in for the LINE SDK's LineApiResponse. */
package com.linecorp.linesdk;

public class LineApiResponse<T> {
    private final LineApiResponseCode responseCode;
    private final T responseData;

    public LineApiResponse(LineApiResponseCode responseCode, T responseData) {
        this.responseCode = responseCode;
        this.responseData = responseData;
    }

    public LineApiResponseCode getResponseCode() { return responseCode; }

    public T getResponseData() { return responseData; }
}
