package cn.galvevio.youxi.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import cn.galvevio.youxi.SdkTestCase;
import cn.galvevio.youxi.app.FloatMenuActivity;
import cn.galvevio.youxi.app.PopupDetailsView;
import cn.galvevio.youxi.app.UniversalWebviewActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountLoginVerifyActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountLoginingActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountManageActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountRegisterActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountRegisterErrorActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountRegisterSuccActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountRegisterVerifyActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountResetActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountResetEmailActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountResetPhoneActivity;
import cn.galvevio.youxi.pay.sdk.ui.view.PayDialog;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.util.CommonUtils;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every SDK screen and dialog opens with its views and resources in place. */
public class ScreensTest extends SdkTestCase {

	@Test
	public void everyScreenOpens() {
		Class<?>[] screens = { AccountManageActivity.class, AccountLoginingActivity.class,
				AccountLoginVerifyActivity.class, AccountRegisterActivity.class, AccountRegisterVerifyActivity.class,
				AccountRegisterErrorActivity.class, AccountRegisterSuccActivity.class, AccountResetActivity.class,
				AccountResetPhoneActivity.class, AccountResetEmailActivity.class, FloatMenuActivity.class,
				PopupDetailsView.class, UniversalWebviewActivity.class, ActDetailActivity.class,
				CardFragmentActivity.class, MessageCenterActivity.class, SystemMessageActivity.class,
				FeedBackFragmentActivity.class, FeedbackRecord.class };
		UserBean user = new UserBean();
		user.userName = "player@game.weibo.com";
		HashMap<String, String> thread = new HashMap<String, String>();
		thread.put("id", "1");
		thread.put("content", "feedback");
		for (Class<?> screen : screens) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
			intent.putExtra("userBean", user);
			intent.putExtra("user", user.userName);
			intent.putExtra("phoneNumber", "13800000000");
			intent.putExtra("url", "http://i.game.weibo.cn/appsvc/sdksvc.php?sdk_cmd=page");
			intent.putExtra("title", "title");
			intent.putExtra("eventid", "1");
			intent.putExtra("map", thread);
			Activity activity = open(intent);
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			assertTrue(screen.getSimpleName(), content.getChildCount() > 0);
		}
	}

	@Test
	public void everyDialogOpens() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Dialog[] dialogs = { new PayDialog(activity, "http://api.example/pay.php?method=page", null),
				new VersionCheckDialog(activity, CommonUtils.getLayout(activity, "gamehall_version_check_dialog"),
						"V2", "0", null),
				new ReSendDialog(activity, null) };
		for (Dialog dialog : dialogs) {
			dialog.show();
			assertTrue(dialog.isShowing());
			dialog.dismiss();
		}
	}
}
