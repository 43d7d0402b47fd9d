/*
 * Runs HTTP GET and form POST requests off the calling thread: each call starts a new thread that
 * opens a connection through HttpClientUtils, reads the reply as text and reports it to the
 * ResponseListener. The listener runs on that worker thread, so code that touches views must post
 * back to the main thread itself. Each call reports once, either onComplete with the body or
 * onFail with the cause wrapped in WyxIOException.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.os.Bundle;

import cn.galvevio.youxi.pay.sdk.exception.WyxIOException;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * 异步请求：每个请求在新的工作线程中执行，回调也在该线程中
 */
public class WyxAsyncRunner {

    private Context mContext;

    public WyxAsyncRunner(Context context) {
        mContext = context;
    }

    /**
     * GET请求，参数拼在地址后
     */
    public void request(final String url, final Bundle params, final ResponseListener listener) {
        new Thread() {
            public void run() {
                String response;
                try {
                    HttpURLConnection connection = HttpClientUtils.openConnection(HttpClientUtils.appendParams(url, params));
                    connection.setRequestMethod("GET");
                    response = HttpClientUtils.readString(connection);
                } catch (Exception e) {
                    // String.valueOf turns a missing message into the text "null" rather than
                    // passing null on.
                    listener.onFail(new WyxIOException(String.valueOf(e.getMessage()), e));
                    return;
                }
                // onComplete runs outside the try, so an exception thrown by the listener itself
                // is not turned into an onFail call.
                listener.onComplete(response);
            }
        }.start();
    }

    /**
     * 以表单方式POST参数(UTF-8)
     */
    public void post(final String url, final ArrayList<NameValuePair> params, final ResponseListener listener) {
        new Thread() {
            public void run() {
                String response;
                try {
                    StringBuilder sb = new StringBuilder();
                    for (NameValuePair pair : params) {
                        if (sb.length() > 0) {
                            sb.append('&');
                        }
                        // Pairs keep their list order and null values go out empty: [(a,"x
                        // y"),(b,null)] becomes "a=x+y&b=".
                        String value = pair.getValue() == null ? "" : pair.getValue();
                        sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(value, "UTF-8"));
                    }
                    HttpURLConnection connection = HttpClientUtils.openConnection(url);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    HttpClientUtils.writeBody(connection, sb.toString().getBytes("UTF-8"));
                    response = HttpClientUtils.readString(connection);
                } catch (Exception e) {
                    listener.onFail(new WyxIOException(String.valueOf(e.getMessage()), e));
                    return;
                }
                listener.onComplete(response);
            }
        }.start();
    }
}
