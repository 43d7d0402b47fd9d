/*
 * Shows a list of events plus one upcoming-event entry, drawn first from a local cache and then
 * refreshed from the server. onCreateView finds the list and three status panels, and
 * onActivityCreated builds the two request bundles, fills the adapter from cache and starts
 * download. The download callback checks and caches the raw response, then posts a code to
 * mHandler. The handler reads both caches again and picks the list, the no-data panel or the
 * no-network panel. hasCache, set from the first cache read, decides whether a failed refresh may
 * replace a list already on screen.
 */
package cn.galvevio.youxi.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.cache.CacheUtils;
import cn.galvevio.youxi.pay.sdk.exception.WyxParseException;
import cn.galvevio.youxi.util.ActivityUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ErrorUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFragment extends Fragment {
    private static final String TAG = "ActivityFragment";
    private ActivityAdapter mAdapter = null;
    private ListView mListView = null;
    private ViewGroup mLoadingView = null;
    private ViewGroup mNodataView = null;
    private ViewGroup mNoNetView = null;
    /**
     * Rows read back from the cache; isNoData treats null and an empty list the same way.
     */
    private ArrayList<HashMap<String, String>> mActivityList = null;
    /**
     * The single upcoming-event entry read from the cache with mForecastBundle; it is null when
     * none is cached.
     */
    private HashMap<String, String> mForecastActivity = null;
    /**
     * True when cached rows existed at creation; from then on the handler keeps a shown list
     * rather than swapping in the no-data or no-network panel.
     */
    private boolean hasCache = false;
    private Bundle mListBundle = null;
    private Bundle mForecastBundle = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListBundle = new Bundle();

        // This bundle is passed with the same URL to the cache reads, the download and saveCache,
        // so all of them use identical parameters.
        mListBundle.putString("cmd", "eventlist");
        mListBundle.putString("all", "1");
        mListBundle.putString("bid", String.valueOf(AppConfig.BID));

        mForecastBundle = new Bundle();
        mForecastBundle.putString("cmd", "eventcomming");

        mActivityList = ActivityUtils.getCache(getActivity(), "http://i.game.weibo.cn/appsvc/appsvc.php", mListBundle);
        // mForecastActivity is only read on the next statement, so on a first run this check
        // depends on the list cache alone.
        if (!isNoData()) {
            hasCache = true;
        }
        mForecastActivity = ActivityUtils.getCacheForecast(getActivity(), "http://i.game.weibo.cn/appsvc/appsvc.php",
                mForecastBundle);

        // Cached data is shown at once; download then refreshes it and the handler rebuilds the
        // adapter.
        mAdapter = new ActivityAdapter(getActivity(), mActivityList, mForecastActivity);
        mListView.setAdapter(mAdapter);
        download();
    }

    private void download() {
        // With cached data the list stays visible during the refresh; only an empty screen gets
        // the loading panel.
        setLoadingView();
        ActivityUtils.downloadActivitys(getActivity(), "http://i.game.weibo.cn/appsvc/appsvc.php", mListBundle,
                new ResponseListener() {

                    @Override
                    public void onComplete(String response) {
                        // 如果Fragment没有被attach到Activity上，isAdded()将会返回false.
                        if (isAdded()) {
                            try {
                                // dealResponse only stores the response, and the handler reads it
                                // back from the cache, so what is displayed always comes from the
                                // cache.
                                dealResponse("http://i.game.weibo.cn/appsvc/appsvc.php", mListBundle, response);
                                mHandler.sendEmptyMessage(1);
                            } catch (WyxParseException e) {
                                e.printStackTrace();
                                String code = ErrorUtils.getErrorCode(e);
                                // Codes -1001 and -1002 become message -1, which the handler
                                // answers with the no-network panel and a toast; any other code
                                // becomes -2, which only rechecks the cache.
                                if (code.equals("-1002") || code.equals("-1001")) {
                                    mHandler.sendEmptyMessage(-1);
                                } else {
                                    mHandler.sendEmptyMessage(-2);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        String code = ErrorUtils.getErrorCode(e);
                        // Same code mapping as the parse failure above; handleMessage does the
                        // isAdded check for this path.
                        if (code.equals("-1002") || code.equals("-1001")) {
                            mHandler.sendEmptyMessage(-1);
                        } else {
                            mHandler.sendEmptyMessage(-2);
                        }

                    }
                });
    }

    private void dealResponse(String url, Bundle params, String result) throws WyxParseException {
        // An empty body fails the same way as an unparsable one, so the listener takes its error
        // branch.
        if (TextUtils.isEmpty(result)) {
            throw new WyxParseException("parse json, input is null");
        }
        JSONObject json = JSONUtils.parse2JSONObject(result);
        JSONArray jsonArr = JSONUtils.parse2JSONArray(result);
        // The body is accepted if it parses as either a JSON object or a JSON array; the raw
        // string, not the parsed form, is what gets cached.
        if (json == null && jsonArr == null) {
            throw new WyxParseException("parse json, output is null");
        }

        // Saving happens before the handler message is sent, which matters because handleMessage
        // reads this entry back to rebuild the adapter.
        CacheUtils.saveCache(getActivity(), url, params, result);
        // 设置缓存有效期
        CacheUtils.setCacheTime(getActivity(), "activitylist");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up from their names through CommonUtils.
        View view = inflater.inflate(CommonUtils.getLayout(getActivity(), "gamehall_activity_list"), container, false);
        mListView = (ListView) view.findViewById(CommonUtils.getId(getActivity(), "listiview"));
        mLoadingView = (ViewGroup) view.findViewById(CommonUtils.getId(getActivity(), "loadingview"));
        mNodataView = (ViewGroup) view.findViewById(CommonUtils.getId(getActivity(), "nodataview"));
        mNoNetView = (ViewGroup) view.findViewById(CommonUtils.getId(getActivity(), "nonetview"));
        return view;
    }

    private boolean isNoData() {
        // Counts as empty only when there are no list rows and no forecast; a forecast alone is
        // enough to show the list.
        return (mActivityList == null || mActivityList.size() == 0) && mForecastActivity == null;
    }

    private void setLoadingView() {
        if (isNoData()) {
            mLoadingView.setVisibility(View.VISIBLE);
            mNodataView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mNoNetView.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.GONE);
            mNodataView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mNoNetView.setVisibility(View.GONE);
        }
    }

    private void setNodataView() {
        // Like setLoadingView, this falls back to showing the list whenever there is data, so
        // calling it after data arrives never hides the list.
        if (isNoData()) {
            mNodataView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mNoNetView.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.GONE);
            mNodataView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mNoNetView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new adapter from the current fields each time rather than updating the old one;
     * callers only reach here with data, so setLoadingView shows the list.
     */
    private void setAdapter() {
        setLoadingView();
        mAdapter = new ActivityAdapter(getActivity(), mActivityList, mForecastActivity);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Built with the no-argument Handler constructor, so handleMessage and its view updates run on
     * the looper of the thread that created the fragment.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips all work once the fragment is detached, since getActivity would then return
            // null.
            if (isAdded()) {
                int what = msg.what;
                // Both caches are read again for every message, success or failure, so a failed
                // refresh still shows whatever is cached.
                mActivityList = ActivityUtils.getCache(getActivity(), "http://i.game.weibo.cn/appsvc/appsvc.php",
                        mListBundle);
                mForecastActivity = ActivityUtils.getCacheForecast(getActivity(),
                        "http://i.game.weibo.cn/appsvc/appsvc.php", mForecastBundle);

                // With an earlier cache, an empty result leaves the screen as it is; without one,
                // it switches to the no-data panel.
                if (hasCache) {
                    if (!isNoData()) {
                        setAdapter();
                    }
                } else {
                    if (!isNoData()) {
                        setAdapter();
                    } else {
                        setNodataView();
                    }
                }

                // For message -1 with no earlier cache, the no-network panel replaces the no-data
                // panel, and its icon and text both retry download; the toast is shown in either
                // case.
                if (what == -1) {

                    if (!hasCache) {
                        mNodataView.setVisibility(View.GONE);
                        mNoNetView.setVisibility(View.VISIBLE);

                        ImageView gamehall_netpage_warning = (ImageView) mNoNetView.findViewById(CommonUtils.getId(
                                getActivity(), "gamehall_netpage_warning"));
                        TextView gamehall_netpage_text = (TextView) mNoNetView.findViewById(CommonUtils.getId(
                                getActivity(), "gamehall_netpage_text"));

                        gamehall_netpage_warning.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                download();
                            }
                        });

                        gamehall_netpage_text.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                download();
                            }
                        });

                    }

                    Toast.makeText(
                            getActivity(),
                            CommonUtils.getString(getActivity(), "gamehall_network_null"),
                            Toast.LENGTH_SHORT).show();
                }
            }

        }

    };
}
