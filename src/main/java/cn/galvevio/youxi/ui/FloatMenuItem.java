/*
 * A floating-menu entry view that inflates a layout holding an icon, a label and a red-dot text
 * view. Clicks, the enabled state and the background are routed to the inner item view rather than
 * to this outer layout. Only the attribute constructor, which XML inflation calls, runs initView;
 * the one-argument constructor leaves the child views unset.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.FloatMenuItemBean;

/**
 * 悬浮菜单自定义ITEM类
 * 
 */
public class FloatMenuItem extends LinearLayout {
	
	/***************** 私有变量 *******************/
	private Context mContext;
	
	private TextView mItemText;
	private ImageView mItemImage;
	private ViewGroup mItemView;
	
	/***************** 对外变量 *******************/
	public TextView mItemReddot;
	
	/**
	 * 构造函数
	 * @param context
	 */
	public FloatMenuItem(Context context) {
		super(context);
		mContext = context;
	}
	
	/**
	 * 构造函数
	 * @param context
	 * @param attrs
	 */
	public FloatMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}
	
	/**
	 * 加载视图
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this layout as the root attaches the children to it, so the findViewById
		// calls below find them.
		inflater.inflate(CommonUtils.getLayout(mContext,"gamehall_float_menu_item"), this);
		mItemView = (ViewGroup) findViewById(CommonUtils.getId(mContext,"item_view"));
		mItemReddot = (TextView) findViewById(CommonUtils.getId(mContext,"item_reddot"));
		mItemText = (TextView) findViewById(CommonUtils.getId(mContext,"item_text"));
		mItemImage = (ImageView) findViewById(CommonUtils.getId(mContext,"item_image"));
	}

	public void setText(String text) {
		mItemText.setText(text);
	}
	
	/**
	 * 设置ITEM菜单图标
	 * @params resid
	 */
	public void setLogo(int resid) {
		Drawable drawable = getResources().getDrawable(resid);
		mItemImage.setBackgroundDrawable(drawable);
	}
	
	/**
	 * 根据菜单项数据设置ITEM菜单图标，缺少图标时使用默认资源
	 * @param itemBean 菜单项数据
	 * @param defResId 默认图标资源id
	 */
	public void setLogo(FloatMenuItemBean itemBean, int defResId) {
		// The state list is built only when both drawables are present; otherwise the default
		// resource is used.
		if (itemBean.logoNor != null && itemBean.logoSel != null) {
			StateListDrawable bg = new StateListDrawable();
			// A StateListDrawable uses the first state set that matches, so the empty default set
			// is added last; pressed while enabled, focused, selected or checked all show the
			// selected logo.
			bg.addState(new int[]{android.R.attr.state_pressed,android.R.attr.state_enabled}, itemBean.logoSel);//点击
			bg.addState(new int[]{android.R.attr.state_focused}, itemBean.logoSel);  
			bg.addState(new int[]{android.R.attr.state_selected}, itemBean.logoSel);
			bg.addState(new int[]{android.R.attr.state_checked}, itemBean.logoSel);
			bg.addState(new int[] {}, itemBean.logoNor);//默认
			mItemImage.setBackgroundDrawable(bg);
		} else {
			setLogo(defResId);
		}
	}
	
	/**
	 * 根据资源Id设置ITEM背景
	 * @params resid
	 */
	public void setBackgroundResource(int resid) {
		// This sets the background on the inner item view, leaving this layout's own background
		// untouched.
		mItemView.setBackgroundResource(resid);
	}
	
	/**
	 * 添加ITEM点击事件处理
	 * @param onClickListener
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		// The listener goes to the inner item view, so taps on it reach the caller.
		mItemView.setOnClickListener(onClickListener);
	}
	
	/**
	 * 设置菜单是否可用
	 * @param enabled 菜单是否可用
	 */
	public void setEnabled(boolean enabled){
		// Only the inner item view changes its enabled state; this outer layout keeps its own.
		mItemView.setEnabled(enabled);
	}
	
	/**
	 * 获取菜单ITEM
	 * @return 菜单ITEM视图
	 */
	public ViewGroup getItemView(){
		return mItemView;
	}

}
