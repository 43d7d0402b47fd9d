/*
 * Shows one feedback thread as a chat list and lets the user post replies to it. A worker thread
 * running RecordListRunnable fetches one page of replies over HTTP, merges it with the rows
 * already held, sorts them by time and passes copies to mHandler. mHandler then updates mTalkList
 * and the adapter on the UI thread. Scrolling to the top while idle requests the next older page,
 * until mTargetPage passes the page count derived from total. A sent reply appears at once as a
 * local row; the reply callback marks it done or failed, and onPause stores the failed rows so
 * that a page 1 load shows them again.
 */
package cn.galvevio.youxi.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.HttpClientUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.WyxAsyncRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 意见反馈聊天界面，FragmentActivity类
 * 
 */
public class FeedbackRecord extends FragmentActivity implements OnClickListener {

	/***************** 意见反馈 返回字段 *******************/
	public static final String Shared_Name = "feedback";
	/**
	 * These keys are shared by the JSON fields read from the server and the row maps in mTalkList,
	 * so server rows and locally built rows use the same keys.
	 */
	public static final String FB_ID = "fb_id";
	public static final String ID = "id";
	public static final String ADMIN = "admin";
	public static final String UID = "uid";
	public static final String TEXT = "content";
	public static final String TIME = "addtime";
	public static final String IS_ME = "is_me";
	/**
	 * This is set true on a row whose send failed; getSaveList selects rows by this same key,
	 * written there as the literal "error", for saving in onPause.
	 */
	public static final String IS_ERROR = "error";
	public static final String SENDING = "sending";
	
	/**
	 * These are message codes for mHandler; they differ from the two list-load codes below, so one
	 * handler can tell every message apart.
	 */
	public static final int REPLY_COMPLETE = 1;
	public static final int REPLY_FAIL = 0;
	public static final int REPLY_HTTP_ERROR = -1;
	
	private final int RECORD_LIST_LOAD_FRONT = 10;
	private final int RECORD_LIST_LOAD_AFTER = 11;

	/**
	 * This is the number of rows asked for per request, and the divisor used to turn total into a
	 * page count.
	 */
	private final int page_size = 10;
	/**
	 * This is the page of the current or last load, set by the worker; mHandler reads it to choose
	 * between a full rebuild for page 1 and an older-page update.
	 */
	private int mCurrPage = 1;
	/**
	 * This is the next page to request; each load sets it to its own page plus one.
	 */
	private int mTargetPage = 1;
	/**
	 * This is the row count reported by the server; it stays 0 until a load succeeds, so the page
	 * limit max(1, 0) allows only page 1.
	 */
	private int total;

	private ListView mListView;
	private View header;
	private View header_progressbar;
	private TextView header_text;
	private View mLoadingView;
	private View mNoNet;

	private EditText mEditText;
	private Button mSendButton;
	private TextView mTitle;

	private RecordAdapter mAdapter;
	private List<Map<String, Object>> mTalkList;
	/**
	 * This holds the thread's data from the launching intent; its "id" goes into every request and
	 * the save key, and its "content" becomes the header title.
	 */
	private Map<String, String> mMap = null;
	/**
	 * This is the row of the reply being sent; the send button stays unclickable until a reply
	 * message re-enables it, so the reply handlers update this row.
	 */
	Map<String, Object> mLastMap;

	/**
	 * This is the single loader thread; every start point checks isAlive first, so two loads never
	 * run at once.
	 */
	private Thread thread = null;

	private SharedPreferences mShared;

	private WyxAsyncRunner mAsyncRunner;
	private Wyx mWyx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window flags are set before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initClass();
		setContentView(CommonUtils.getLayout(FeedbackRecord.this,
				"gamehall_feedback_record"));
		// initControl must run before initListView because mListView is found there, and
		// initListHeader must run before it because addHeaderView needs the header.
		initControl();
		initListHeader();
		initListView();
		
		// The intent must carry a map extra named "map" with "content" and "id" keys; the title
		// and every request depend on them.
		mMap = (Map<String, String>) getIntent().getSerializableExtra("map");
		mTitle.setText(mMap.get("content").toString());
		
		// Without a network only the retry view is shown; tapping it hides the view and starts the
		// page 1 load.
		if (NetWorkHelper.isNetAvailable(this)) {
			if (thread == null || !thread.isAlive()) {
				thread = new Thread(new RecordListRunnable(1));
				thread.start();
			} 
		} else {
			mNoNet.setVisibility(View.VISIBLE);
		}
		
	}

	private void initClass() {
		mWyx = Wyx.getInstance(FeedbackRecord.this);
		mAsyncRunner = new WyxAsyncRunner(FeedbackRecord.this);
		mShared = getSharedPreferences(Shared_Name, MODE_PRIVATE);
	}

	private void initControl() {
		findViewById(CommonUtils.getId(FeedbackRecord.this, "gamehall_feedback_button_back")).setOnClickListener(this);
		mEditText = (EditText) findViewById(CommonUtils.getId(FeedbackRecord.this, "gamehall_feedback_send_edit"));
		mSendButton = (Button) findViewById(CommonUtils.getId(FeedbackRecord.this, "gamehall_feedback_record_button_enter"));
		mLoadingView = findViewById(CommonUtils.getId(FeedbackRecord.this, "gamehall_feedback_list_loading"));
		mListView = (ListView) findViewById(CommonUtils.getId(FeedbackRecord.this, "gamehall_feedback_record_list"));
		mSendButton.setOnClickListener(mOnClickListener);
		mNoNet = findViewById(CommonUtils.getId(FeedbackRecord.this, "gamehall_feedback_nonet"));
		mNoNet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mNoNet.setVisibility(View.GONE);
				if (thread == null || !thread.isAlive()) {
					thread = new Thread(new RecordListRunnable(1));
					thread.start();
				}
				
			}
		});
	}
	
	private void initListView() {
		mListView.addHeaderView(header);
		mTalkList = new ArrayList<Map<String, Object>>();
		mAdapter = new RecordAdapter(FeedbackRecord.this, mTalkList);
		mListView.setAdapter(mAdapter);
		mListView.setItemsCanFocus(false);
		mAdapter.notifyDataSetChanged();
		mListView.setOnScrollListener(mScrollListener);
	}

	private void initListHeader() {
		header = getLayoutInflater().inflate(CommonUtils.getLayout(FeedbackRecord.this, "gamehall_feedback_record_header"), null);
		header_progressbar = header.findViewById(CommonUtils.getId(FeedbackRecord.this, "gamehall_feedback_record_header_progressBar"));
		header_text = (TextView) header.findViewById(CommonUtils.getId(FeedbackRecord.this, "gamehall_feedback_record_header_text"));
		mTitle = (TextView) header.findViewById(CommonUtils.getId(FeedbackRecord.this, "gamehall_feedback_record_header_title"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only failed rows are stored, under the key made of the user id, an underscore and the
		// thread id, and each pause overwrites the previous value. With no failed rows an empty
		// list is written, which clears earlier saved rows.
		List<Map<String, Object>> saveList = getSaveList(mTalkList);
		Editor share = mShared.edit();
		String name = mWyx.getUserId()+ "_" + mMap.get("id");
		String saveStr = listToString(saveList);
		share.putString(name, saveStr);
		share.commit();
	}

	private List<Map<String, Object>> getSaveList(List<Map<String, Object>> list) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < list.size(); i++) {
			// A Boolean true stored under this key prints as "true", so Boolean.valueOf reads it
			// back as true.
			if ( list.get(i).containsKey("error") && Boolean.valueOf(list.get(i).get("error").toString())) {
				result.add(list.get(i));
			}
		}
		return result;
	}

	/**
	 * This uses Java serialization and then Base64. On IOException it returns an empty string,
	 * which the loader treats as nothing saved.
	 */
	private String listToString(List<Map<String, Object>> list) {
		String encoded = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream(3000);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(list);
			encoded = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return encoded;
	}

	/**
	 * This reverses listToString; any read or class failure yields an empty list, so page 1 then
	 * shows only server rows.
	 */
	private List<Map<String, Object>> stringToList(String listStr) {
		byte[] data = Base64.decode(listStr.getBytes(), Base64.DEFAULT);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try {
			ObjectInputStream ois = new ObjectInputStream(bais);
			return (List<Map<String, Object>>) ois.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return new ArrayList<Map<String, Object>>();
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == mSendButton.getId()) {
				if (StringUtils.isBlank(mEditText.getText().toString())) {
					Toast.makeText(
							FeedbackRecord.this,
							CommonUtils.getString(FeedbackRecord.this,
									"gamehall_feedback_empty"),
							Toast.LENGTH_SHORT).show();
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// The request bundle starts from FeedBackFragmentActivity's common fields and
					// adds the thread id and the text; mListener receives the outcome off the UI
					// thread.
					Bundle bundle = FeedBackFragmentActivity.getBundle(FeedbackRecord.this);
					bundle.putString(FB_ID, mMap.get(ID));
					bundle.putString(TEXT, mEditText.getText().toString());
					mAsyncRunner.request("https://i.game.weibo.cn/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=feedback&sdk_cmd=reply",
							bundle, mListener);
					// The button stays disabled until one of the three reply messages re-enables
					// it.
					v.setClickable(false);
					
					// The local row is built at once so the message shows before the server
					// answers. Its time uses the same pattern the sort comparator parses, so it
					// sorts among the server rows.
					mLastMap = new HashMap<String, Object>();
					mLastMap.put(TEXT,mEditText.getText().toString());
					SimpleDateFormat simFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date=new Date(System.currentTimeMillis());
					mLastMap.put(TIME, simFormat.format(date));
					mLastMap.put(FB_ID, mMap.get(ID));
					mLastMap.put(ADMIN,"");
					mLastMap.put(UID, mWyx.getUserId());
					mLastMap.put(SENDING, true);
					mTalkList.add(mLastMap);
					mAdapter.notifyDataSetChanged();
					mEditText.setText("");
					mListView.setSelection(mTalkList.size() - 1);
				}
			}
		}
	};

	private OnScrollListener mScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The header is item 0, so this fires when the user has stopped scrolling at the very
			// top of the list.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& view.getFirstVisiblePosition() == 0) {
				// Loads while the page number is at most (total + size - 1) / size, and at least
				// page 1. With total = 25 and size = 10 the limit is 3; with total = 20 it is 2.
				if (mTargetPage <= Math.max(1, (total + page_size - 1) / page_size)) {
					// A scroll that arrives while a load is running is ignored; a later scroll to
					// the top tries again.
					if (thread == null || !thread.isAlive()) {
						thread = new Thread(new RecordListRunnable(mTargetPage));
						thread.start();
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	class RecordListRunnable implements Runnable {

		private int page;

		public RecordListRunnable(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// These fields are written on the worker thread and read by mHandler on the UI thread.
			mCurrPage = page;
			mTargetPage = page + 1;
			// The rows are gathered in a copy, which the UI thread puts into the adapter's list.
			// Page 1 rebuilds the list: it clears it, then re-adds saved failed sends before the
			// server rows; the UI thread takes the saved sends at once.
			List<Map<String, Object>> talkList = new ArrayList<Map<String, Object>>(mTalkList);
			if (mCurrPage == 1) {
				talkList.clear();
				String strList = mShared.getString(mWyx.getUserId() + "_" + mMap.get("id"), "");
				if (!StringUtils.isBlank(strList)) {
					talkList.addAll(stringToList(strList));
				}
			}
			// A fresh copy is sent because this thread keeps changing talkList while the UI thread
			// may read the message.
			mHandler.sendMessage(mHandler.obtainMessage(RECORD_LIST_LOAD_FRONT, new ArrayList<Map<String, Object>>(talkList)));
			
			String url = "https://i.game.weibo.cn/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=feedback&sdk_cmd=detail";
			Bundle bundle = FeedBackFragmentActivity.getBundle(FeedbackRecord.this);
			bundle.putString(FB_ID, mMap.get(ID));
			bundle.putString("page", String.valueOf(page));
			bundle.putString("size", String.valueOf(page_size));
			
			// The request runs synchronously on this worker thread; an "errorCode" key in the
			// result marks a failed request.
			Map<String, String> result = HttpClientUtils.requestMap(FeedbackRecord.this,url, bundle);
			if(!result.containsKey("errorCode")){
				String response = result.get("response").toString();
				JSONObject json = JSONUtils.parse2JSONObject(response);
				total = JSONUtils.getInt(json, "total");
				ArrayList<JSONObject> list = JSONUtils.parse2List(JSONUtils
						.parse2JSONArray(JSONUtils.getString(json, "list")));

				for (int i = 0; i < list.size(); i++) {
					JSONObject item = list.get(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(ID, JSONUtils.getString(item, ID));
					map.put(FB_ID, JSONUtils.getString(item, FB_ID));
					map.put(TEXT, JSONUtils.getString(item, TEXT));
					map.put(ADMIN, JSONUtils.getString(item, ADMIN));
					map.put(TIME, JSONUtils.getString(item, TIME));
					map.put(UID, JSONUtils.getString(item, UID));
					// Each server row is put at the front, and the sort below then orders the
					// whole list by time, oldest first.
					talkList.add(0, map);
				}
				// Collections.sort is stable, so rows that compare equal, including those whose
				// time fails to parse (compare returns 0), keep their current order.
				Collections.sort(talkList, new Comparator<Map<String, Object>>() {
					public int compare(Map<String, Object> lhs,Map<String, Object> rhs) {
						String ltime = lhs.get(TIME).toString();
						String rtime = rhs.get(TIME).toString();
						Calendar calL = Calendar.getInstance();
						Calendar calR = Calendar.getInstance();
						DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						int order = 0;
						try {
							calL.setTime(format.parse(ltime));
							calR.setTime(format.parse(rtime));
							order = calL.compareTo(calR);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						return order;
					}
				});
				mHandler.sendMessage(mHandler.obtainMessage(RECORD_LIST_LOAD_AFTER, talkList));
			}else{
				// On a failed request the unchanged list is still sent, so the handler hides the
				// progress views and checks the network.
				mHandler.sendMessage(mHandler.obtainMessage(RECORD_LIST_LOAD_AFTER, talkList));
			}
			
		}
	}

	private ResponseListener mListener = new ResponseListener() {
		@Override
		public void onFail(Exception e) {
			// A transport failure is shown as an HTTP error, while a response with a false or
			// missing "result" is shown as a failed reply.
			mHandler.sendEmptyMessage(REPLY_HTTP_ERROR);
		}

		@Override
		public void onComplete(String response) {
			JSONObject json = JSONUtils.parse2JSONObject(response);
			if (JSONUtils.getBoolean(json, "result")) {
				mHandler.sendEmptyMessage(REPLY_COMPLETE);
			} else {
				mHandler.sendEmptyMessage(REPLY_FAIL);
			}
		}
	};

	/**
	 * Created during field initialisation on the UI thread, this Handler runs handleMessage on
	 * that thread, so every view and mTalkList update happens there.
	 */
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case RECORD_LIST_LOAD_FRONT:
				// Page 1 shows the full loading view and replaces the list with the saved failed
				// rows; older pages only show the header spinner and loading text.
				if (mCurrPage == 1) {
					mLoadingView.setVisibility(View.VISIBLE);
					mTalkList.clear();
					mTalkList.addAll((List<Map<String, Object>>) msg.obj);
					mAdapter.notifyDataSetChanged();
				} else {
					header_progressbar.setVisibility(View.VISIBLE);
					header_text.setText(CommonUtils.getString(FeedbackRecord.this,"gamehall_feedback_loading"));
				}
				break;
			case RECORD_LIST_LOAD_AFTER:
				// After each load the network is checked again, so the retry view appears if the
				// connection dropped.
				if(!NetWorkHelper.isNetAvailable(FeedbackRecord.this)){
					mNoNet.setVisibility(View.VISIBLE);
				}
				header_text.setText(CommonUtils.getString(FeedbackRecord.this,"gamehall_feedback_normal"));
				// With total = 25 there are 3 pages; after page 3 loads mTargetPage is 4, which
				// exceeds 3, so the header says there is no more data.
				if (mTargetPage > Math.max(1, (total + page_size - 1) / page_size)) {
					header_text.setText(CommonUtils.getString(FeedbackRecord.this,"gamehall_feedback_nodata"));
				}
				mLoadingView.setVisibility(View.GONE);
				header_progressbar.setVisibility(View.GONE);
				// Entries the user sent while the page loaded are not in the loaded rows; they
				// are kept after them.
				List<Map<String, Object>> rows = (List<Map<String, Object>>) msg.obj;
				for (Map<String, Object> entry : mTalkList) {
					if (!rows.contains(entry)) {
						rows.add(entry);
					}
				}
				mTalkList.clear();
				mTalkList.addAll(rows);
				mAdapter.notifyDataSetChanged();
				// Only the page 1 load jumps to the newest row; older pages leave the scroll
				// position alone.
				if (mCurrPage == 1) {
					mListView.setSelection(mTalkList.size() - 1);
				}
				break;
			case REPLY_COMPLETE:
				mSendButton.setClickable(true);
				Toast.makeText(
						FeedbackRecord.this,
						CommonUtils.getString(FeedbackRecord.this,
								"gamehall_feedback_success"),
						Toast.LENGTH_LONG).show();
				// Once marked neither failed nor sending, the row is not kept by getSaveList on
				// the next pause.
				mLastMap.put(IS_ERROR, false);
				mLastMap.put(SENDING, false);
				mAdapter.notifyDataSetChanged();
				break;
			case REPLY_FAIL:
				mSendButton.setClickable(true);
				Toast.makeText(
						FeedbackRecord.this,
						CommonUtils.getString(FeedbackRecord.this, "gamehall_feedback_fail"),
						Toast.LENGTH_LONG).show();
				// The failed row stays in the list and is saved on the next pause.
				mLastMap.put(IS_ERROR, true);
				mLastMap.put(SENDING, false);				
				mAdapter.notifyDataSetChanged();
				break;
			case REPLY_HTTP_ERROR:
				mSendButton.setClickable(true);
				Toast.makeText(
						FeedbackRecord.this,
						CommonUtils.getString(FeedbackRecord.this,
								"gamehall_feedback_http_error"),
						Toast.LENGTH_LONG).show();
				mLastMap.put(IS_ERROR, true);
				mLastMap.put(SENDING, false);				
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

}
