/*
 * Shows the signed-in user's messages in a pull-to-refresh list and opens a detail screen when a
 * row is tapped. onCreate starts loading at once. onRefresh and onLoadMore wait two seconds and
 * then call loaddata, which sends a list request. Its response callback parses each JSON item into
 * a MessageCenterModel and appends it to mMessages, the same list the adapter reads. The callback
 * reports the outcome by sending NODATA, FAIL, COMPLETE or ALLDATALOADED to mHandler, which stops
 * the list's spinners and sets its footer state. Tapping an unread personal message also sends an
 * update request through markMessageRead and flags the model read locally.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import cn.galvevio.youxi.app.FloatView;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.ui.pulltorefresh_reload_listview.XListView;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.MD5Util;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.WyxUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageCenterActivity extends Activity implements XListView.IXListViewListener,AdapterView.OnItemClickListener
{
	private String TAG = "MessageCenterActivity";
	XListView listView;
	MessageCenterAdapter messageCenterAdapter;
	/**
	 * The adapter holds this same list instance, so items loaddata adds here show up once
	 * notifyDataSetChanged is called.
	 */
	ArrayList<MessageCenterModel> mMessages = new ArrayList<MessageCenterModel>();
	/**
	 * Created during activity construction, so it runs messages on the main thread's looper; the
	 * list view and adapter are only touched from here, whatever thread the response callback runs
	 * on.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Both the refresh and load-more spinners are stopped for every outcome, before the
			// footer state is chosen.
			onLoadComplete();
			switch (msg.what)
			{
			case NODATA:
				listView.onNoData();
				break;
			case FAIL:
				listView.onFail();
				break;
			case COMPLETE:
				messageCenterAdapter.notifyDataSetChanged();
				// Turns pull-up loading back on; onRefresh turned it off while the refresh was
				// pending.
				listView.setPullLoadEnable(true);
				break;
			case ALLDATALOADED:
				messageCenterAdapter.notifyDataSetChanged();
				listView.onNoMoreData();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The what codes loaddata sends to mHandler. They are declared after the handler, but the
	 * handler only reads them when a message arrives.
	 */
	final int NODATA = 3;
	final int FAIL = 4;
	final int COMPLETE = 5;	
	final int ALLDATALOADED = 6;
	final int INITPAGE = 1;
	/**
	 * Items asked for per request; refresh always sends this size with page INITPAGE.
	 */
	final int SIZE = 2000;
	
	/**
	 * Next page loadmore requests. After a refresh that leaves more items on the server, the
	 * callback sets it to 2; after such a load-more, it adds one.
	 */
	private int page = INITPAGE;//请求页面的页码,第一页是1，第二页是2 .....
	private int size = SIZE;//每一页的条目数
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 隐藏状态栏
		setContentView(CommonUtils.getLayout(MessageCenterActivity.this,"gamehall_messagecenter_layout"));
		findViewById(CommonUtils.getId(MessageCenterActivity.this,"gamehall_universal_activity_backbtn")).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View paramView)
			{
				MessageCenterActivity.this.finish();
			}
		});
		listView = (XListView) findViewById(CommonUtils.getId(MessageCenterActivity.this,"gamehall_messagecenter_listview"));
		listView.setOnItemClickListener(this);
		messageCenterAdapter = new MessageCenterAdapter(MessageCenterActivity.this,mMessages);
		listView.setAdapter(messageCenterAdapter);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(MessageCenterActivity.this);
		// Starts the first load without waiting for a user pull, after the adapter and listener
		// are in place.
		listView.startRefreshImmediately();
	}
	
	/**
	 * Called at the start of every handler message, so no spinner keeps running after a result.
	 */
	private void onLoadComplete()
	{
		 listView.stopRefresh();
		 listView.stopLoadMore();
	}
	
	/**
	 * 下拉刷新
	 */
	public void onRefresh()
	 {
		  // Pull-up loading stays off until a COMPLETE message turns it on again, so no load-more
		  // starts while this refresh is pending.
		  listView.setPullLoadEnable(false);
		  // The request is issued two seconds after the pull, and the runnable runs on mHandler's
		  // thread.
		  mHandler.postDelayed(new Runnable()
		  {
		         public void run()
		         {
		           refresh();
		         } 
		  }, 2000);
	 }
	/**
	 * 上拉加载
	 */
	public void onLoadMore()
	 {
		  mHandler.postDelayed(new Runnable()
		  {
		         public void run()
		         {
		          loadmore();
		         } 
		  }, 2000);
	 }
	
	/**
	 * One parsed message. Every field holds the raw string from the server JSON, and the static
	 * constants are the codes that type, multi and status are compared against.
	 */
	class MessageCenterModel
	{
		//消息id
		String id;
		
		//消息标题
		String name;
		
		//消息类型，0表示系统消息，1表示卡券消息，2表示活动消息
		final static String SYSTEMMESSAGE = "0";
		final static String CARDMESSAGE = "1";
		final static String ACTIVITYMESSAGE = "2";
		String type;

		//是否群发消息,0:否，1:是
		// 0代表单独发送给个人的消息，1代表发送给全体用户的消息
		final static String MESSAGESENTTOPERSONAL = "0";
		final static String MESSAGESENTTOALL = "1";
		String multi;
		
		//相关对象id
		String entryid;

		/**
		 * 是否已读
		 * 0：未读
		 * 1：已读
		 */
		final static String MESSAGEUNREAD = "0";
		final static String MESSAGEREAD = "1";
		String status;
		
		/**
		 * 详细内容
		 */
		String msg;
		
		/**
		 * 省略内容
		 */
		String abbreviatedMsg;
		
		String createtime;
	}
	
	/**
	 * 向服务器标记消息为已读
	 */
	public void markMessageRead(String multi, String msgid)
	{
		// Sends the same device and login parameters as loaddata, but with sdk_cmd update and the
		// message's multi and msgid. The response is only logged, so the caller changes the local
		// status itself.
		CacheConfig config = new CacheConfig("https://i.gamesvc.example/appsvc/sdksvc.php");
		config.setStrategy(0);
		config.addParams("sdk_ver", "sinasdk1");
		config.addParams("sdk_cmd", "update");
		config.addParams("sdk_category", "message");
		config.addParams("multi", multi);
		config.addParams("msgid", msgid);
		String machineid = PhoneUtils.getIMEI(this);
		// The device id is sent twice: MD5-hashed as machineid and Base64-encoded as
		// machineidbase64.
		String machineidbase64 = new String(Base64.encode(machineid.getBytes(),
				Base64.DEFAULT));
		String appkey = WyxUtil.getApplicationMetaData(this, "WYX_APPKEY");
		config.addParams("uid",
				Wyx.getInstance(MessageCenterActivity.this).getLoginUID(MessageCenterActivity.this));
		config.addParams("token", Wyx.getInstance(MessageCenterActivity.this).getToken());
		config.addParams("machineid", MD5Util.encrypt(machineid));
		config.addParams("machineidbase64", machineidbase64);
		config.addParams("appkey", appkey);
		config.addParams("channelid",
				ChannelUtils.getChannelID(MessageCenterActivity.this));
		// The CacheManager is not kept in a field, and only its callbacks see the result.
		new CacheManager(MessageCenterActivity.this, config,
				new CacheResponse()
				{
					@Override
					public void doResonse(Object json)
					{
						Log.i(TAG, "markMessageRead json is " + json.toString());
					}

					@Override
					public void doError(TaskResult result)
					{
						Log.i(TAG, "markMessageRead error result is "
								+ result.errorMsg);
					}
				});
	}
	
	@Override
	protected void onDestroy()
	{
		//退出消息中心的时候，刷新小红点
		FloatView.getFloatView(MessageCenterActivity.this).checkNewMessage();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// listview头部会占一个条目，所以这里位置要减去一
		if(position -1 >= 0 && position -1 < messageCenterAdapter.getDataSource().size())
		{
			// Example: the first message row arrives as position 1 and reads index 0. A tap on the
			// header (position 0) or beyond the data fails the check above and does nothing.
			MessageCenterModel msgModel = messageCenterAdapter.getDataSource().get(position -1);
			// 只更新单发的消息
			if(msgModel.multi.equals(MessageCenterModel.MESSAGESENTTOPERSONAL) && msgModel.status.equals(MessageCenterModel.MESSAGEUNREAD))
			{
				// Only personal, unread messages are reported to the server. Group messages only
				// get their dot hidden on screen.
				markMessageRead(msgModel.multi, msgModel.id);
				// Changing the shared model keeps the dot hidden when the adapter redraws this
				// row.
				msgModel.status = MessageCenterModel.MESSAGEREAD;
			}
			// Hides the dot on the tapped row directly, for every message type, without waiting
			// for a redraw.
			view.findViewById(CommonUtils.getId(MessageCenterActivity.this, "unreadreddot")).setVisibility(View.INVISIBLE);
			// A type other than the three known codes opens nothing.
			if(msgModel.type.equals(MessageCenterModel.SYSTEMMESSAGE))
			{
				Intent intent = new Intent();
				intent.setClass(MessageCenterActivity.this, SystemMessageActivity.class);
				intent.putExtra("title", msgModel.name);
				intent.putExtra("time", msgModel.createtime);
				intent.putExtra("body", msgModel.msg);
				MessageCenterActivity.this.startActivity(intent);
			}
			else if(msgModel.type.equals(MessageCenterModel.CARDMESSAGE))
			{
				Intent intent = new Intent();
				// 卡券页面
				intent.putExtra("tab", 1);
				intent.setClass(MessageCenterActivity.this, CardFragmentActivity.class);
				startActivity(intent);
			}
			else if(msgModel.type.equals(MessageCenterModel.ACTIVITYMESSAGE))
			{
				Intent intent = new Intent();
				intent.putExtra("eventid", msgModel.entryid);
				intent.putExtra("title", "活动详情");
				intent.setClass(MessageCenterActivity.this, ActDetailActivity.class);
				MessageCenterActivity.this.startActivity(intent);
			}
		}
	}
	
	/**
	 * Copies each JSON field into a new model and builds abbreviatedMsg for the row. Text over 30
	 * characters becomes its first 30 plus "...": a 45-character msg shows as 33 characters, and
	 * 30 or fewer are kept whole.
	 */
	private MessageCenterModel getMessageCenterModel(JSONObject itemObj)
	{
		MessageCenterModel messageCenterModel = new MessageCenterModel();
		messageCenterModel.id = JSONUtils.getString(itemObj,"id");
		messageCenterModel.name = JSONUtils.getString(itemObj,"name");
		messageCenterModel.type = JSONUtils.getString(itemObj,"type");
		messageCenterModel.multi = JSONUtils.getString(itemObj,"multi");
		messageCenterModel.entryid = JSONUtils.getString(itemObj,"entryid");
		messageCenterModel.status = JSONUtils.getString(itemObj,"status");
		messageCenterModel.msg = JSONUtils.getString(itemObj,"msg");
		if(messageCenterModel.msg.length() > 30)
		{
			messageCenterModel.abbreviatedMsg = messageCenterModel.msg.substring(0, 30) + "...";
		}
		else
		{
			messageCenterModel.abbreviatedMsg = messageCenterModel.msg;
		}
		messageCenterModel.createtime = JSONUtils.getString(itemObj,"createtime");
		return messageCenterModel;
	}
	
	/**
	 * 刷新
	 */
	public void refresh()
	{
		// Always restarts from page INITPAGE; flag 0 tells loaddata to clear mMessages before
		// filling it.
		loaddata(INITPAGE,SIZE,0);
	}
	
	
	/**
	 * 加载更多内容
	 */
	public void loadmore()
	{
		// flag 1 appends to what is already in mMessages, starting from the stored page.
		loaddata(page,size,1);
	}
	
	/**
	 * @param page
	 *            请求页面的页码,第一页是1，第二页是2
	 * @param size
	 *            每一页的条目数
	 */
	private void loaddata(int page, int size, int flag)
	{
		CacheConfig config = new CacheConfig("https://i.gamesvc.example/appsvc/sdksvc.php");
		config.setStrategy(0);
		config.addParams("sdk_ver", "sinasdk1");
		config.addParams("sdk_cmd", "list");
		config.addParams("sdk_category", "message");
		config.addParams("page", page);
		config.addParams("size", size);
		String machineid = PhoneUtils.getIMEI(this);
		String machineidbase64 = new String(Base64.encode(machineid.getBytes(),
				Base64.DEFAULT));
		String appkey = WyxUtil.getApplicationMetaData(this, "WYX_APPKEY");
		config.addParams("uid",
				Wyx.getInstance(MessageCenterActivity.this).getLoginUID(this));
		config.addParams("token", Wyx.getInstance(MessageCenterActivity.this)
				.getToken());
		config.addParams("machineid", MD5Util.encrypt(machineid));
		config.addParams("machineidbase64", machineidbase64);
		config.addParams("appkey", appkey);
		config.addParams("channelid",
				ChannelUtils.getChannelID(MessageCenterActivity.this));
		new CacheManager(MessageCenterActivity.this, config,
				new CacheResponse()
				{
					@Override
					public void doResonse(Object json)
					{
						if(mMessages != null && flag == 0)
						{
							// Cleared before parsing, and the adapter is told at once. If parsing
							// then fails, the list holds only the items added before the failure.
							mMessages.clear();
							messageCenterAdapter.notifyDataSetChanged();
						}
						try
						{
							JSONObject jsonObject = new JSONObject(
									json.toString());
							// count is the server's total. It is compared with the number of items
							// now held to pick the outcome: with count 5, holding 3 sends COMPLETE
							// and holding 5 sends ALLDATALOADED.
							int totalCount = jsonObject
									.getInt("count");
							// 取出data数组，然后遍历
							JSONArray jsonArray = jsonObject
									.getJSONArray("data");
							if (jsonArray.length() > 0)
							{
								for (int index = 0; index < jsonArray.length(); index++)
								{
									MessageCenterModel messageCenterModel = getMessageCenterModel((JSONObject)jsonArray.get(index));
									mMessages.add(messageCenterModel);
								}
							}
							// Checks the whole list, not just this page, since a load-more keeps
							// earlier pages in mMessages.
							if (mMessages.size() == 0)
							{
								mHandler.sendEmptyMessage(NODATA);
							}
							// 如果集合元素个数小于总个数，继续加载
							else if (mMessages.size() < totalCount)
							{
								if(flag == 0)
								{
									// A refresh fetched page 1, so the next load-more asks for
									// page 2; a load-more instead moves one page on.
									MessageCenterActivity.this.page = 2;
									// After a refresh, a new adapter is built over the same
									// mMessages list and reattached to the list view.
									messageCenterAdapter = new MessageCenterAdapter(MessageCenterActivity.this,mMessages);
									listView.setAdapter(messageCenterAdapter);
								}
								else
								{
									MessageCenterActivity.this.page++;
								}
								mHandler.sendEmptyMessage(COMPLETE);
							}
							else if (mMessages.size() >= totalCount)
							{
								mHandler.sendEmptyMessage(ALLDATALOADED);
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
							// A missing or non-numeric count, or a missing data array, also throws
							// here, so each of these ends as FAIL.
							mHandler.sendEmptyMessage(FAIL);
						}
					}

					@Override
					public void doError(TaskResult result)
					{
						// A failed request reaches the list through the same FAIL path as a parse
						// error.
						mHandler.sendEmptyMessage(FAIL);
					}
				});
	}

}
