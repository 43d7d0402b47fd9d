/*
 * A ListView with a text header whose height follows a pull-down gesture and a clickable text
 * footer for paging. onTouchEvent grows the header by half of each finger movement while the list
 * is at the top. Releasing beyond mRefreshHeight starts a refresh and calls onRefresh, and the
 * caller ends it with stopRefresh. A tap on the footer calls onLoadMore when loading is enabled
 * and idle; the caller then ends the load with stopLoadMore, onFail, onNoData or onNoMoreData,
 * which set the footer text and whether later taps load.
 */
package cn.galvevio.youxi.ui.pulltorefresh_reload_listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、点击底部加载更多的 ListView。
 * 头部占第 0 行，数据从第 1 行开始。
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private IXListViewListener mListener;

	private TextView mHeaderText;
	private TextView mFooterText;

	private boolean mEnablePullRefresh = true;
	/**
	 * Each pair separates whether a gesture is allowed from whether its callback is still
	 * outstanding; the outstanding flags block repeat callbacks until the matching stop or result
	 * method runs.
	 */
	private boolean mPullRefreshing = false;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	// 下拉超过该高度松开即刷新，也是刷新中头部的高度
	private int mRefreshHeight;
	private int mHeaderHeight = 0;
	/**
	 * -1 means no gesture is being tracked; the next ACTION_MOVE then starts from its own position
	 * with a zero delta.
	 */
	private float mLastY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 50 dp in pixels, e.g. 150 px at density 3; the footer padding is a quarter of it.
		mRefreshHeight = (int) (50 * context.getResources().getDisplayMetrics().density);

		LinearLayout header = new LinearLayout(context);
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		mHeaderText.setText("下拉刷新");
		// Height 0 hides the header text until a pull or a refresh sets it through
		// setHeaderHeight.
		header.addView(mHeaderText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Header and footer are not selectable, and the header takes position 0.
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		mFooterText = new TextView(context);
		mFooterText.setGravity(Gravity.CENTER);
		mFooterText.setPadding(0, mRefreshHeight / 4, 0, mRefreshHeight / 4);
		mFooterText.setVisibility(View.GONE);
		mFooterText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEnablePullLoad && !mPullLoading) {
					startLoadMore();
				}
			}
		});
		footer.addView(mFooterText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// A running refresh keeps its header, and stopRefresh collapses it later.
		if (!enable && !mPullRefreshing) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Resets the loading flag so a fresh enable starts idle, even if a load was still pending.
		mPullLoading = false;
		if (enable) {
			showFooter("点击加载更多");
		} else {
			mFooterText.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示刷新中并立即回调 onRefresh
	 */
	public void startRefreshImmediately() {
		mPullRefreshing = true;
		mHeaderText.setText("正在刷新...");
		setHeaderHeight(mRefreshHeight);
		// Scrolls back to the header so the refreshing text is on screen.
		setSelection(0);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderText.setText("下拉刷新");
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			// If loading was disabled in the meantime, the footer keeps its current text.
			if (mEnablePullLoad) {
				showFooter("点击加载更多");
			}
		}
	}

	/**
	 * 没有任何数据
	 */
	public void onNoData() {
		// With loading disabled, footer taps do nothing until setPullLoadEnable(true) is called.
		mEnablePullLoad = false;
		mPullLoading = false;
		showFooter("暂无数据");
	}

	/**
	 * 加载失败；可加载时点击底部重试
	 */
	public void onFail() {
		mPullLoading = false;
		// While loading stays enabled the footer remains tappable, so a tap retries through
		// startLoadMore.
		showFooter(mEnablePullLoad ? "加载失败，点击重试" : "加载失败");
	}

	/**
	 * 数据已全部加载
	 */
	public void onNoMoreData() {
		mEnablePullLoad = false;
		mPullLoading = false;
		showFooter("已全部加载");
	}

	private void startLoadMore() {
		mPullLoading = true;
		showFooter("正在加载...");
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void showFooter(String text) {
		mFooterText.setText(text);
		mFooterText.setVisibility(View.VISIBLE);
	}

	private void setHeaderHeight(int height) {
		// Negative heights from upward drags are clamped to 0.
		mHeaderHeight = height < 0 ? 0 : height;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderText.getLayoutParams();
		lp.height = mHeaderHeight;
		mHeaderText.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While pulling is disabled or a refresh is running, the gesture is left entirely to the
		// list's normal scrolling.
		if (!mEnablePullRefresh || mPullRefreshing) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Only at the top of the list: pulling down opens the header, and once it is open any
			// movement, up or down, resizes it instead of scrolling. Halving the delta gives
			// resistance; e.g. with mRefreshHeight 150, a 320 px pull makes the header 160 and the
			// text switches to the release prompt.
			if (getFirstVisiblePosition() == 0 && (mHeaderHeight > 0 || deltaY > 0)) {
				setHeaderHeight(mHeaderHeight + (int) (deltaY / 2));
				mHeaderText.setText(mHeaderHeight > mRefreshHeight ? "松开刷新" : "下拉刷新");
				setSelection(0);
				// Returning true consumes the move, so the list does not scroll at the same time.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			mLastY = -1;
			// A release past the threshold starts a refresh, which keeps the header at
			// mRefreshHeight; a shorter pull snaps back to 0.
			if (mHeaderHeight > mRefreshHeight) {
				startRefreshImmediately();
			} else if (mHeaderHeight > 0) {
				setHeaderHeight(0);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// A cancelled gesture never refreshes.
			setHeaderHeight(0);
			break;
		}
		return super.onTouchEvent(ev);
	}
}
