/*
 * Wraps the OkHttp response of a HEAD request and reads its headers once, in the constructor, into
 * the size, the server's Content-MD5 and two flags. A null response keeps the defaults (valid, not
 * kidnapped, total 0), and code(), headers() and isSuccessful() then return 0, null and false.
 */
package com.download.okhttp;

import android.text.TextUtils;

import okhttp3.Headers;
import okhttp3.Response;

public class HeadResponse {
    //头是否合法
    private boolean mHeadValid = true;
    //是否被劫持
    private boolean mKidnaps = false;
    private long mTotal = 0;
    private String mContextMd5;
    private String mApiMd5;
    private Response mResponse;

    public HeadResponse(Response response, String apiMd5) {
        mResponse = response;
        mApiMd5 = apiMd5;
        parseHeaders();
    }

    private void parseHeaders() {
        final Response response = mResponse;
        if (response == null) {
            return;
        }
        final Headers headers = response.headers();
        mContextMd5 = headers.get("Content-MD5");
        String contentLength = headers.get("Content-Length");
        // A missing Content-Length marks the head invalid with mTotal 0; a non-numeric one throws
        // NumberFormatException from the constructor.
        if (TextUtils.isEmpty(contentLength)) {
            mHeadValid = false;
        } else {
            mTotal = Long.parseLong(contentLength);
        }

        //接口的 MD5 不为空,并且与头中的 MD5 不一致
        final String apiMd5 = mApiMd5;
        // A missing Content-MD5 also differs from a non-empty API MD5, so it sets the flag too;
        // the comparison is case-sensitive.
        if (!TextUtils.isEmpty(apiMd5) && !apiMd5.equals(mContextMd5)) {
            mKidnaps = true;
        }
    }

    public int code() {
        return mResponse != null ? mResponse.code() : 0;
    }

    public String getContextMd5() {
        return mContextMd5;
    }

    public Response getResponse() {
        return mResponse;
    }

    public long getTotal() {
        return mTotal;
    }

    public Headers headers() {
        return mResponse != null ? mResponse.headers() : null;
    }

    public boolean isHeadValid() {
        return mHeadValid;
    }

    public boolean isKidnaps() {
        return mKidnaps;
    }

    public boolean isSuccessful() {
        return mResponse != null ? mResponse.isSuccessful() : false;
    }

    @Override
    public String toString() {
        return "HeadResponse{" +
                "mHeadValid=" + mHeadValid +
                ", mKidnaps=" + mKidnaps +
                ", mTotal=" + mTotal +
                ", mContextMd5='" + mContextMd5 + '\'' +
                ", mApiMd5='" + mApiMd5 + '\'' +
                '}';
    }
}
