/*
 * Builds the rows of the event list and opens the detail screen when one is tapped. setData
 * flattens an optional forecast event and the event list into mList, adding title rows and
 * recording their positions in mTagList. getItemViewType reads those positions back so getView
 * picks a title, banner or event layout. Banner and event taps start ActDetailActivity with the
 * row's id, then log a click through StatClickAgent. Event rows show a date that getFormatStr
 * chooses from the validity range.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.MapUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ActivityAdapter extends BaseAdapter {
private Activity mInstance = null;
private ArrayList<HashMap<String, String>> mList = null;
private ImageLoader mImageLoader = null;
/**
 * Forecast event; when null every row is an event and getItemViewType ignores mTagList.
 */
private HashMap<String, String> mForecastItem = null;
final int TYPE_BANNER = 0;
final int TYPE_EVENT = 1;
final int TYPE_TAG = 2;
/**
 * Positions of title rows, stored as strings and filled by setData.
 */
private ArrayList<String> mTagList = new ArrayList<String>();

public ActivityAdapter(Activity instance, ArrayList<HashMap<String, String>> list, HashMap<String, String> forecastItem) {
    mInstance = instance;
    mImageLoader = new ImageLoader(instance, (CommonUtils.getDrawable(instance, "gamehall_avtivity_def_large")));
    setData(list, forecastItem);
}

@Override
public int getCount() {
    return mList.size();
}

@Override
public Object getItem(int position) {
    return mList.get(position);
}

@Override
public long getItemId(int position) {
    return position;
}

/**
 * With a forecast and three events, mList becomes forecast title, forecast, all-events title, then
 * the three events, with title positions 0 and 2. With a forecast and no events it holds just the
 * forecast title and forecast, title position 0. With no forecast it holds the events alone. A new
 * list is built each call, so later adds to or removals from the caller's list do not reach this
 * adapter.
 */
public void setData(ArrayList<HashMap<String, String>> list, HashMap<String, String> forecastItem) {
    mList = new ArrayList<HashMap<String, String>>();
    mForecastItem = forecastItem;
    HashMap<String, String> forecastTitle = new HashMap<String, String>();
    forecastTitle.put("text", "活动预告");
    HashMap<String, String> allEventsTitle = new HashMap<String, String>();
    allEventsTitle.put("text", "全部活动");
    if (null != mForecastItem) {
        if (null != list && list.size() > 0) {
            mTagList.add("0");
            mTagList.add("2");
            mList.add(forecastTitle);
            mList.add(forecastItem);
            mList.add(allEventsTitle);
        } else {
            mTagList.add("0");
            mList.add(forecastTitle);
            mList.add(forecastItem);
        }
    } else {
        mTagList.clear();
    }
    if (null != list) {
        mList.addAll(list);
    }
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
    final int index = position;
    ViewHolderBanner holderBanner = null;
    ViewHolderEvent holderEvent = null;
    ViewHolderTag holderTag = null;
    final HashMap<String, String> item = mList.get(index);
    // The type chooses both layout and holder class; ListView only hands back a convertView built
    // for the same type, so the tag casts below match.
    int vtype = getItemViewType(position);
    if (convertView == null) {
        switch (vtype) {
        case TYPE_BANNER:
            convertView = LayoutInflater.from(mInstance).inflate(CommonUtils.getLayout(mInstance, "gamehall_activity_topitem_view"), null);
            holderBanner = new ViewHolderBanner();
            holderBanner.imageView = (ImageView) convertView.findViewById(CommonUtils.getId(mInstance, "imageView"));
            convertView.setTag(holderBanner);
            break;
        case TYPE_EVENT:
            convertView = LayoutInflater.from(mInstance).inflate(CommonUtils.getLayout(mInstance, "gamehall_activity_item_view"), null);
            holderEvent = new ViewHolderEvent();
            holderEvent.titleView = (TextView) convertView.findViewById(CommonUtils.getId(mInstance, "title"));
            holderEvent.descView = (TextView) convertView.findViewById(CommonUtils.getId(mInstance, "desc"));
            holderEvent.dateView = (TextView) convertView.findViewById(CommonUtils.getId(mInstance, "date"));
            holderEvent.indicatorView = (ImageView) convertView.findViewById(CommonUtils.getId(mInstance, "indicator"));
            holderEvent.logoView = (ImageView) convertView.findViewById(CommonUtils.getId(mInstance, "logoView"));
            convertView.setTag(holderEvent);
            break;
        case TYPE_TAG:
            convertView = LayoutInflater.from(mInstance).inflate(CommonUtils.getLayout(mInstance, "gamehall_activity_tagitem_view"), null);
            holderTag = new ViewHolderTag();
            holderTag.textView = (TextView) convertView.findViewById(CommonUtils.getId(mInstance, "tagView"));
            convertView.setTag(holderTag);
            break;
        default:
            break;
        }

    } else {
        switch (vtype) {
        case TYPE_BANNER:
            holderBanner = (ViewHolderBanner) convertView.getTag();
            break;
        case TYPE_EVENT:
            holderEvent = (ViewHolderEvent) convertView.getTag();
            break;
        case TYPE_TAG:
            holderTag = (ViewHolderTag) convertView.getTag();
            break;
        default:
            break;
        }
    }

    switch (vtype) {
    case TYPE_BANNER:
        // The banner uses the large picture path; event rows use picfullpath.
        mImageLoader.displayImage("activity" + MapUtils.getString(item, "id"), MapUtils.getString(item, "largepicfullpath"), holderBanner.imageView);
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDetails(index, MapUtils.getString(item, "id"));
            }
        });
        break;
    case TYPE_EVENT:
        holderEvent.titleView.setText(MapUtils.getString(item, "evtname"));
        holderEvent.descView.setText(MapUtils.getString(item, "evtdesc"));
        holderEvent.dateView.setText(MapUtils.getString(item, "validfrom"));
        mImageLoader.displayImage("activity" + MapUtils.getString(item, "id"), MapUtils.getString(item, "picfullpath"), holderEvent.logoView);
        String startTime = MapUtils.getString(item, "validfrom");
        String endTime = MapUtils.getString(item, "validto");
        // Replaces the raw start time set above with the formatted status string.
        holderEvent.dateView.setText(getFormatStr(startTime, endTime));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetails(index, MapUtils.getString(item, "id"));
            }
        });
        break;
    case TYPE_TAG:
        holderTag.textView.setText(MapUtils.getString(item, "text"));
        // Title rows get no click handler, so tapping them does nothing.
        convertView.setOnClickListener(null);
        break;
    default:
        break;
    }
    return convertView;
}

/**
 * position is the adapter position, counting title rows and the banner.
 */
private void showDetails(int position, String eventid) {
    Intent intent = new Intent();
    intent.putExtra("title", "活动详情");
    intent.putExtra("eventid", eventid);
    intent.setClass(mInstance, ActDetailActivity.class);
    mInstance.startActivity(intent);
    addStatLog(position);
}

/**
 * stat log
 * 
 * @param activityIndex
 */
private void addStatLog(int activityIndex) {
    // Reads the id from the tapped row in mList. With a forecast the first event logs
    // activityIndex 3, after two title rows and the banner.
    int activityId = MapUtils.getInteger(mList.get(activityIndex), "id");
    LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
    paramMap.put("type", "activityClick");
    paramMap.put("activityId", String.valueOf(activityId));
    paramMap.put("activityIndex", String.valueOf(activityIndex));
    paramMap.put("currentTime", DateUtils.getCurrentTime());
    paramMap.put("uid", Wyx.getInstance(mInstance).getLoginUID(mInstance));
    StatClickAgent.onEvent(mInstance, paramMap);
}

/**
 * Without a forecast every row is TYPE_EVENT. With a forecast, the stored title positions are TYPE_TAG
 * and position 1 is the TYPE_BANNER banner.
 */
@Override
public int getItemViewType(int position) {

    int type = TYPE_EVENT;
    if (null != mForecastItem) {
        if (mTagList.contains(String.valueOf(position))) {
            type = TYPE_TAG;
        } else {
            if (position == 1)
                type = TYPE_BANNER;
        }
    }
    return type;
}

@Override
public int getViewTypeCount() {
    // Three layouts with a forecast (title, banner, event), otherwise only event rows.
    return null != mForecastItem ? 3 : 1;
}

private Calendar getCalendar(String str) {
    // Parses the text with the pattern yyyy-MM-dd HH:mm:ss through DateUtils and wraps it in a
    // Calendar for field access.
    Date date = DateUtils.str2Date(str, "yyyy-MM-dd HH:mm:ss");
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return calendar;
}

/**
 * If the current time is past the end, the end date is shown with 已结束; otherwise the start date is
 * shown with 已开始, including events not yet begun. Calendar months are zero-based, hence the +1.
 * Fields are not zero-padded, so month index 2 and day 5 print as 3-5 after the year.
 */
private String getFormatStr(String startTime, String endTime) {
    Calendar start = getCalendar(startTime);
    Calendar end = getCalendar(endTime);
    long endTimeLong = end.getTimeInMillis();
    long currentTimeLong = System.currentTimeMillis();
    StringBuffer sb = new StringBuffer();
    if (currentTimeLong - endTimeLong > 0) {
        sb.append(end.get(Calendar.YEAR)).append("-").append(end.get(Calendar.MONTH) + 1).append("-").append(end.get(Calendar.DAY_OF_MONTH)).append(" ").append("已结束");
    } else {
        sb.append(start.get(Calendar.YEAR)).append("-").append(start.get(Calendar.MONTH) + 1).append("-").append(start.get(Calendar.DAY_OF_MONTH)).append(" ").append("已开始");
    }
    return sb.toString();
}

/**
 * Holders for the three row layouts, kept as view tags so recycled rows skip findViewById.
 */
class ViewHolderBanner {
    public ImageView imageView;
}

class ViewHolderEvent {
    public TextView titleView;
    public TextView descView;
    public TextView dateView;
    public ImageView indicatorView;
    public ImageView logoView;

}

class ViewHolderTag {
    public TextView textView;
}

}
