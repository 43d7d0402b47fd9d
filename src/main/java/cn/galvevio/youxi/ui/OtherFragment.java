/*
 * Builds a list page that starts with three fixed rows, each opening a native activity, and can
 * append rows from a remote module list, which open in a web view. onActivityCreated fills the
 * fixed rows, attaches the adapter, then builds the request parameters and gives them to a
 * CacheManager. The CacheManager's callback parses a JSON array into MineModel rows and sends a
 * message to the handler, which refreshes the adapter. A boolean kept in private SharedPreferences
 * decides whether a response is displayed or only recorded. A click routes on the row's
 * shouldJumpHTML5 flag and jumpDestinationClass, then logs a statistics event.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import cn.galvevio.youxi.app.UniversalWebviewActivity;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.MD5Util;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.WyxUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherFragment extends ListFragment {

	String TAG = "OtherFragment";

	/**
	 * The array order sets the order of the fixed rows, at positions 0 to 2. fillWithFixItems
	 * compares against these exact strings, so a changed string with no matching comparison leaves
	 * its row with a null id and no destination.
	 */
	public static final String[] TITLES = { "存卡箱", "消息中心", "客服反馈" };
	/**
	 * Backing list shared by reference with mineAdapter: fixed rows come first and network rows
	 * are appended after them, so a list index equals the clicked position.
	 */
	ArrayList<MineModel> titles;
	MineAdapter mineAdapter;
	SharedPreferences mSharedPreferences;
	public CacheManager cacheManager;
	CacheConfig moduleListConfig;

	/**
	 * The message content and what are ignored: any message only redraws the list from titles.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mineAdapter.notifyDataSetChanged();
			super.handleMessage(msg);
		};
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		getListView().setCacheColorHint(Color.TRANSPARENT);
		titles = new ArrayList<MineModel>();

		// The preferences file is named TAG plus "hasnetworkdata", i.e.
		// "OtherFragmenthasnetworkdata", and only holds the boolean read in the callback.
		mSharedPreferences = getActivity().getSharedPreferences(TAG + "hasnetworkdata", Context.MODE_PRIVATE);
		// Fixed rows are added before the adapter is set, so the first draw already shows them.
		fillWithFixItems();
		mineAdapter = new MineAdapter(getActivity(), titles);
		setListAdapter(mineAdapter);

		moduleListConfig = new CacheConfig("https://i.game.weibo.cn/appsvc/sdksvc.php");
		moduleListConfig.addParams("sdk_ver", "sinasdk1");
		moduleListConfig.addParams("sdk_cmd", "mymodulelist");
		moduleListConfig.addParams("sdk_category", "module");

		// The IMEI is sent two ways: as an MD5 digest and as Base64 with DEFAULT flags, which adds
		// line breaks including a trailing newline.
		String machineid = PhoneUtils.getIMEI(getActivity());
		String machineidbase64 = new String(Base64.encode(machineid.getBytes(), Base64.DEFAULT));
		String appkey = WyxUtil.getApplicationMetaData(getActivity(), "WYX_APPKEY");
		moduleListConfig.addParams("uid", Wyx.getInstance(getActivity()).getLoginUID(getActivity()));
		moduleListConfig.addParams("token", Wyx.getInstance(getActivity()).getToken());
		moduleListConfig.addParams("machineid", MD5Util.encrypt(machineid));
		moduleListConfig.addParams("machineidbase64", machineidbase64);
		moduleListConfig.addParams("appkey", appkey);
		moduleListConfig.addParams("channelid", ChannelUtils.getChannelID(getActivity()));

		// doError is empty, so a failed load leaves only the fixed rows on screen.
		cacheManager = new CacheManager(getActivity(), moduleListConfig, new CacheResponse() {

			@Override
			public void doResonse(Object json) {
				Log.i(TAG, "data for mine page is :" + json.toString());

				// Network items are only shown once a previous response has been received
				if (mSharedPreferences.getBoolean("hasnetworkdata", false)) {
					JSONArray jsonArray;
					try {
						// If parsing fails partway through, rows added so far stay in titles but
						// no refresh message is sent.
						jsonArray = new JSONArray(json.toString());
						for (int i = 0; i < jsonArray.length(); i++) {
							MineModel mineModel = getMineModel((JSONObject) jsonArray.get(i));
							// Marks server rows so onListItemClick opens their url in
							// UniversalWebviewActivity and not a native screen.
							mineModel.shouldJumpHTML5 = true;
							titles.add(mineModel);
						}
						handler.sendEmptyMessage(1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// commit writes synchronously, and nothing in this class resets the flag, so
					// every later response takes the display branch.
					SharedPreferences.Editor editor = mSharedPreferences.edit();
					editor.putBoolean("hasnetworkdata", true);
					editor.commit();
				}
			}

			@Override
			public void doError(TaskResult result) {
			}
		});
	}

	/**
	 * Example: index 0, "存卡箱", gets id "-1" and CardFragmentActivity; "消息中心" gets "-3", and "客服反馈"
	 * gets "-4". addStatLog later reports these ids as mineId.
	 */
	private void fillWithFixItems() {
		for (int i = 0; i < TITLES.length; ++i) {
			MineModel mineModel = new MineModel();
			mineModel.name = TITLES[i];
			if (TITLES[i].equals("消息中心")) {
				mineModel.id = "-3";
				mineModel.jumpDestinationClass = MessageCenterActivity.class;
			} else if (TITLES[i].equals("存卡箱")) {
				mineModel.id = "-1";
				mineModel.jumpDestinationClass = CardFragmentActivity.class;
			} else if (TITLES[i].equals("客服反馈")) {
				mineModel.id = "-4";
				mineModel.jumpDestinationClass = FeedBackFragmentActivity.class;
			}
			titles.add(mineModel);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes titles directly, because the list has no header rows.
		MineModel mineModel = titles.get(position);
		if (mineModel.shouldJumpHTML5) {
			Intent intent = new Intent();
			// The web view receives the row's url as "url" and its name as "title".
			intent.putExtra("url", mineModel.url);
			intent.putExtra("title", mineModel.name);
			intent.setClass(getActivity(), UniversalWebviewActivity.class);
			getActivity().startActivity(intent);
		} else {
			if (mineModel.jumpDestinationClass != null) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), mineModel.jumpDestinationClass);
				getActivity().startActivity(intent);
			} else {
				// A row with no destination starts nothing and is not logged.
				return;
			}
		}
		// Logs only after an activity was started. Example: tapping "客服反馈" logs mineIndex "2" and
		// mineId "-4".
		addStatLog(String.valueOf(position), mineModel.id);
	}
	
	/**
	 * 记录log
	 * 
	 * @param index
	 */
	private void addStatLog(String index, String mineId) {
		// LinkedHashMap keeps the keys in the order they are put when handed to StatClickAgent.
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
		paramMap.put("type", "mineClick");
		paramMap.put("mineIndex", index);
		paramMap.put("mineId", mineId);
		paramMap.put("currentTime", DateUtils.getCurrentTime());
		paramMap.put("uid", Wyx.getInstance(getActivity()).getLoginUID(getActivity()));
		StatClickAgent.onEvent(getActivity(), paramMap);
	}

	/**
	 * JSON转化bean
	 * 
	 * @param itemObj
	 * @return
	 */
	private MineModel getMineModel(JSONObject itemObj) {
		// Copies each string field by its JSON key through JSONUtils.getString.
		// jumpDestinationClass and shouldJumpHTML5 are left unset; the caller sets the flag.
		MineModel mineModel = new MineModel();
		mineModel.modifytime = JSONUtils.getString(itemObj, "modifytime");
		mineModel.createtime = JSONUtils.getString(itemObj, "createtime");
		mineModel.position = JSONUtils.getString(itemObj, "position");
		mineModel.id = JSONUtils.getString(itemObj, "id");
		mineModel.createuser = JSONUtils.getString(itemObj, "createuser");
		mineModel.name = JSONUtils.getString(itemObj, "name");
		mineModel.modifyuser = JSONUtils.getString(itemObj, "modifyuser");
		mineModel.pic = JSONUtils.getString(itemObj, "pic");
		mineModel.url = JSONUtils.getString(itemObj, "url");
		return mineModel;
	}

	/**
	 * Plain row holder: fixed rows use name, id and jumpDestinationClass, while server rows fill
	 * the string fields and use url for the web view.
	 */
	class MineModel {
		Class<?> jumpDestinationClass;
		boolean shouldJumpHTML5;
		String id;
		String url;
		String createtime;
		String position;
		String createuser;
		String modifytime;
		String name;
		String modifyuser;
		String pic;
	}
}
