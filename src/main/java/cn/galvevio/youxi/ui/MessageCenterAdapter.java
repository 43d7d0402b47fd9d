/*
 * Draws the message center rows from the MessageCenterModel list it is given. It keeps that list
 * by reference, so the activity changes the data there and then calls notifyDataSetChanged. Each
 * row shows the title, the time and the shortened text, and shows the red dot only while status is
 * unread.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;

import java.util.ArrayList;

public class MessageCenterAdapter extends BaseAdapter
{
	
	Context mContext;
	
	ArrayList<MessageCenterActivity.MessageCenterModel> mMessages;
	
	public MessageCenterAdapter(Context context, ArrayList<MessageCenterActivity.MessageCenterModel> messages)
	{
		mContext = context;
		// Keeps the caller's list, not a copy, and getDataSource returns this same list.
		mMessages = messages;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MessageCenterActivity.MessageCenterModel messageCenterModel = mMessages.get(position);
		ViewHolder holder;
		// A new row is inflated once and its child views are cached in a ViewHolder tag; a
		// recycled row reuses that holder.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = LayoutInflater
					.from(mContext)
					.inflate(
							CommonUtils
									.getLayout(
											mContext,
											"gamehall_messagecenter_item_layout"),
							null);
			holder.unreadreddot = ((ImageView) convertView
					.findViewById(CommonUtils.getId(mContext,
							"unreadreddot")));
			holder.title = ((TextView) convertView.findViewById(CommonUtils.getId(mContext,"title")));
			holder.time = ((TextView) convertView.findViewById(CommonUtils.getId(mContext,"time")));
			holder.content = ((TextView) convertView.findViewById(CommonUtils.getId(mContext,"content")));
			convertView.setTag(holder);
		} 
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both branches set visibility because a recycled row may still show the previous item's
		// dot.
		if(messageCenterModel.status.equals(MessageCenterActivity.MessageCenterModel.MESSAGEUNREAD))
		{
			holder.unreadreddot.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.unreadreddot.setVisibility(View.INVISIBLE);
		}
		holder.title.setText(messageCenterModel.name);
		holder.time.setText(messageCenterModel.createtime);
		holder.content.setText(messageCenterModel.abbreviatedMsg);
		return convertView;
	}
	
	public ArrayList<MessageCenterActivity.MessageCenterModel> getDataSource()
	{
		return mMessages;
	}
	
	public static class ViewHolder
	{
		ImageView unreadreddot;
		
		TextView title;
		
		TextView time;
		
		TextView content;
	}
	
	@Override
	public int getCount()
	{
		return mMessages == null ? 0 : mMessages.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		// Returns an empty string when there is no list, and null when the list is empty or the
		// position is at or past its end.
		return mMessages == null ? "" : ((mMessages.size() > 0 && position < mMessages.size()) ? mMessages
				.get(position) : null);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}
}
