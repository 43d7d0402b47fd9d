/*
 * Backs the event detail list: each row shows a text description and, when the row has an image
 * path, a picture loaded through ImageLoader; rows are display-only.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ActDetailAdapter extends BaseAdapter {

private Activity mInstance = null;
private ArrayList<HashMap<String, String>> mList = null;
private ImageLoader mImageLoader = null;

/**
 * Keeps the given list by reference; the activity passes cached rows here and later swaps in fresh
 * ones through setData.
 */
public ActDetailAdapter(Activity instance, ArrayList<HashMap<String, String>> list) {
    mInstance = instance;
    mList = list;
    mImageLoader = new ImageLoader(instance, (CommonUtils.getDrawable(instance, "gamehall_avtivity_def_large")));
}

/**
 * set new data
 * 
 * @param list
 */
public void setData(ArrayList<HashMap<String, String>> list) {
    // Only swaps the reference; the caller must then call notifyDataSetChanged, as
    // ActDetailActivity's handler does.
    mList = list;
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

@Override
public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    final HashMap<String, String> item = mList.get(position);
    // Rows are inflated once and reused through the ViewHolder kept as the view tag, so lookups
    // are not repeated on scroll.
    if (convertView == null) {
        convertView = LayoutInflater.from(mInstance).inflate(CommonUtils.getLayout(mInstance, "gamehall_activity_detail_item"), null);
        viewHolder = new ViewHolder();
        viewHolder.contentView = (TextView) convertView.findViewById(CommonUtils.getId(mInstance, "textView"));
        viewHolder.logoView = (ImageView) convertView.findViewById(CommonUtils.getId(mInstance, "imageView"));
        convertView.setTag(viewHolder);
    } else {
        viewHolder = (ViewHolder) convertView.getTag();
    }
    viewHolder.contentView.setText(MapUtils.getString(item, "imgdesc"));
    String file_path = MapUtils.getString(item, "file_path");

    if (!TextUtils.isEmpty(file_path)) {
        // Visibility is set in both branches because a recycled row may have hidden its image for
        // an earlier item.
        viewHolder.logoView.setVisibility(View.VISIBLE);
        mImageLoader.displayImage("activity" + MapUtils.getString(item, "id"), file_path, viewHolder.logoView);
    } else {
        viewHolder.logoView.setVisibility(View.GONE);
    }

    return convertView;
}
class ViewHolder {
    public TextView contentView;
    public ImageView logoView;
}

@Override
public boolean isEnabled(int position) {
    // Returning false makes every row non-selectable and ignores taps, so the list is read-only.
    return false;
}
}
