/*
 * Base for fragments that show a web page in a WebView, with a loading indicator, a ten-second
 * load watchdog and a retry panel for network failures. onAttach keeps the activity and
 * preferences, and onCreateView inflates the layout, wires the retry panel and sets up the WebView
 * through setWebView. The chrome client tracks progress and starts the watchdog. The web view
 * client loads every navigation itself so it can add the device-parameter header for the SDK host.
 * Both clients show the retry panel on failure. Subclasses supply setCurrPage and setTargetUrl and
 * select the page through mPageIndex, an index into the shared URLS array.
 */
package cn.galvevio.youxi.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseWebViewFragment extends Fragment {
    /**
     * Milliseconds a load may run without reaching progress 100 before the watchdog shows the
     * retry panel.
     */
    private static final int WEBVIEWTIMEOUT = 10000;
    /**
     * Static and shared by all instances, with one slot per page index; the retry listener reloads
     * URLS[mPageIndex], so mPageIndex must stay below six.
     */
    public static String[] URLS = { "", "", "", "", "", "" };
    public WebView mWebView;
    /**
     * Null when no watchdog is running; onProgressChanged creates one only when it is null, and
     * cancelTimer resets it so the next progress event starts a fresh ten-second window.
     */
    volatile CountDownTimer countDownTimer;
    protected Activity mActivity;
    protected SharedPreferences mPreferences;
    private View mLoading;
    private ViewGroup mNoNetworkView = null;

    protected int mPageIndex = 0;
    /**
     * Latest progress, from 0 to 100, which the watchdog's onFinish reads to decide whether the
     * load is still unfinished.
     */
    private int mLoadingProgress = 0;
    /**
     * Set once the first load reaches 100; after that the loading indicator is no longer toggled,
     * so later navigations keep the page visible while they load.
     */
    protected boolean mIsComplete = false;

    public static void clearURLS() {
        // Swaps in a new array of empty strings, so code holding the old array still sees its old
        // values.
        URLS = new String[] { "", "", "", "", "", "" };
    }

    protected abstract void setCurrPage(int index);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // Opened on attach, so the preferences are available to subclasses before any view exists.
        mPreferences = mActivity.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(CommonUtils.getLayout(mActivity, "gamehall_popup_item_webview"), null);
        mWebView = (WebView) view.findViewById(CommonUtils.getId(mActivity, "gamehall_popup_webview"));
        mLoading = view.findViewById(CommonUtils.getId(mActivity, "gamehall_net_loading"));
        mNoNetworkView = (ViewGroup) view.findViewById(CommonUtils.getId(mActivity, "gamehall_network_error_view"));

        ImageView gamehall_netpage_warning = (ImageView) mNoNetworkView.findViewById(CommonUtils.getId(mActivity,
                "gamehall_netpage_warning"));
        TextView gamehall_netpage_text = (TextView) mNoNetworkView.findViewById(CommonUtils.getId(mActivity,
                "gamehall_netpage_text"));

        gamehall_netpage_text.setOnClickListener(mListener);
        gamehall_netpage_warning.setOnClickListener(mListener);

        // The retry panel starts hidden; the chrome client, the page callbacks and the watchdog
        // decide later whether to show it.
        mNoNetworkView.setVisibility(View.GONE);
        setWebView();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling before the views are released stops a pending onFinish from touching views of
        // a destroyed layout.
        cancelTimer();
        super.onDestroyView();
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retry reloads the current page slot only when the network is reported available;
            // otherwise the panel stays and a toast is shown.
            if (NetWorkHelper.isNetAvailable(mActivity)) {
                mNoNetworkView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                HashMap<String, String> additionalHttpHeaders = new HashMap<String, String>();
                if (isSdkHost(URLS[mPageIndex])) {
                    additionalHttpHeaders.put("sinasdkparams", getParam(mActivity));
                }
                mWebView.loadUrl(URLS[mPageIndex], additionalHttpHeaders);
            } else {
                Toast.makeText(mActivity, CommonUtils.getString(mActivity, "gamehall_network_null"),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Synchronized, so the null check, the cancel and the reset to null happen as one step.
     */
    private synchronized void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void checkNetWork() {
        if (!NetWorkHelper.isNetAvailable(mActivity)) {
            mNoNetworkView.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        } else {
            mNoNetworkView.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(true);
        webSettings.setDomStorageEnabled(true);
        // Cached content is used whenever present, even if expired, and the network is used only
        // when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // createInstance must come before getInstance, which fails if no instance was created.
        CookieSyncManager.createInstance(mActivity);
        CookieSyncManager.getInstance().startSync();
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Requesting focus lets inputs on the page take keyboard focus; returning false
                // still lets the WebView handle the touch.
                mWebView.requestFocus();
                return false;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, int newProgress) {
                // 网络不佳，手动添加超时，提高用户体验
                if (!NetWorkHelper.isNetAvailable(mActivity)) {
                    mNoNetworkView.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                } else {
                    // 进度0~100
                    mLoadingProgress = newProgress;
                    // Only one watchdog runs at a time, and later callbacks only update
                    // mLoadingProgress; if progress is stuck at 60 when the ten seconds end,
                    // onFinish shows the retry panel.
                    if (countDownTimer == null) {

                        countDownTimer = new CountDownTimer(WEBVIEWTIMEOUT, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // 当进度未满100
                                if (mLoadingProgress < 100) {
                                    mNoNetworkView.setVisibility(View.VISIBLE);
                                    mWebView.setVisibility(View.GONE);
                                    // 停止现有网页加载
                                    mWebView.stopLoading();
                                    cancelTimer();
                                }
                            }
                        };
                        countDownTimer.start();
                    }

                    // On the first load, progress 30 shows the loading view; progress 100 shows
                    // the page, cancels the watchdog and sets mIsComplete; later loads that reach
                    // 100 only cancel the watchdog.
                    if (!mIsComplete) {
                        if (newProgress == 100) {
                            mLoading.setVisibility(View.GONE);
                            mWebView.setVisibility(View.VISIBLE);
                            cancelTimer();
                            mIsComplete = true;
                        } else {
                            mLoading.setVisibility(View.VISIBLE);
                            mWebView.setVisibility(View.GONE);
                        }
                    } else if (newProgress == 100) {
                        cancelTimer();
                    }
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded here so the parameters header can be attached for the
                // SDK host; returning true keeps the WebView from loading the URL a second time
                // without it.
                HashMap<String, String> additionalHttpHeaders = new HashMap<String, String>();
                if (isSdkHost(url)) {
                    additionalHttpHeaders.put("sinasdkparams", getParam(mActivity));
                }
                view.loadUrl(url, additionalHttpHeaders);
                // checkNetWork switches to the retry panel if the network is now unavailable;
                // cancelling the watchdog next lets the new page's first progress event start a
                // fresh ten-second window.
                checkNetWork();
                // 清除watchdog
                cancelTimer();
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Gives subclasses the URL of each page as it starts loading.
                setTargetUrl(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error hides the page behind the retry panel; the watchdog keeps
                // running, and its onFinish repeats the same switch if progress is still below
                // 100.
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.i("information", "errorCode:" + errorCode + "failUrl:" + failingUrl);
                // 加载出错时显示无网络页面
                mNoNetworkView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                // 停止现有网页加载
                mWebView.stopLoading();
            }
        });
    }

    /** The parameters header carries the device's identifiers, so it goes only to the SDK's own host. */
    protected static boolean isSdkHost(String url) {
        // Hosts are compared case-insensitively; a URL with no host gives null, which never
        // matches.
        return Uri.parse(AppConfig.SERVER_HOST1).getHost().equalsIgnoreCase(Uri.parse(url).getHost());
    }

    protected String getParam(Context context) {

        // The LinkedHashMap keeps insertion order, so values come out as imei, manufacturer,
        // model, version, channel, package, appKey, ip; only the values are sent, so the receiver
        // depends on that order.
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("imei", PhoneUtils.getIMEI(context));
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("model", Build.MODEL);
        map.put("version", Build.VERSION.RELEASE);
        map.put("channel", ChannelUtils.getChannelID(context));
        map.put("package", context.getPackageName());
        String appKey = Wyx.getInstance(context).getAppKey();
        map.put("appKey", appKey);
        map.put("ip", PhoneUtils.getIPAddress());
        StringBuffer sb = new StringBuffer();
        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String value = entry.getValue();
            // Each value is followed by '|', so eight values give eight separators, and the loop's
            // last '|' is passed to trimTail; a null value is appended as the text null.
            sb.append(value).append("|");
        }

        StringUtils.trimTail(sb, '|');
        return sb.toString();
    }

    /**
     * Called from onPageStarted with each URL the WebView begins to load.
     */
    protected abstract void setTargetUrl(String url);

}
