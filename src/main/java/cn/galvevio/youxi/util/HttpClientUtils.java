/*
 * Thin synchronous HTTP layer over HttpURLConnection with a 20-second connect and read timeout.
 * openConnection, appendParams, writeBody and readString are the shared steps. post, request and
 * requestMap combine them and differ in how they report results: a listener callback, a raw
 * stream, or a map of string entries. Bundle parameters are URL-encoded through WyxUtil.encodeUrl.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.os.Bundle;

import cn.galvevio.youxi.pay.sdk.exception.WyxException;
import cn.galvevio.youxi.pay.sdk.exception.WyxIOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 基于 HttpURLConnection 的同步请求，调用方须在工作线程中使用
 */
public class HttpClientUtils {

    /**
     * 20 * 1000 = 20000 milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 20 * 1000;

    /**
     * 取响应头中的ETag，没有时返回""
     */
    public static String getETag(HttpURLConnection connection) {
        String eTag = connection.getHeaderField("ETag");
        return eTag == null ? "" : eTag;
    }

    /**
     * POST二进制内容，返回内容交给listener
     */
    public static void post(Context context, String url, byte[] data, ResponseListener listener) {
        // Errors from connecting, writing or reading become a WyxIOException carrying the message;
        // String.valueOf turns a null message into "null", and onComplete is then skipped. A
        // status of 400 or more makes getInputStream throw, so it also ends in onFail. Both
        // callbacks run on the calling thread.
        String response;
        try {
            HttpURLConnection connection = openConnection(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            writeBody(connection, data);
            response = readString(connection);
        } catch (Exception e) {
            listener.onFail(new WyxIOException(String.valueOf(e.getMessage()), e));
            return;
        }
        listener.onComplete(response);
    }

    /**
     * GET请求，返回响应的输入流，由调用方关闭
     */
    public static InputStream request(Context context, String url, Bundle params) throws IOException {
        // The connection is not disconnected here, because the caller reads through the stream. A
        // status of 400 or more makes getInputStream throw an IOException to the caller.
        HttpURLConnection connection = openConnection(appendParams(url, params));
        connection.setRequestMethod("GET");
        return connection.getInputStream();
    }

    /**
     * GET请求，成功时结果中有"response"，失败时有"errorCode"和"errorMsg"
     */
    public static HashMap<String, String> requestMap(Context context, String url, Bundle params) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            HttpURLConnection connection = openConnection(appendParams(url, params));
            connection.setRequestMethod("GET");
            // Only exactly 200 counts as success. Any other code, such as 204 or 404, is reported
            // with the code as text in errorCode, for example "404".
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                result.put("response", readString(connection));
            } else {
                result.put("errorCode", String.valueOf(code));
                result.put("errorMsg", connection.getResponseMessage());
                connection.disconnect();
            }
        } catch (Exception e) {
            // Exceptions, including a failed read after a 200, put WyxException.CONNECTED_ERORR in
            // errorCode. In that case no "response" entry is set.
            result.put("errorCode", WyxException.CONNECTED_ERORR);
            result.put("errorMsg", String.valueOf(e.getMessage()));
        }
        return result;
    }

    static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /**
     * 把参数拼到地址后，地址中已有'?'时用'&'连接
     */
    static String appendParams(String url, Bundle params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        // Example: "api" with sdk_cmd=list becomes "api?sdk_cmd=list", while "api?a=1" becomes
        // "api?a=1&sdk_cmd=list".
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + WyxUtil.encodeUrl(params);
    }

    static void writeBody(HttpURLConnection connection, byte[] data) throws IOException {
        // Closing in finally ends the request body even when the write fails. data must not be
        // null.
        OutputStream out = connection.getOutputStream();
        try {
            out.write(data);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * 以UTF-8读出响应内容并断开连接
     */
    static String readString(HttpURLConnection connection) throws IOException {
        // Closing and disconnecting in finally releases the connection on both success and
        // failure, so the connection cannot be read again after this returns.
        InputStream in = connection.getInputStream();
        try {
            return new String(StreamUtils.toByte(in), "UTF-8");
        } finally {
            in.close();
            connection.disconnect();
        }
    }
}
