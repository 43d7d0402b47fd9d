/*
 * Holder for the text view and image view of one account row.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 账号列表行的视图缓存
 */
public class AccountViewHolder {
	public TextView textView;
	public ImageView imageView;
}
