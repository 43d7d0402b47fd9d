/*
 * Shows the detail rows of one event whose id comes from the launching intent. onCreate builds a
 * request bundle holding the command, event id and user id. That bundle is both the cache key and
 * the request parameters. The list is filled from cached rows at once, then download fetches fresh
 * data. The response is saved to the cache, the rows are reread from it, and a code goes to
 * mHandler (1 success, -1 network failure, -2 bad data), which picks the list, no-data or
 * no-network panel.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.cache.CacheUtils;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.exception.WyxParseException;
import cn.galvevio.youxi.util.ActivityUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ErrorUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ActDetailActivity extends FragmentActivity {
private Context mContext = null;
private ListView mListView = null;
private String mEventid;
/**
 * Status panels that share the screen with the list; setLoadingView and setNodataView leave
 * exactly one of them, or the list, visible.
 */
private ViewGroup mLoadingView = null, mNodataView = null, mNoNetView = null;
private ActDetailAdapter mAdapter = null;
private ArrayList<HashMap<String, String>> mItemsList = null;
/**
 * Set only in onCreate when cached rows existed at startup, so a later network failure keeps the
 * cached list on screen and only shows a toast.
 */
private boolean hasCache = false;
/**
 * Request parameters that also key the cache; onCreate, download and dealReaponse must pass the
 * same bundle and URL for saved data to be found again.
 */
private Bundle mBundle = null;


@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, so this order is required.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(CommonUtils.getLayout(this, "gamehall_activity_detail"));
    mContext = getApplicationContext();
    mEventid = getIntent().getStringExtra("eventid");
    mBundle=new Bundle();
    mBundle.putString("cmd", "eventdetail");
    mBundle.putString("eventid", mEventid);
    mBundle.putString("uid", Wyx.getInstance(mContext).getUserId());
    // Must run before the panel setters below, which use the views it looks up.
    initView();
    
    // Without an event id no request is made and no adapter is created; only the no-data panel is
    // shown.
    if(TextUtils.isEmpty(mEventid)){
        setNodataView();
    }else{
        mItemsList = ActivityUtils.getCacheDetail(mContext, "http://api.service.example/appsvc/appsvc.php", mBundle);
        if (null != mItemsList && mItemsList.size() > 0) {
            hasCache = true;
        }
        mAdapter = new ActDetailAdapter(this, mItemsList);
        mListView.setAdapter(mAdapter);
        // The refresh runs even when cached rows are shown, and replaces them once a response
        // arrives.
        download();
    }
}
private void download(){
    // With no rows this shows the spinner and loading panel; with cached rows the list stays
    // visible during the refresh.
    setLoadingView();
    ActivityUtils.downloadActivitDetail(mContext, "http://api.service.example/appsvc/appsvc.php", mBundle, new ResponseListener() {
        @Override
        public void onComplete(String response) {
            try {
                dealReaponse(response);
            } catch (WyxParseException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(-2);
            }
        }   
        @Override
        public void onFail(Exception e) {
            e.printStackTrace();
            String code = ErrorUtils.getErrorCode(e);
            // -1002 / -1001 are network failures, everything else is treated as a data error
            if (code.equals("-1002") || code.equals("-1001"))
                mHandler.sendEmptyMessage(-1);
            else
                mHandler.sendEmptyMessage(-2);
        }
    });
}

/**
 * An empty or unparsable response throws WyxParseException, which download turns into code -2. A
 * valid response is cached first and the rows are read back through getCacheDetail, so fresh and
 * startup data go through the same parsing.
 */
private void dealReaponse(String response) throws WyxParseException {
    if (TextUtils.isEmpty(response))
        throw new WyxParseException("parse json, input is null");
    JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
    if (jsonObj == null)
        throw new WyxParseException("parse json, output is null");

    else {
        CacheUtils.saveCache(mContext, "http://api.service.example/appsvc/appsvc.php", mBundle, response);
        CacheUtils.setCacheTime(mContext, "activitydetail");
        mItemsList = ActivityUtils.getCacheDetail(mContext, "http://api.service.example/appsvc/appsvc.php", mBundle);
        mHandler.sendEmptyMessage(1);
    }
}

/**
 * Created with the activity on the UI thread, so handleMessage runs there and may touch views
 * whichever thread delivered the download callback.
 */
private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        int what = msg.what;
        // Every code first redraws from mItemsList. Rows are shown in the list, and with no cache
        // and no rows the no-data panel appears. For example, a first visit whose parse fails (-2)
        // ends on the no-data panel.
        if (hasCache) {
            if (null != mItemsList && mItemsList.size() > 0) {
                setLoadingView();
                mAdapter.setData(mItemsList);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            if (null != mItemsList && mItemsList.size() > 0) {
                setLoadingView();
                mAdapter.setData(mItemsList);
                mAdapter.notifyDataSetChanged();
            } else {
                setNodataView();
            }

        }

        // Without cache, the no-data panel just shown is swapped for the no-network panel, and
        // tapping it retries download. With cache the list stays and only the toast appears.
        if (what == -1) {
            if (!hasCache) {
                mNodataView.setVisibility(View.GONE);
                mNoNetView.setVisibility(View.VISIBLE);
                mNoNetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        download();
                    }
                });
            }
            Toast.makeText(mContext, CommonUtils.getString(mContext, "gamehall_network_null"), Toast.LENGTH_SHORT).show();
        }

    }
};


   private ImageButton mTitleBtn;
    private TextView mTitleView;
    private ProgressBar mTitleProgressBar;
    /**
     * init view
     */
    private void initView() {

        mTitleBtn = (ImageButton) findViewById(CommonUtils.getId(ActDetailActivity.this, "title_backbtn"));
        mTitleBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mTitleView = (TextView) findViewById(CommonUtils.getId(ActDetailActivity.this, "title_text"));
        mTitleProgressBar = (ProgressBar) findViewById(CommonUtils.getId(ActDetailActivity.this, "title_progress"));

        mListView = (ListView) findViewById(CommonUtils.getId(this, "listiview"));
        mListView.setDivider(null);

        mLoadingView = (ViewGroup) findViewById(CommonUtils.getId(this, "loadingview"));
        mNodataView = (ViewGroup) findViewById(CommonUtils.getId(this, "nodataview"));
        mNoNetView = (ViewGroup) findViewById(CommonUtils.getId(this, "nonetview"));
        // The title comes from the intent's title extra, which ActivityAdapter.showDetails sets.
        mTitleView.setText(getIntent().getStringExtra("title"));
    }

/**
 * Shows the loading state only while there are no rows; once rows exist it shows the list, which
 * is why handleMessage calls it to display data.
 */
private void setLoadingView() {
    if (null == mItemsList || mItemsList.isEmpty()) {
        mTitleProgressBar.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mNodataView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mNoNetView.setVisibility(View.GONE);
    } else {
        mTitleProgressBar.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mNodataView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mNoNetView.setVisibility(View.GONE);
    }

}
/**
 * Shows the no-data panel only when there are no rows; otherwise it shows the list, so loaded data
 * is never hidden.
 */
private void setNodataView() {
    if (null == mItemsList || mItemsList.isEmpty()) {
        mNodataView.setVisibility(View.VISIBLE);
        mTitleProgressBar.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mNoNetView.setVisibility(View.GONE);
    } else {
        mLoadingView.setVisibility(View.GONE);
        mTitleProgressBar.setVisibility(View.GONE);
        mNodataView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mNoNetView.setVisibility(View.GONE);
    }
}

}
