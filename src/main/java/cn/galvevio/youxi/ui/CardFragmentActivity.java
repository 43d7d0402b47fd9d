/*
 * Shows two server-backed lists of the user's cards, one for held card numbers and one for booked
 * activities, each behind a tab of a radio group, and opens a clicked entry's detail page in a web
 * view. Selecting a tab starts an asynchronous request only if that tab has not loaded yet; the
 * matching response listener refills the tab's shared list of maps and posts a message. The
 * handler then switches loading, empty and no-network views and notifies the adapter. Views,
 * adapters and lists must exist (initControl) before any tab is checked, since checking a tab
 * posts these messages.
 */
package cn.galvevio.youxi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.galvevio.youxi.app.UniversalWebviewActivity;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.WyxUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardFragmentActivity extends FragmentActivity{
	private CardLeftAdapter mLeftAdapter ;
	private CardRightAdapter mRightAdapter;
	/**
	 * Backing lists owned by this activity and handed to the adapters; they are cleared and
	 * refilled in place, so the adapters keep the same list instance.
	 */
	private List<Map<String, Object>> mResult;
	private List<Map<String, Object>> mRightResult;
	private ListView mLeftListView;
	private ListView mRightListView;
	private View mLoading;//加载
	private View mNoData;
	private View mLeftView;
	private View mRightView;
	private View mNoNet;
	private RadioGroup mGroup;
	private WyxAsyncRunner mAsyncRunner;
	
	/**
	 * Message codes posted to mHandler; the two negative codes report a failed request or an empty
	 * result.
	 */
	private final int CARD_LOADING=0;//加载用户卡号列表
	private final int LEFT_LIST_COMPLETE=1;//加载用户卡号列表列表成功
	private final int RIGHT_LIST_COMPLETE=2;//加载活动预约列表成功
	private final int LIST_FAIL=-2;
	private final int LIST_NODATA=-3;
	
	/**
	 * Set once a tab's list has been received, so reselecting that tab only replays the completion
	 * message and reuses the cached list; a failed request leaves the flag false so the next
	 * selection requests again.
	 */
	private boolean leftComplete=false;
	private boolean rightComplete=false;
	
	/**
	 * Keys read from each JSON object and reused as keys of the row maps the adapters and click
	 * listeners read.
	 */
	public static final String FIELD_APPKEY="appkey";
	public static final String FIELD_GID="gid";
	public static final String FIELD_CARD_ID="card_id";
	public static final String FIELD_CARD_NAME="card_name";
	public static final String FIELD_ACTIVE_CODE="active_code";
	public static final String FIELD_AWARD_DETAIL="award_detail";
	/**
	 * All visibility changes run here, so the response listeners only post codes instead of
	 * touching views themselves.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case LIST_NODATA:
				mNoData.setVisibility(View.VISIBLE);
				mLoading.setVisibility(View.GONE);
				mNoNet.setVisibility(View.GONE);
				mLeftListView.setVisibility(View.GONE);
				mRightListView.setVisibility(View.GONE);
				break;
			case LIST_FAIL:
				mLoading.setVisibility(View.GONE);
				mNoNet.setVisibility(View.VISIBLE);
				mLeftListView.setVisibility(View.GONE);
				mRightListView.setVisibility(View.GONE);
				break;
			//加载用户卡号列表
			case CARD_LOADING:
				mLoading.setVisibility(View.VISIBLE);
				mNoNet.setVisibility(View.GONE);
				mNoData.setVisibility(View.GONE);
				break;
			//加载用户卡号列表成功
			case LEFT_LIST_COMPLETE:
				leftComplete = true;
				// An empty result still marks the tab complete, so it keeps showing the no-data
				// view on later selections without a new request.
				if(mResult.size()>0){
					mLoading.setVisibility(View.GONE);
					mLeftListView.setVisibility(View.VISIBLE);
					mLeftAdapter.notifyDataSetChanged();
					mNoData.setVisibility(View.GONE);
					mNoNet.setVisibility(View.GONE);
				}else{
					mLoading.setVisibility(View.GONE);
					mLeftListView.setVisibility(View.GONE);
					mLeftAdapter.notifyDataSetChanged();
					mNoData.setVisibility(View.VISIBLE);
					mNoNet.setVisibility(View.GONE);
				}
				break;
			//加载活动预约列表成功
			case RIGHT_LIST_COMPLETE:
				rightComplete = true;
				if(mRightResult.size()>0){
					mRightListView.setVisibility(View.VISIBLE);
					mLoading.setVisibility(View.GONE);
					mRightAdapter.notifyDataSetChanged();
					mNoData.setVisibility(View.GONE);
					mNoNet.setVisibility(View.GONE);
				}else{
					mRightListView.setVisibility(View.GONE);
					mLoading.setVisibility(View.GONE);
					mRightAdapter.notifyDataSetChanged();
					mNoData.setVisibility(View.VISIBLE);
					mNoNet.setVisibility(View.GONE);
				}
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout and the view ids below are looked up by resource name through CommonUtils
		// rather than by generated constants.
		setContentView(CommonUtils.getLayout(this, "gamehall_card"));
		mAsyncRunner=new WyxAsyncRunner(this);
		initControl();
		Intent intent=getIntent();
		// Missing extra defaults to 0; a value of 1 selects the second tab, and 2 or more keeps
		// the first tab already checked in initControl.
		int tab=intent.getIntExtra("tab",0);
		if(tab<2){
			((RadioButton)mGroup.getChildAt(tab)).setChecked(true);
		}
	}
	
	/**
	 * 初始化控件
	 */
	private void initControl() {
		// 返回按钮
		findViewById(CommonUtils.getId(this, "gamehall_card_button_back")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CardFragmentActivity.this.finish();
					}
				});
		
		mLeftListView=(ListView)findViewById(CommonUtils.getId(this,"gamehall_card_list_left"));
		mRightListView=(ListView)findViewById(CommonUtils.getId(this, "gamehall_card_list_right"));
		mLoading=(View)findViewById(CommonUtils.getId(this, "gamehall_card_list_loading"));
		mNoData=(View)findViewById(CommonUtils.getId(this, "gamehall_card_nodata"));
		mNoNet=(View)findViewById(CommonUtils.getId(this, "gamehall_card_nonet"));
		mGroup=(RadioGroup)findViewById(CommonUtils.getId(this,"gamehall_card_group"));
		mLeftView=(View)findViewById(CommonUtils.getId(this, "gamehall_card_left"));
		mRightView=(View)findViewById(CommonUtils.getId(this, "gamehall_card_right"));
		
		// Registered before the first button is checked below, so that check already fires the
		// listener and starts the first tab's load.
		mGroup.setOnCheckedChangeListener(new RadioGroupListener());
		
		mResult=new ArrayList<Map<String,Object>>();
		mLeftAdapter=new CardLeftAdapter(this, mResult);
		mLeftListView.setAdapter(mLeftAdapter);
		mLeftListView.setOnItemClickListener(new LeftListViewItemListener());
		
		mRightResult=new ArrayList<Map<String,Object>>();
		mRightAdapter=new CardRightAdapter(this, mRightResult);
		mRightListView.setAdapter(mRightAdapter);
		mRightListView.setOnItemClickListener(new RightListViewItemListener());
		
		((RadioButton)mGroup.getChildAt(0)).setChecked(true);
		
		// Retry for the no-network view. On the first tab it always requests again, even if
		// leftComplete is set; on the second tab it reruns the tab logic, which checks the network
		// and the cached flag again.
		mNoNet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(mGroup.getCheckedRadioButtonId()==mGroup.getChildAt(0).getId()){
					mHandler.sendEmptyMessage(CARD_LOADING);
					Bundle bundle=FeedBackFragmentActivity.getBundle(CardFragmentActivity.this);
					mAsyncRunner.request("http://games.example/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=card&sdk_cmd=mylist", bundle,new LeftHttpListener());
				}else{
					new RadioGroupListener().onCheckedChanged(mGroup, mGroup.getCheckedRadioButtonId());
				}
			}
		});
	}
	
	/**
	 * 单选按钮事件监听
	 */
	class RadioGroupListener implements RadioGroup.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(RadioGroup arg0, int arg1)
		{
			// Network availability is checked before each selection; without it no request is made
			// and only the no-network view is left visible.
			if(NetWorkHelper.isNetAvailable(CardFragmentActivity.this)){
			if (arg0.getChildAt(0).getId() == arg1)
			{
				mLeftView.setVisibility(View.VISIBLE);
				mRightView.setVisibility(View.GONE);
				// Example: open tab 0 (request), switch to tab 1 (request), back to tab 0, where
				// leftComplete is true, so only LEFT_LIST_COMPLETE is posted and the stored list
				// is shown.
				if(!leftComplete){
					mHandler.sendEmptyMessage(CARD_LOADING);
					Bundle bundle=FeedBackFragmentActivity.getBundle(CardFragmentActivity.this);
					mAsyncRunner.request("http://games.example/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=card&sdk_cmd=mylist", bundle,new LeftHttpListener());
				}else{
					mHandler.sendEmptyMessage(LEFT_LIST_COMPLETE);
				}
			}
			else if (arg0.getChildAt(1).getId() == arg1)
			{
				mLeftView.setVisibility(View.GONE);
				mRightView.setVisibility(View.VISIBLE);
				if(!rightComplete){
					mHandler.sendEmptyMessage(CARD_LOADING);
					Bundle bundle=FeedBackFragmentActivity.getBundle(CardFragmentActivity.this);
					mAsyncRunner.request("http://games.example/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=card&sdk_cmd=mybookedlist", bundle,new RightHttpListener());
				}else{
					mHandler.sendEmptyMessage(RIGHT_LIST_COMPLETE);
				}
			}
			}else{
				mLeftListView.setVisibility(View.GONE);
				mRightView.setVisibility(View.GONE);
				mNoData.setVisibility(View.GONE);
				mLoading.setVisibility(View.GONE);
				mNoNet.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 请求用户卡号列表Listener
	 */
	class LeftHttpListener implements ResponseListener
	{
		@Override
		public void onComplete(String response)
		{
			// Cleared first so a repeated request replaces the previous rows instead of appending
			// to them.
			mResult.clear();
			// The response body is parsed as a JSON array, and each element becomes one row map
			// holding the six keys.
			JSONArray jsonArr = JSONUtils.parse2JSONArray(response);
			List<JSONObject> jsonList = JSONUtils.parse2List(jsonArr);
			for (int i = 0; i < jsonList.size(); i++)
			{
				JSONObject obj = jsonList.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(FIELD_APPKEY, JSONUtils.getString(obj, FIELD_APPKEY));
				map.put(FIELD_GID, JSONUtils.getString(obj, FIELD_GID));
				map.put(FIELD_CARD_ID, JSONUtils.getString(obj, FIELD_CARD_ID));
				map.put(FIELD_CARD_NAME, JSONUtils.getString(obj, FIELD_CARD_NAME));
				// Only the card-number list gets this label prefix on its active code; the shown
				// text therefore differs from the raw server value.
				map.put(FIELD_ACTIVE_CODE,"卡号："+JSONUtils.getString(obj, FIELD_ACTIVE_CODE));
				map.put(FIELD_AWARD_DETAIL, JSONUtils.getString(obj, FIELD_AWARD_DETAIL));
				mResult.add(map);
			}
			mHandler.sendEmptyMessage(LEFT_LIST_COMPLETE);
		}
		
		@Override
		public void onFail(Exception e)
		{
			// Both listeners post the same failure code, so the no-network view cannot tell which
			// tab failed; the retry click uses the checked button to decide what to reload.
			mHandler.sendEmptyMessage(LIST_FAIL);
		}
	}
	
	/**
	 * 请求活动预约列表Listener
	 */
	class RightHttpListener implements ResponseListener
	{
		@Override
		public void onComplete(String response)
		{
			mRightResult.clear();
			JSONArray jsonArr = JSONUtils.parse2JSONArray(response);
			List<JSONObject> jsonList = JSONUtils.parse2List(jsonArr);
			for (int i = 0; i < jsonList.size(); i++)
			{
				JSONObject obj = jsonList.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(FIELD_APPKEY, JSONUtils.getString(obj, FIELD_APPKEY));
				map.put(FIELD_GID, JSONUtils.getString(obj, FIELD_GID));
				map.put(FIELD_CARD_ID, JSONUtils.getString(obj, FIELD_CARD_ID));
				map.put(FIELD_CARD_NAME, JSONUtils.getString(obj, FIELD_CARD_NAME));
				// Booked-activity rows carry no active code, only the five other keys.
				map.put(FIELD_AWARD_DETAIL, JSONUtils.getString(obj, FIELD_AWARD_DETAIL));
				mRightResult.add(map);
			}
			mHandler.sendEmptyMessage(RIGHT_LIST_COMPLETE);
		}
		
		@Override
		public void onFail(Exception e)
		{
			mHandler.sendEmptyMessage(LIST_FAIL);
		}
	}
	
	/**
	 * 卡号点击事件监听器
	 */
	class LeftListViewItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Bundle bundle=FeedBackFragmentActivity.getBundle(CardFragmentActivity.this);
			// The position indexes the same list the adapter displays, so the row matches what the
			// user tapped as long as the list is not refilled in between.
			Map<String,Object>map=mResult.get(position);
			// The card id is added to the common request parameters and sent with them to the
			// detail page.
			bundle.putString("cardid", map.get(FIELD_CARD_ID).toString());
			String url="http://games.example/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=card&sdk_cmd=detail";
			// The base URL already contains a query, so the "&" branch is the one taken; the other
			// branch only matters if the base URL is changed to one without a query.
			if(url.contains("?")){
				url=url+"&"+WyxUtil.encodeUrl(bundle);
			}else{
				url=url+"?"+WyxUtil.encodeUrl(bundle);
			}
			Intent intent=new Intent();
			intent.putExtra("url", url);
			// The card name from the row becomes the title of the web view activity.
			intent.putExtra("title",map.get(FIELD_CARD_NAME).toString());
			intent.setClass(CardFragmentActivity.this, UniversalWebviewActivity.class);
			startActivity(intent);
		}

		
	}
	
	/**
	 * 活动预约点击事件监听器
	 */
	class RightListViewItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Bundle bundle=FeedBackFragmentActivity.getBundle(CardFragmentActivity.this);
			// Same detail flow as the card-number list, but the row comes from the booked-activity
			// list.
			Map<String,Object>map=mRightResult.get(position);
			bundle.putString("cardid", map.get(FIELD_CARD_ID).toString());
			String url="http://games.example/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=card&sdk_cmd=detail";
			if(url.contains("?")){
				url=url+"&"+WyxUtil.encodeUrl(bundle);
			}else{
				url=url+"?"+WyxUtil.encodeUrl(bundle);
			}
			Intent intent=new Intent();
			intent.putExtra("url", url);
			intent.putExtra("title",map.get(FIELD_CARD_NAME).toString());
			intent.setClass(CardFragmentActivity.this, UniversalWebviewActivity.class);
			startActivity(intent);
		}

		
	}
}
