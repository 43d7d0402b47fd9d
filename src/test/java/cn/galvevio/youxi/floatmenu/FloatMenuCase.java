/*
 * Shared helpers for the float-menu tests. They build a started game Activity, log a player in,
 * open the menu, click its items, and reach the details screen's tabs, pager and web views by
 * resource id. The only state is the saved NetworkInfo, which ties a setNetwork(false) call to the
 * later setNetwork(true) that restores it. statLines reads back the click statistics file that the
 * SDK writes.
 */
package cn.galvevio.youxi.floatmenu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.SdkTestCase;
import cn.galvevio.youxi.app.FloatMenuActivity;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.BaseWebViewFragment;
import cn.galvevio.youxi.ui.FloatMenuItem;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;

/** A game Activity, a logged-in player, the statistics file, the network switch and the menu's views. */
abstract class FloatMenuCase extends SdkTestCase {

	static Activity game() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Logs the player in through the sign-in route and saves the account as the login screens do; returns the uid. */
	String logIn(Activity game, String name) throws Exception {
		return signIn(game, name, "secret1").userId;
	}

	String logIn(Activity game) throws Exception {
		return logIn(game, "player@game.weibo.com");
	}

	static FloatMenuActivity openMenu(Activity game) {
		return open(new Intent(game, FloatMenuActivity.class));
	}

	static void click(Activity menu, int index) {
		item(menu, index).getItemView().performClick();
	}

	static String statLines(Context context) throws Exception {
		File log = new File(StatClickAgent.getLogPath(context), StatClickAgent.LOG_NAME);
		// A missing log gives "", so contains and matches checks fail as plain assertions instead
		// of throwing; the file is read as UTF-8.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
	}

	/**
	 * Filled only when the network is switched off. Switching on without an earlier off leaves no
	 * active network.
	 */
	private NetworkInfo network;

	/** Switches the active network off, or back to what it was. */
	void setNetwork(Context context, boolean on) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) {
			// Read before clearing so the same NetworkInfo can be put back; two off calls in a row
			// would save null and lose it.
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	static void pressBack(Activity activity) {
		// Activity's default back handling tracks the down event and acts on the up, so both are
		// sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static FloatMenuItem item(Activity menu, int index) {
		// The index is 0-based while the layout ids run item_1 to item_6, so index 2 looks up
		// item_3.
		return menu.findViewById(menu.getResources().getIdentifier("item_" + (index + 1), "id", menu.getPackageName()));
	}

	static String title(FloatMenuItem item) {
		return ((TextView) item.findViewById(R.id.item_text)).getText().toString();
	}

	static ViewPager pager(Activity details) {
		return details.findViewById(R.id.gamehall_popup_content_tab);
	}

	static RadioButton tab(Activity details, int index) {
		return (RadioButton) ((RadioGroup) details.findViewById(R.id.gamehall_popup_radioGroup)).getChildAt(index);
	}

	static Object page(Activity details, int index) {
		return ((FragmentStatePagerAdapter) pager(details).getAdapter()).getItem(index);
	}

	static WebView web(Activity details, int index) {
		// Valid only for tabs whose page is a BaseWebViewFragment; other pages, such as
		// OtherFragment, throw ClassCastException here.
		return ((BaseWebViewFragment) page(details, index)).mWebView;
	}
}
