/*
 * Shows a single URL from the Intent in a full-screen WebView with a title bar, a progress bar and
 * a no-network panel. The URL is loaded in onResume through checkNetWork, which shows either the
 * WebView or the error panel depending on connectivity, and tapping the panel retries. Links stay
 * inside this WebView: shouldOverrideUrlLoading stores the new URL and loads it through the same
 * check. A ten-second CountDownTimer, started at the first progress callback of a load, switches
 * to the error panel if progress has not reached 100; reaching 100 or following a link cancels it.
 */
package cn.galvevio.youxi.app;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.NetWorkHelper;

public class UniversalWebviewActivity extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "UniversialWebviewActivity";
    /**
     * Timeout in milliseconds, 10 * 1000 = 10 seconds.
     */
    private static final int WEBVIEWTIMEOUT = 10*1000;  //webview超时范围
    private ImageButton mTitleBtn;
    private TextView mTitleView;
    private Context mContext = null;
    private ViewGroup mNoNetworkView = null;
    private ProgressBar mProgressBar = null;
    private WebView mWebview = null;
    /**
     * Last reported progress, 0 to 100, read by the timer's onFinish.
     */
    private int mLoadingProgress = 0;
    /**
     * Starts as the Intent "url" extra and is replaced by each intercepted link; this is the URL
     * that checkNetWork and the retry tap load.
     */
    private String mUrl = null;
    /**
     * Null while no timeout is running; created at the first progress callback of a load and set
     * back to null by cancelTimer.
     */
    volatile CountDownTimer countDownTimer;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏   
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// 去掉状态栏
        mContext = getApplicationContext();
        setContentView(CommonUtils.getLayout(this, "gamehall_universal_webviewactivity_layout"));
        
        mNoNetworkView =  (ViewGroup)findViewById(CommonUtils.getId(this, "gamehall_network_error_view"));
        mNoNetworkView.setOnClickListener(this);
        mNoNetworkView.setVisibility(View.GONE);
        
        mProgressBar = (ProgressBar)findViewById(CommonUtils.getId(this, "gamehall_universal_activity_progress"));
        
        mTitleView = (TextView)findViewById(CommonUtils.getId(this, "gamehall_universal_activity_title"));
        mTitleView.setText(getIntent().getStringExtra("title"));
        mTitleBtn = (ImageButton) findViewById(CommonUtils.getId(this, "gamehall_universal_activity_backbtn"));
        mTitleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        mWebview = (WebView)findViewById(CommonUtils.getId(this, "gamehall_universal_webview"));
        setWebView();
        // Set after setWebView but still in time, because nothing loads until onResume calls
        // checkNetWork.
        mUrl = getIntent().getStringExtra("url");
    }
    
    /**
         * check network connect status, set mNoNetworkView
     **/
    protected void checkNetWork() {
        // Offline hides the progress bar as well; online leaves it to the progress callbacks.
        boolean isConnected = NetWorkHelper.isNetAvailable(mContext);
        if (!isConnected){
            mNoNetworkView.setVisibility(View.VISIBLE);
            mWebview.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        } else {
            mNoNetworkView.setVisibility(View.GONE);
            mWebview.setVisibility(View.VISIBLE);
            mWebview.loadUrl(mUrl);
        }
    }
    
    private void setWebView(){
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(true);
        webSettings.setDomStorageEnabled(true);
        mWebview.setHorizontalScrollBarEnabled(false);
        mWebview.setVerticalScrollBarEnabled(true);
        mWebview.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Gives the WebView focus on every touch; returning false lets the WebView still
                // handle the touch itself.
                mWebview.requestFocus();
                return false;
            }
        });
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                Log.i(TAG, "onProgressChanged : " + progress);
                // Each progress callback checks connectivity again and switches to the error panel
                // once the network is gone.
                if (!NetWorkHelper.isNetAvailable(mContext)) {
                    mNoNetworkView.setVisibility(View.VISIBLE);
                    mWebview.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mLoadingProgress = progress;
                    // Only one timer runs at a time, so a load gets ten seconds counted from its
                    // first progress callback, not from each update.
                    if (countDownTimer == null) {
                        countDownTimer = new CountDownTimer(WEBVIEWTIMEOUT, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }
                            @Override
                            public void onFinish() {
                                // For example, progress stuck at 80 after ten seconds shows the
                                // error panel and stops loading; cancelTimer clears the field so
                                // the next load starts a fresh timer.
                                if (mLoadingProgress < 100) {
                                    mNoNetworkView.setVisibility(View.VISIBLE);
                                    mWebview.setVisibility(View.GONE);
                                    mProgressBar.setVisibility(View.GONE);
                                    mWebview.stopLoading();
                                    cancelTimer();
                                }
                            }
                        }.start();
                    }
                    if (progress == 100) {
                        mProgressBar.setVisibility(View.GONE);
                        cancelTimer();
                    } else {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mWebview.setWebViewClient(new WebViewClient() {
            // Returning true keeps the WebView from loading the link itself; checkNetWork loads it
            // instead, so every link passes the connectivity check, and the old timeout is
            // dropped.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading url: " + url);
                mUrl = url;
                checkNetWork();
                cancelTimer();
                return true;
            }
        });
    }
    
    /**
     * Stops the timer and clears the field so the next progress callback creates a new one; does
     * nothing when no timer is running.
     */
    private synchronized void cancelTimer() {
        if (null != countDownTimer) {
            Log.d(TAG, "in shouldOverrideUrlLoading countDownTimer.cancel()");
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mWebview.requestFocus();
        // Every return to the foreground reloads mUrl through the connectivity check.
        checkNetWork();
    }
    
    @Override
    protected void onDestroy() {
        // Cancelled before teardown so onFinish cannot change views after the activity is
        // destroyed.
        cancelTimer();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Registered only on the no-network panel: a tap retries mUrl when online, and otherwise
        // shows a toast while the panel stays visible.
        boolean isConnected = NetWorkHelper.isNetAvailable(mContext);
        if (isConnected) {
            mNoNetworkView.setVisibility(View.GONE);
            mWebview.setVisibility(View.VISIBLE);
            mWebview.loadUrl(mUrl);
        } else {
            Toast.makeText(mContext, CommonUtils.getString(this, "gamehall_network_null"), Toast.LENGTH_SHORT).show();
        }
    }
}
