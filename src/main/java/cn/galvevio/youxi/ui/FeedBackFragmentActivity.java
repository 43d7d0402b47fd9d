/*
 * Shows a feedback screen with two tabs: one to write and send new feedback, and one to read
 * earlier feedback as a paged list. Sending posts the text and identity fields through the async
 * runner. List pages are fetched on a plain Thread by ListRunnable. Both paths only post codes to
 * mHandler, which changes views, mRecordList and the adapter on the main thread. The paging fields
 * mCurrPage, mTargetPage and total, the isListComplete flag and the thread field are shared
 * between the worker and the handler, and at most one list thread runs at a time.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.ui.pulltorefresh_reload_listview.XListView;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.HttpClientUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.MD5Util;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.WyxAsyncRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FeedBackFragmentActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Carries the send request. List pages go through HttpClientUtils on a separate thread
	 * instead.
	 */
	private WyxAsyncRunner mAsyncRunner;
	private Wyx mWyx;

	// 发送新建反馈
	private EditText mFeedBackWrite;
	private Button mSend;

	// 已发送内容
	private XListView mListView;
	private SentAdapter mAdapter;
	private List<Map<String, String>> mRecordList;
	private View mLoading, mNoNet, mNoData;
	private View mRead, mReadContent;

	private RadioGroup mGroup;

	/**
	 * Message codes for mHandler's switch. They must stay distinct from one another.
	 */
	private final int ERROR_CONNECT_HTTP = -1;
	private final int ERROR_SEND_UNKNOWN = -2;
	private final int LIST_LOAD_FRONT = 10;
	private final int LIST_LOAD_AFTER = 11;
	private final int LIST_HTTP_ERROR = 12;
	private final int SUCCEED_SEND = 1;

	/**
	 * Item count from the last page that loaded. Together with page_size it gives the last page
	 * number.
	 */
	private int total = 0;
	private final int page_size = 15;
	/**
	 * mCurrPage is set when a fetch starts, so the handler can tell whether page 1 is loading.
	 * mTargetPage becomes mCurrPage + 1 after a page succeeds and is what load-more asks for next.
	 */
	private int mCurrPage = 1, mTargetPage = 1;

	/**
	 * True once a page has loaded. Switching back to the read tab then reuses the rows instead of
	 * fetching again. A send clears it so the next visit reloads from page 1.
	 */
	private boolean isListComplete = false;

	/**
	 * The last list thread. Every start first checks that it is not alive, so a request made while
	 * a fetch runs is dropped rather than queued.
	 */
	private Thread thread = null;

	private RadioGroup.OnCheckedChangeListener mCheckListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			mReadContent.setVisibility(View.GONE);
			hideSoftInput(group);
			// The tab is picked by child order: child 0 is the write tab and child 1 is the read
			// tab.
			if (group.getChildAt(0).getId() == checkedId) {
				mFeedBackWrite.setVisibility(View.VISIBLE);
				mRead.setVisibility(View.GONE);
				mSend.setVisibility(View.VISIBLE);
				mNoData.setVisibility(View.GONE);
				mNoNet.setVisibility(View.GONE);
				mLoading.setVisibility(View.GONE);

			} else if (group.getChildAt(1).getId() == checkedId) {
				mFeedBackWrite.setVisibility(View.GONE);
				mNoData.setVisibility(View.GONE);
				mNoNet.setVisibility(View.GONE);
				mLoading.setVisibility(View.GONE);
				mRead.setVisibility(View.VISIBLE);
				// On the first visit, page 1 is fetched. Otherwise LIST_LOAD_AFTER is posted with
				// no obj, which just reapplies the list and panel visibility to the rows already
				// held.
				if (!isListComplete) {
					mRecordList.clear();
					mListView.setVisibility(View.GONE);
					if (NetWorkHelper.isNetAvailable(FeedBackFragmentActivity.this)) {
						if (thread == null || !thread.isAlive()) {
							thread = new Thread(new ListRunnable(1));
							thread.start();
						}
					} else {
						mHandler.sendEmptyMessage(LIST_HTTP_ERROR);
					}
				} else {
					mHandler.sendEmptyMessage(LIST_LOAD_AFTER);

				}
				mSend.setVisibility(View.GONE);

			}
		}
	};

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Indexes mRecordList at one less than the clicked position. Zeroing the reply count
			// locally removes the unread dot when the row is redrawn.
			mRecordList.get(position - 1).put("newreplycount", "0");
			mAdapter.notifyDataSetChanged();
			Intent intent = new Intent();
			intent.setClass(FeedBackFragmentActivity.this, FeedbackRecord.class);

			// The cast holds because ListRunnable builds every row as a HashMap, which is
			// Serializable for the extra.
			intent.putExtra("map", (HashMap<String, String>) mRecordList.get(position - 1));
			startActivity(intent);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags are set before setContentView so the layout is laid out full screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(CommonUtils.getLayout(this, "gamehall_feedback"));

		mAsyncRunner = new WyxAsyncRunner(this);
		mWyx = Wyx.getInstance(this);
		initControl();

	}

	private void initControl() {

		findViewById(CommonUtils.getId(this, "gamehall_feedback_button_back"))
				.setOnClickListener(this);
		findViewById(CommonUtils.getId(this, "gamehall_feedback_send"))
				.setOnClickListener(this);

		mLoading = findViewById(CommonUtils.getId(this, "gamehall_feedback_list_loading"));
		mRead = findViewById(CommonUtils.getId(this, "gamehall_feedback_record_read"));
		mReadContent = findViewById(CommonUtils.getId(this, "gamehall_feedback_readlist"));
		mSend = (Button) findViewById(CommonUtils.getId(this, "gamehall_feedback_send"));
		mSend.setVisibility(View.VISIBLE);
		mFeedBackWrite = (EditText) findViewById(CommonUtils.getId(this, "gamehall_feedback_write"));
		mListView = (XListView) findViewById(CommonUtils.getId(this, "gamehall_feedback_read_listview"));
		mGroup = (RadioGroup) findViewById(CommonUtils.getId(this, "gamehall_feedback_group"));
		// The listener is attached before the first button is checked at the end of initControl,
		// so that check reaches the write-tab branch and sets the starting visibility.
		mGroup.setOnCheckedChangeListener(mCheckListener);
		mListView.setOnItemClickListener(mItemClickListener);

		mRecordList = new ArrayList<Map<String, String>>();
		mAdapter = new SentAdapter();

		mListView.setAdapter(mAdapter);
		// Only pulling up to load more is enabled. Pull-to-refresh stays off, so onRefresh is
		// never relied on.
		mListView.setPullLoadEnable(true);

		mListView.setXListViewListener(new FeedbackXListener());
		mListView.setPullRefreshEnable(false);

		mNoNet = findViewById(CommonUtils.getId(this, "gamehall_feedback_nonet"));
		mNoData = findViewById(CommonUtils.getId(FeedBackFragmentActivity.this, "gamehall_feedback_nodata"));
		// Tapping the no-network panel retries from page 1, with the same single-thread guard as
		// the tab switch.
		mNoNet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNoNet.setVisibility(View.GONE);
				if (NetWorkHelper.isNetAvailable(FeedBackFragmentActivity.this)) {
					if (thread == null || !thread.isAlive()) {
						thread = new Thread(new ListRunnable(1));
						thread.start();
					}
				} else {
					mHandler.sendEmptyMessage(LIST_HTTP_ERROR);
				}
			}
		});

		((RadioButton) mGroup.getChildAt(0)).setChecked(true);

	}

	class FeedbackXListener implements XListView.IXListViewListener {
		@Override
		public void onRefresh() {
		}

		@Override
		public void onLoadMore() {
			if (NetWorkHelper.isNetAvailable(FeedBackFragmentActivity.this)) {
				if (thread == null || !thread.isAlive()) {
					thread = new Thread(new ListRunnable(mTargetPage));
					thread.start();
				}
			} else {
				mHandler.sendEmptyMessage(LIST_HTTP_ERROR);
			}
		}
	}

	/**
	 * Ends the list's pull progress states and hides the spinner. It runs after both successful
	 * and failed loads.
	 */
	private void onLoadComplete() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mLoading.setVisibility(View.GONE);

	}


	/**
	 * With a view, hides the keyboard for that view's window. With null, it only sets the window's
	 * soft-input mode to keep the keyboard hidden.
	 */
	private void hideSoftInput(View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	public static final String UID = "uid";
	public static final String TEXT = "content";
	public static final String TIME = "addtime";
	public static final String ID = "id";
	public static final String NEW_REPLY_COUNT = "newreplycount";
	public static final String STATUS = "status";

	/**
	 * Builds the parameters shared by every request: user id, token and app key from Wyx, the
	 * channel id, and the device id sent twice. One copy is its MD5 and the other is Base64 of its
	 * bytes in the default charset. A new bundle is made per call, so callers can add their own
	 * keys without affecting others.
	 */
	public static Bundle getBundle(Context context) {
		String machineid = PhoneUtils.getIMEI(context);
		String machineidBase64 = new String(Base64.encode(machineid.getBytes(), Base64.DEFAULT));
		Bundle bundle = new Bundle();
		bundle.putString(UID, Wyx.getInstance(context).getUserId());
		bundle.putString("token", Wyx.getInstance(context).getToken());
		bundle.putString("machineid", MD5Util.encrypt(machineid));
		bundle.putString("machineidbase64", machineidBase64);
		bundle.putString("appkey", Wyx.getInstance(context).getAppKey());
		bundle.putString("channelid", ChannelUtils.getChannelID(context));
		return bundle;
	}

	@Override
	public void onClick(View v) {
		// Ids come from CommonUtils.getId by name at run time, so they are compared with if/else
		// rather than a switch on constants.
		if (v.getId() == CommonUtils.getId(this, "gamehall_feedback_button_back")) {
			finish();
		} else if (v.getId() == CommonUtils.getId(this, "gamehall_feedback_send")) {
			if (StringUtils.isBlank(mFeedBackWrite.getText().toString())) {
				Toast.makeText(FeedBackFragmentActivity.this,
						CommonUtils.getString(this, "gamehall_feedback_empty"),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Any cached list is now stale, because the server will hold one more item.
			isListComplete = false;
			hideSoftInput(v);
			Bundle bundle = getBundle(this);
			bundle.putString(TEXT, mFeedBackWrite.getText().toString());
			// The button stays disabled until the handler gets SUCCEED_SEND or an error code, so
			// one text cannot be posted twice while waiting.
			mSend.setClickable(false);
			// If mCurrPage is 1, this also clears the loaded rows and shows the spinner, besides
			// signalling the send.
			mHandler.sendEmptyMessage(LIST_LOAD_FRONT);
			mAsyncRunner.request(
					"https://i.game.weibo.cn/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=feedback&sdk_cmd=add",
					bundle, mSendTextListener);
		}
	}

	/**
	 * Reports only through mHandler, whose view work runs on the main thread where the handler was
	 * created.
	 */
	private ResponseListener mSendTextListener = new ResponseListener() {
		@Override
		public void onFail(Exception e) {
			mHandler.sendEmptyMessage(ERROR_CONNECT_HTTP);
		}

		@Override
		public void onComplete(String response) {
			JSONObject json = JSONUtils.parse2JSONObject(response);
			// A true "result" counts as success. Every other response shows the same generic
			// failure toast, whatever its "msg".
			if (JSONUtils.getBoolean(json, "result")) {
				mHandler.sendEmptyMessage(SUCCEED_SEND);
				isListComplete = false;
			} else if (StringUtils.isBlank(JSONUtils.getString(json, "msg"))) {
				mHandler.sendEmptyMessage(ERROR_SEND_UNKNOWN);
			} else {
				mHandler.sendEmptyMessage(ERROR_SEND_UNKNOWN);
			}
		}
	};

	/**
	 * Fetches one page synchronously on the thread that runs it, then hands the parsed rows to
	 * mHandler.
	 */
	class ListRunnable implements Runnable {

		private int page;

		public ListRunnable(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// Set before the request, so LIST_LOAD_FRONT and LIST_LOAD_AFTER both see which page
			// this is.
			mCurrPage = page;
			if (page == 1) {
				mHandler.sendEmptyMessage(LIST_LOAD_FRONT);
			}
			String url = "https://i.game.weibo.cn/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=feedback&sdk_cmd=list";
			Bundle bundle = getBundle(FeedBackFragmentActivity.this);
			bundle.putString("page", String.valueOf(page));
			bundle.putString("size", String.valueOf(page_size));
			HashMap<String, String> result = HttpClientUtils.requestMap(
					FeedBackFragmentActivity.this, url, bundle);
			// requestMap marks a failure with an "errorCode" key. Otherwise the body is under
			// "response".
			if (!result.containsKey("errorCode")) {
				String response = result.get("response").toString();
				JSONObject json = JSONUtils.parse2JSONObject(response);
				isListComplete = true;
				// For example, a successful page 2 sets mTargetPage to 3.
				mTargetPage = mCurrPage + 1;
				total = JSONUtils.getInt(json, "total");

				ArrayList<JSONObject> list = JSONUtils.parse2List(JSONUtils.parse2JSONArray(JSONUtils.getString(json, "list")));
				// The rows go to the UI thread, which puts them into the adapter's list.
				ArrayList<Map<String, String>> records = new ArrayList<Map<String, String>>();
				for (int i = 0; i < list.size(); i++) {
					JSONObject item = list.get(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put(TEXT, JSONUtils.getString(item, TEXT));
					map.put(ID, JSONUtils.getString(item, ID));
					map.put(UID, JSONUtils.getString(item, UID));
					map.put(TIME, JSONUtils.getString(item, TIME));
					map.put(NEW_REPLY_COUNT, JSONUtils.getString(item, NEW_REPLY_COUNT));
					map.put(STATUS, JSONUtils.getString(item, STATUS));
					records.add(map);
				}
				mHandler.sendMessage(mHandler.obtainMessage(LIST_LOAD_AFTER, records));
			} else {
				mHandler.sendEmptyMessage(LIST_HTTP_ERROR);
			}

		}

	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Runs on the main thread, so it is the only place where the adapter's list and the
			// views change.
			switch (msg.what) {
				case ERROR_CONNECT_HTTP:
					mSend.setClickable(true);
					mLoading.setVisibility(View.GONE);
					Toast.makeText(FeedBackFragmentActivity.this,
							CommonUtils.getString(FeedBackFragmentActivity.this,
									"gamehall_feedback_http_error"), Toast.LENGTH_LONG)
							.show();
					break;
				case ERROR_SEND_UNKNOWN:
					mSend.setClickable(true);
					mLoading.setVisibility(View.GONE);
					Toast.makeText(FeedBackFragmentActivity.this,
							CommonUtils.getString(FeedBackFragmentActivity.this,
									"gamehall_feedback_fail"), Toast.LENGTH_LONG).show();
					break;
				case LIST_LOAD_FRONT:
					if (mCurrPage == 1) {
						mRecordList.clear();
						mAdapter.notifyDataSetChanged();
						mLoading.setVisibility(View.VISIBLE);
					}
					break;
				case LIST_LOAD_AFTER:
					if (msg.obj != null) {
						// Page 1 replaces the rows and later pages append. msg.obj is null when
						// the read tab reuses rows it already has.
						if (mCurrPage == 1) {
							mRecordList.clear();
						}
						mRecordList.addAll((List<Map<String, String>>) msg.obj);
					}
					onLoadComplete();
					// Ceiling division gives the page count. With total 31 and page_size 15, (31 +
					// 14) / 15 = 3. After page 3, mTargetPage is 4 > 3, so the footer shows no
					// more data. With total 0 the count is 0, so this is true after page 1.
					if (mTargetPage > (total + page_size - 1) / page_size) {
						mListView.onNoMoreData();
					} else {
						mListView.setPullLoadEnable(true);
					}
					mLoading.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
					// The network is checked again after loading to pick between the no-network
					// panel, the list and the empty panel.
					if (!NetWorkHelper.isNetAvailable(FeedBackFragmentActivity.this)) {
						mNoNet.setVisibility(View.VISIBLE);
						mNoData.setVisibility(View.GONE);
						mListView.setVisibility(View.GONE);
					} else {
						mNoNet.setVisibility(View.GONE);
						if (mRecordList.size() > 0) {
							mListView.setVisibility(View.VISIBLE);
							mNoData.setVisibility(View.GONE);
						} else {
							mListView.setVisibility(View.GONE);
							mNoData.setVisibility(View.VISIBLE);
						}
					}
					break;
				case LIST_HTTP_ERROR:
					onLoadComplete();
					// Shows only the no-network panel, which the user can tap to retry.
					setVisibility(false, true, false);
					mListView.setVisibility(View.GONE);
					break;
				case SUCCEED_SEND:
					mSend.setClickable(true);
					mLoading.setVisibility(View.GONE);
					Toast.makeText(FeedBackFragmentActivity.this,
							CommonUtils.getString(FeedBackFragmentActivity.this,
									"gamehall_feedback_success"), Toast.LENGTH_LONG)
							.show();
					mFeedBackWrite.setText("");
					break;
			}
		}
	};

	/**
	 * Sets each of the three status panels to visible or gone from its flag, independently of the
	 * others.
	 */
	private void setVisibility(boolean nodata, boolean nonet, boolean loading) {
		if (nodata)
			mNoData.setVisibility(View.VISIBLE);
		else
			mNoData.setVisibility(View.GONE);

		if (loading)
			mLoading.setVisibility(View.VISIBLE);
		else
			mLoading.setVisibility(View.GONE);

		if (nonet)
			mNoNet.setVisibility(View.VISIBLE);
		else
			mNoNet.setVisibility(View.GONE);
	}

	/**
	 * Reads mRecordList directly, so that list may only change on the main thread and must be
	 * followed by notifyDataSetChanged.
	 */
	class SentAdapter extends BaseAdapter {

		public SentAdapter() {

		}

		@Override
		public int getCount() {
			return mRecordList.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			// A new row view is inflated only when there is none to reuse. Its two text views are
			// cached in the tag so recycled rows skip the lookups.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						CommonUtils.getLayout(FeedBackFragmentActivity.this,
								"gamehall_feedback_sent_item"), null);
				viewHolder = new ViewHolder();
				viewHolder.time = (TextView) convertView
						.findViewById(CommonUtils
								.getId(FeedBackFragmentActivity.this,
										"gamehall_feedback_sent_time"));
				viewHolder.text = (TextView) convertView
						.findViewById(CommonUtils
								.getId(FeedBackFragmentActivity.this,
										"gamehall_feedback_sent_text"));
				convertView.setTag(viewHolder);


			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Map<String, String> map = mRecordList.get(position);
			// A positive reply count puts the unread dot as the right-hand drawable. The else
			// branch clears it, because a recycled view may still carry the dot from another row.
			if (Integer.valueOf(map.get(NEW_REPLY_COUNT)) > 0) {
				viewHolder.text.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						FeedBackFragmentActivity.this
								.getResources()
								.getDrawable(
										CommonUtils
												.getDrawable(FeedBackFragmentActivity.this,
														"gamehall_unreadmsg_dot")), null);
			} else {
				viewHolder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			viewHolder.time.setText(map.get(TIME));
			viewHolder.text.setText(map.get(TEXT));

			return convertView;
		}

		class ViewHolder {
			TextView text, time;
		}
	}
}
