/*
 * Draws a list of titled rows from OtherFragment.MineModel items, each with a title, a red-dot
 * view and an arrow. A row whose full name equals the message-center or feedback string resource
 * puts its dot view in the shared FloatView.redDotViews map under a class-name key. That dot's
 * visibility is then left to whatever reads that map. Every other row's dot is hidden.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.app.FloatView;
import cn.galvevio.youxi.util.CommonUtils;

import java.util.ArrayList;

public class MineAdapter extends BaseAdapter
{
	/**
	 * Suffixes added to this class's full name to form the redDotViews keys; the message-center
	 * key is the class name directly followed by "messagecenter".
	 */
	public static String MESSAGECENTERINDICATOR = "messagecenter";
	public static String CUSTOMERSERVICEINDICATOR ="customerservice";
	
	String TAG = "MineAdapter";
	Context mContext;
	ArrayList<OtherFragment.MineModel> mTitles;
	
	public MineAdapter(Context context, ArrayList<OtherFragment.MineModel> titles)
	{
		mContext = context;
		mTitles = titles;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		OtherFragment.MineModel mineModel = mTitles.get(position);
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = LayoutInflater
					.from(mContext)
					.inflate(
							CommonUtils.getLayout(mContext,"gamehall_mine_item_layout"),
							null);
			holder.titleView = ((TextView) convertView.findViewById(CommonUtils.getId(
					mContext, "title")));
			holder.redDotView = ((TextView) convertView.findViewById(CommonUtils.getId(
					mContext, "reddot")));
			holder.arrowView = (ImageView) convertView.findViewById(CommonUtils.getId(
					mContext, "go"));
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// Titles over 8 characters are cut to their first 8, with no ellipsis; a 10-character name
		// shows 8.
		if (mineModel.name.length() > 8)
		{
			holder.titleView.setText(mineModel.name.substring(0, 8));
		} 
		else
		{
			holder.titleView.setText(mineModel.name);
		}
		// 消息中心和客服电话需要添加小红点监听
		if(mineModel.name.equals(CommonUtils.getString(mContext,"gamehall_messagecenter_title")))
		{
			// Registration is skipped while the shared map has not been created.
			if (FloatView.redDotViews != null)
			{
				FloatView.redDotViews.put(MineAdapter.class.getName() + MESSAGECENTERINDICATOR, holder.redDotView);
			}
		}
		else if(mineModel.name.equals(CommonUtils.getString(mContext,"gamehall_feedback_title")))
		{
			if (FloatView.redDotViews != null)
			{
				FloatView.redDotViews.put(MineAdapter.class.getName() + CUSTOMERSERVICEINDICATOR,
						holder.redDotView);
			}
		}
		else
		{
			// Hidden here because a recycled view may have been a dot row before.
			holder.redDotView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	public static class ViewHolder
	{
		TextView titleView;
		
		TextView redDotView;
		
		ImageView arrowView;
	}
	
	public int getCount()
	{
		return mTitles == null ? 0 : mTitles.size();
	}
	
	public Object getItem(int position)
	{
		// Returns an empty string when there is no list, and null when the position is at or past
		// its end.
		return mTitles == null ? "" : ((mTitles.size() > 0 && position < mTitles
				.size()) ? mTitles.get(position) : null);
	}
	
	public long getItemId(int position)
	{
		return 0;
	}
}
