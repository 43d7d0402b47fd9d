/*
 * Binds each card map to the gamehall_card_item row. The from keys and to ids are matched by
 * position, so card name, activation code and award detail go to the name, code and detail views.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.widget.SimpleAdapter;

import cn.galvevio.youxi.util.CommonUtils;

import java.util.List;
import java.util.Map;

/**
 * 我的卡号列表：卡名、卡号与奖励
 */
public class CardLeftAdapter extends SimpleAdapter {

	public CardLeftAdapter(Context context, List<Map<String, Object>> data) {
		super(context, data, CommonUtils.getLayout(context, "gamehall_card_item"),
				new String[] { CardFragmentActivity.FIELD_CARD_NAME, CardFragmentActivity.FIELD_ACTIVE_CODE,
						CardFragmentActivity.FIELD_AWARD_DETAIL },
				new int[] { CommonUtils.getId(context, "gamehall_card_item_name"),
						CommonUtils.getId(context, "gamehall_card_item_code"),
						CommonUtils.getId(context, "gamehall_card_item_detail") });
	}
}
