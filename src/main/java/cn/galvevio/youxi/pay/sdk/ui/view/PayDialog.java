/*
 * Shows a web page in a full-screen translucent dialog and closes itself when the page signals it
 * is done. onCreate builds a progress spinner and an inset container, and setUpWebView loads the
 * URL into a WebView that stays hidden until a page finishes. The WebViewClient subclass watches
 * navigation: a callback URL closes the dialog, an error URL carrying code 38 is turned into JSON
 * for the ResponseListener before closing, and load errors also close it. Every exit goes through
 * onBack, which tears down the spinner and the WebView before dismissing.
 */
package cn.galvevio.youxi.pay.sdk.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DialogUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.WyxUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PayDialog extends Dialog {
	private static final String TAG = "Weibo-WebView";
	private String mUrl;
	/**
	 * Notified only on the error-code-38 redirect; the callback redirect, load errors and the back
	 * key all dismiss without calling it.
	 */
	private final ResponseListener mListener;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private RelativeLayout mContent;
	private RelativeLayout webViewContainer;
	static FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.FILL_PARENT);
	/**
	 * A translucent, title-less theme, so the caller's screen shows around the inset container;
	 * mContent itself is given a transparent background.
	 */
	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
	private Context mContext = null;

	public PayDialog(Context context, String url, ResponseListener listener) {
		super(context, theme);
		mContext = context;
		mUrl = url;
		mListener = listener;
	}

	public PayDialog(Context context, String url, ResponseListener listener, DialogInterface.OnDismissListener dismissListener) {
		super(context, theme);
		mContext = context;
		mUrl = url;
		mListener = listener;
		setOnDismissListener(dismissListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added, which is why this comes
		// ahead of addContentView at the end of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		// 建立菊花
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("loading...");
		// 菊花监听
		mSpinner.setOnKeyListener(new OnKeyListener() {
			// Back pressed on the spinner runs the full teardown, so the user can leave while a
			// page is still loading; returning false also lets the spinner handle the key in its
			// default way.
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					onBack();
				}
				return false;
			}
		});
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		
		mContent = new RelativeLayout(getContext());

		setUpWebView();

		// setUpWebView must already have run, because it fills mContent with the container that is
		// attached to the window here.
		addContentView(mContent, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}


	/**
	 * The single exit path: it dismisses the spinner, stops and destroys the WebView, then
	 * dismisses the dialog. Any exception during teardown is only printed, so the dismiss still
	 * happens.
	 */
	protected void onBack(){
		try {
			mSpinner.dismiss();
			if(mWebView != null){
				mWebView.stopLoading();
				mWebView.destroy();
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		PayDialog.this.dismiss();
	}

	private void setUpWebView() {
		webViewContainer = new RelativeLayout(getContext());
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setWebViewClient(new WeiboWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
	        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(message).setNeutralButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				// The message shows in a platform alert, and the JS result is cancelled at once,
				// so page script goes on without waiting for the user to press the button.
				result.cancel();
				return true;
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// The page's confirm() stays pending until DialogUtils calls back: onCompate
				// confirms the result and onCancel cancels it.
				DialogUtils.dialogBuilder(mContext, "温馨提示", message, new DialogUtils.DialogCallBack() {
					@Override
					public void onCompate() {
						result.confirm();
					}
					@Override
					public void onCancel() {
						result.cancel();
					}
				});
				// Returning true tells the WebView that this client resolves the result itself.
				return true;
			}
		});
		// Loading starts before the view is attached. The view is kept invisible until
		// onPageFinished, so the spinner covers the blank page in the meantime.
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mWebView.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mContent.setBackgroundColor(Color.TRANSPARENT);
		webViewContainer.setBackgroundResource(CommonUtils.getDrawable(getContext(), "gamehall_sdk_dialog_bg"));
		webViewContainer.addView(mWebView, webViewParams);
		webViewContainer.setGravity(Gravity.CENTER);
	    Resources resources = getContext().getResources();
		// Four dimension resources, looked up by name through CommonUtils, set the container's
		// inset within the full-screen content.
		lp.leftMargin = resources.getDimensionPixelSize(CommonUtils.getDimen(mContext, "gamehall_sdk_dialog_left_margin"));
		lp.rightMargin = resources.getDimensionPixelSize(CommonUtils.getDimen(mContext, "gamehall_sdk_dialog_right_margin"));
		lp.topMargin = resources.getDimensionPixelSize(CommonUtils.getDimen(mContext, "gamehall_sdk_dialog_top_margin"));
		lp.bottomMargin = resources.getDimensionPixelSize(CommonUtils.getDimen(mContext, "gamehall_sdk_dialog_bottom_margin"));
		mContent.addView(webViewContainer, lp);
		Log.d(TAG, "mUrl: "+mUrl);
	}

	@SuppressWarnings("deprecation")
	private class WeiboWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "Redirect URL: " + url);
			
            // The marker is matched as a substring anywhere in the URL. Returning true keeps the
            // WebView from trying to load the custom scheme itself.
            if (url.contains("wyxandroidsdk://callback")) {
            	onBack();
            	return true;
            }else if(url.contains("method=error") && url.contains("code=38")){
				try {
					Bundle params = WyxUtil.decodeUrl(url);
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("error_code", params.containsKey("code") ? params.getString("code") : 0);
					jsonObj.put("error", params.containsKey("msg") ? params.getString("msg") : "");
					mListener.onComplete(jsonObj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e) {
                    e.printStackTrace();
                }
            	// Runs even when building or delivering the JSON threw, so this redirect always
            	// closes the dialog; in that case the listener is simply not told.
            	onBack();
				return true;
			}
            // Any other URL falls through to the base class, which returns false so the WebView
            // loads it itself.
            return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error closes the whole dialog without notifying mListener.
			onBack();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted URL: " + url);
			super.onPageStarted(view, url, favicon);

			// Shown at the start of every page, including redirects, and hidden again in
			// onPageFinished.
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished URL: " + url);
			super.onPageFinished(view, url);
			if (mSpinner.isShowing()) {
				mSpinner.dismiss();
			}
			// The first finished page reveals the WebView; later loads leave it visible.
			mWebView.setVisibility(View.VISIBLE);
		}
		
		@Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) { 
			// Certificate errors always cancel the load rather than proceeding.
			handler.cancel() ;
        }
	}
}
