/*
 * List adapter over an array of account names. Each row shows a name and a delete icon, and taps
 * are reported to the given Handler instead of being acted on here. A row tap sends what=0x001
 * with the position under "selIndex", and an icon tap sends what=0x002 with "delIndex", so the
 * handler's owner decides what to select or remove.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;

public class AccountAdapter extends BaseAdapter {
	private String[] accountArr = null;
	private Activity activity = null;
	private Handler handler = null;

	public AccountAdapter(Activity activity, Handler handler,
			String[] accountArr) {
		this.activity = activity;
		this.handler = handler;
		this.accountArr = accountArr;
	}

	@Override
	public int getCount() {
		// The array must not be null, since its length is read directly; an empty array yields an
		// empty list.
		return accountArr.length;
	}

	@Override
	public Object getItem(int index) {
		return accountArr[index];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are recycled through the view holder stored as the view's tag. Both listeners are
	 * replaced on every bind, so a recycled row reports the position it currently shows, not the
	 * one it was created for.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup viewgroup) {
		AccountViewHolder holder = null;
		if (convertView == null) {
			holder = new AccountViewHolder();
			convertView = LayoutInflater.from(activity).inflate(CommonUtils.getLayout(activity, "gamehall_popview_item"), null);
			holder.textView = (TextView)convertView.findViewById(CommonUtils.getId(activity, "item_text"));
			holder.imageView = (ImageView)convertView.findViewById(CommonUtils.getId(activity, "item_delete_image"));
			convertView.setTag(holder);
		} else {
			holder = (AccountViewHolder)convertView.getTag();
		}
		holder.textView.setText(accountArr[position]);
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				// The key tells the receiver which action this is, alongside what; the value is
				// the index into accountArr.
				data.putInt("delIndex", position);
				msg.setData(data);
				msg.what = 0x002;
				handler.sendMessage(msg);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				data.putInt("selIndex", position);
				msg.setData(data);
				msg.what = 0x001;
				handler.sendMessage(msg);
			}
		});
		return convertView;
	}
}
