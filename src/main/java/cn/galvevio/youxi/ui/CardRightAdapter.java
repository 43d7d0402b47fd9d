/*
 * Uses the same row layout as CardLeftAdapter but binds only name and award detail. The code view
 * is not in the to list, so SimpleAdapter leaves it as inflated.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.widget.SimpleAdapter;

import cn.galvevio.youxi.util.CommonUtils;

import java.util.List;
import java.util.Map;

/**
 * 活动预约列表：卡名与奖励
 */
public class CardRightAdapter extends SimpleAdapter {

	public CardRightAdapter(Context context, List<Map<String, Object>> data) {
		super(context, data, CommonUtils.getLayout(context, "gamehall_card_item"),
				new String[] { CardFragmentActivity.FIELD_CARD_NAME, CardFragmentActivity.FIELD_AWARD_DETAIL },
				new int[] { CommonUtils.getId(context, "gamehall_card_item_name"),
						CommonUtils.getId(context, "gamehall_card_item_detail") });
	}
}
