/*
 * Keeps one draggable floating icon with a red dot over the host window. getFloatView creates the
 * single instance and adds its hidden root to the WindowManager; showFloatView and hideFloatView
 * toggle its visibility, and releaseFloatView removes it and clears the shared dot registry. A
 * touch that stays within the touch slop opens FloatMenuActivity and hides the icon, and
 * showFloatView makes it visible again only once FloatMenuActivity.destroyed is true.
 * checkNewMessage sends two independent requests whose callbacks each set one flag, and
 * updateRedDots applies their OR to the icon's dot and to every registered view on the main
 * thread.
 */
package cn.galvevio.youxi.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.galvevio.youxi.ui.FeedBackFragmentActivity;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.WyxAsyncRunner;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 游戏窗口上的浮标：可拖动，点击打开浮标菜单；菜单打开期间保持隐藏。
 * 有未读的个人消息或客服反馈有新回复时，显示浮标及 redDotViews 中登记的小红点。
 */
public class FloatView {

	/**
	 * The fixed query selects the message list command; the page and size parameters are added per
	 * request in checkNewMessage.
	 */
	private static final String MESSAGE_LIST_URL = AppConfig.SERVER_HOST1
			+ "?sdk_ver=sinasdk1&sdk_category=message&sdk_cmd=list";

	/**
	 * 其他页面登记的小红点，key 为登记者的名字
	 */
	public static HashMap<String, View> redDotViews = new HashMap<String, View>();

	/**
	 * Null until getFloatView runs and again after releaseFloatView, which is why the static show,
	 * hide and release methods check it first.
	 */
	private static FloatView mFloatView = null;

	private Context mContext;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;
	private FrameLayout mRootView;
	private View mRedDot;
	private WyxAsyncRunner mAsyncRunner;
	/**
	 * Bound to the main looper so that updateRedDots can change views from whatever thread the
	 * response callbacks arrive on.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Written by the two response callbacks and read by the posted runnable, hence volatile. Each
	 * request overwrites only its own flag, so one result never clears the other's.
	 */
	private volatile boolean mHasNewMessage = false;
	private volatile boolean mHasNewReply = false;

	private FloatView(Context context) {
		mContext = context;
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mAsyncRunner = new WyxAsyncRunner(context);
		initView();
	}

	/**
	 * 取得浮标，没有时创建并加到 context 的窗口上（先隐藏）
	 */
	public static FloatView getFloatView(Context context) {
		// The context is used only on first creation; later calls return the existing view even
		// for a different context, until releaseFloatView resets it.
		if (mFloatView == null) {
			mFloatView = new FloatView(context);
		}
		return mFloatView;
	}

	/**
	 * 显示浮标（菜单打开期间不显示）
	 *
	 * @param checkMessage 是否同时检查新消息
	 */
	public static void showFloatView(boolean checkMessage) {
		if (mFloatView == null) {
			return;
		}
		// While the menu activity is alive the icon stays hidden, but the message check below
		// still runs so the dots stay current.
		if (FloatMenuActivity.destroyed) {
			mFloatView.mRootView.setVisibility(View.VISIBLE);
		}
		if (checkMessage) {
			mFloatView.checkNewMessage();
		}
	}

	public static void hideFloatView() {
		if (mFloatView != null) {
			mFloatView.mRootView.setVisibility(View.GONE);
		}
	}

	/**
	 * 从窗口移除浮标
	 */
	public static void releaseFloatView() {
		if (mFloatView != null) {
			// The parent check means removeView is called only on a root that is still attached.
			if (mFloatView.mRootView.getParent() != null) {
				mFloatView.mWindowManager.removeView(mFloatView.mRootView);
			}
			mFloatView = null;
		}
		// Cleared even when no float view exists, so dots registered by other screens never
		// outlive a release.
		redDotViews.clear();
	}

	private void initView() {
		Resources res = mContext.getResources();
		float density = res.getDisplayMetrics().density;

		mRootView = new FrameLayout(mContext);
		ImageView icon = new ImageView(mContext);
		icon.setImageResource(CommonUtils.getDrawable(mContext, "gamehall_float_icon"));
		mRootView.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		// 10 dp converted to pixels, e.g. 20 px at density 2.
		int dotSize = (int) (10 * density);
		mRedDot = new View(mContext);
		mRedDot.setBackgroundResource(CommonUtils.getDrawable(mContext, "gamehall_float_reddot"));
		// INVISIBLE keeps the dot's space in the frame; updateRedDots switches only between this
		// and VISIBLE.
		mRedDot.setVisibility(View.INVISIBLE);
		mRootView.addView(mRedDot, new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.RIGHT));

		mRootView.setOnTouchListener(mTouchListener);
		// The root starts GONE but is still added to the window, so later showing and hiding only
		// change visibility and need no further addView.
		mRootView.setVisibility(View.GONE);

		// 浮标中心放在菜单收起的位置
		Drawable drawable = icon.getDrawable();
		int x = res.getDimensionPixelSize(CommonUtils.getDimen(mContext, "gamehall_float_x"));
		int y = res.getDimensionPixelSize(CommonUtils.getDimen(mContext, "gamehall_float_y"));
		mParams = new WindowManager.LayoutParams();
		mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		mParams.format = PixelFormat.RGBA_8888;
		// Not focusable keeps key input with the game window; not touch modal lets touches outside
		// the icon reach the windows behind it.
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		mParams.gravity = Gravity.LEFT | Gravity.TOP;
		mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Turns the configured centre point into a top-left origin by subtracting half the icon
		// size, clamped at 0; an intrinsic size of -1 is treated as 0. Example: x of 100 with a 60
		// px wide icon gives 70.
		mParams.x = Math.max(0, x - Math.max(0, drawable.getIntrinsicWidth()) / 2);
		mParams.y = Math.max(0, y - Math.max(0, drawable.getIntrinsicHeight()) / 2);
		mWindowManager.addView(mRootView, mParams);
	}

	/**
	 * 拖动移动浮标，未移动的点击打开菜单
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		private float mDownX, mDownY;
		private int mStartX, mStartY;
		private boolean mMoved;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Raw coordinates are screen-based, so the deltas stay correct while the window
				// itself moves under the finger.
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				mStartX = mParams.x;
				mStartY = mParams.y;
				mMoved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getRawX() - mDownX;
				float dy = event.getRawY() - mDownY;
				int slop = ViewConfiguration.get(mContext).getScaledTouchSlop();
				// Once the finger leaves the slop square, mMoved stays true for the rest of the
				// gesture, so the icon keeps following and the final UP is not treated as a tap.
				if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
					mMoved = true;
				}
				if (mMoved) {
					// The position is the start plus the total delta rather than a sum of
					// per-event steps, so truncation does not add up; e.g. start 70 and dx 25.6
					// gives 95.
					mParams.x = mStartX + (int) dx;
					mParams.y = mStartY + (int) dy;
					mWindowManager.updateViewLayout(mRootView, mParams);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!mMoved) {
					openMenu();
				}
				break;
			}
			// Consuming every event, ACTION_DOWN included, is what keeps the MOVE and UP events of
			// the gesture coming to this listener.
			return true;
		}
	};

	private void openMenu() {
		Intent intent = new Intent(mContext, FloatMenuActivity.class);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(intent);
		hideFloatView();
	}

	/**
	 * 向服务器查询消息列表与反馈列表，有未读的个人消息或新回复时显示小红点，否则隐藏
	 */
	public void checkNewMessage() {
		Bundle messageParams = FeedBackFragmentActivity.getBundle(mContext);
		messageParams.putString("page", "1");
		// One large page is requested so the unread scan is not limited to the first few messages.
		messageParams.putString("size", "2000");
		mAsyncRunner.request(MESSAGE_LIST_URL, messageParams, new ResponseListener() {
			@Override
			public void onComplete(String response) {
				JSONObject json = JSONUtils.parse2JSONObject(response);
				boolean unread = false;
				// multi 为 0 是发给个人的消息，status 为 0 是未读
				for (JSONObject item : JSONUtils.parse2List(JSONUtils.getJSONArray(json, "data"))) {
					if ("0".equals(JSONUtils.getString(item, "multi")) && "0".equals(JSONUtils.getString(item, "status"))) {
						unread = true;
						break;
					}
				}
				mHasNewMessage = unread;
				updateRedDots();
			}

			@Override
			public void onFail(Exception e) {
				// On failure the flag keeps its previous value, so the dots keep their last state.
				e.printStackTrace();
			}
		});

		Bundle feedbackParams = FeedBackFragmentActivity.getBundle(mContext);
		feedbackParams.putString("page", "1");
		// Only the first 15 feedback entries are checked for new replies.
		feedbackParams.putString("size", "15");
		mAsyncRunner.request(AppConfig.FEEDBACK_LIST, feedbackParams, new ResponseListener() {
			@Override
			public void onComplete(String response) {
				JSONObject json = JSONUtils.parse2JSONObject(response);
				boolean newReply = false;
				for (JSONObject item : JSONUtils.parse2List(JSONUtils.parse2JSONArray(JSONUtils.getString(json, "list")))) {
					if (JSONUtils.getInt(item, FeedBackFragmentActivity.NEW_REPLY_COUNT) > 0) {
						newReply = true;
						break;
					}
				}
				mHasNewReply = newReply;
				updateRedDots();
			}

			@Override
			public void onFail(Exception e) {
				e.printStackTrace();
			}
		});
	}

	private void updateRedDots() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Either source alone turns every dot on, and both must be false to hide them;
				// e.g. a new reply with no unread message still shows the dots.
				int visibility = (mHasNewMessage || mHasNewReply) ? View.VISIBLE : View.INVISIBLE;
				mRedDot.setVisibility(visibility);
				for (View view : redDotViews.values()) {
					view.setVisibility(visibility);
				}
			}
		});
	}
}
