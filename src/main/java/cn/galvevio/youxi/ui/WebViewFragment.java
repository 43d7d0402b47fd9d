/*
 * A web tab built from arguments set by getFragment. In onCreateView it records its index and URL
 * in the base class's URLS array and loads the page. URL and index travel in the arguments bundle,
 * so they are available when the view is created.
 */
package cn.galvevio.youxi.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * 浮标详情页中的网页标签页：加载 url，并把当前页面记录到 URLS[index]
 */
public class WebViewFragment extends BaseWebViewFragment {
    private static final String KEY_URL = "url";
    private static final String KEY_INDEX = "index";

    private String mUrl = "";

    public static WebViewFragment getFragment(String url, int index) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putInt(KEY_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        mUrl = args.getString(KEY_URL);
        // Order matters here: setTargetUrl writes URLS at mPageIndex, so the index must be set
        // first.
        setCurrPage(args.getInt(KEY_INDEX));
        setTargetUrl(mUrl);
        mIsComplete = false;

        HashMap<String, String> additionalHttpHeaders = new HashMap<String, String>();
        // The sinasdkparams header is sent only to hosts that isSdkHost accepts; other pages load
        // with an empty header map.
        if (isSdkHost(mUrl)) {
            additionalHttpHeaders.put("sinasdkparams", getParam(mActivity));
        }
        mWebView.loadUrl(mUrl, additionalHttpHeaders);
        return view;
    }

    @Override
    protected void setCurrPage(int index) {
        mPageIndex = index;
    }

    @Override
    protected void setTargetUrl(String url) {
        URLS[mPageIndex] = url;
    }
}
