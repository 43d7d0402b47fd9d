/*
 * Tests of the floating icon the SDK adds to the game's window, the menu Activity it opens, and
 * the red dots for unread messages. Each test builds a game Activity, logs in and calls
 * initFloatView. It then drives the icon with touch events and the menu with clicks, checking
 * window views, started intents, statistics lines and dot visibility. The server supplies menu
 * configs, messages and feedback replies. waitFor covers work that finishes on other threads.
 */
package cn.galvevio.youxi.floatmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.FloatMenuActivity;
import cn.galvevio.youxi.app.FloatView;
import cn.galvevio.youxi.app.PopupDetailsView;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.ui.ActivityFragment;
import cn.galvevio.youxi.ui.FeedBackFragmentActivity;
import cn.galvevio.youxi.ui.OtherFragment;
import cn.galvevio.youxi.util.FloatMenuItemUtils;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating icon over the game, the float menu and the red dots. */
public class FloatMenuTest extends FloatMenuCase {

	/**
	 * Builds the extras that initFloatView takes; guestGetsNoFloatView shows that a true isLogin
	 * alone is not enough without a logged-in account.
	 */
	static Bundle loggedIn(boolean isLogin) {
		Bundle extras = new Bundle();
		extras.putBoolean("isLogin", isLogin);
		return extras;
	}

	static List<View> windowViews(Activity game) {
		// Robolectric's window-manager shadow keeps the views added to the window, in the order
		// they were added.
		return ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
	}

	/** Shows the icon for the logged-in player and returns it; the first-time menu is left unopened. */
	static View floatIcon(Activity game) {
		Wyx.getInstance(game).initFloatView(game, loggedIn(true));
		// Takes the last added view, so this relies on the icon being the newest window view after
		// initFloatView.
		return windowViews(game).get(windowViews(game).size() - 1);
	}

	/** Puts a finger down on the view, moves it to x and lifts it: a tap when x is 5, else a drag. */
	static void touch(View view, float x) {
		// All events share time 0 and start at (5, 5), so only the move's x separates a tap from a
		// drag; for x = 105 the move is 100 pixels to the right.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
	}

	@Test
	public void initFloatViewAttachesIconAndShowsMenuOnce() throws Exception {
		Activity game = game();
		logIn(game);
		int before = windowViews(game).size();
		View icon = floatIcon(game);
		// Exactly one window view is added for the icon.
		assertEquals(before + 1, windowViews(game).size());

		// initFloatView starts the menu itself with the "first" extra set, which is the first-time
		// display.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("first", false));
		ActivityController<FloatMenuActivity> controller = Robolectric.buildActivity(FloatMenuActivity.class, intent).setup();
		FloatMenuActivity menu = controller.get();
		// In the first-time display the items and the backdrop are disabled, so taps do nothing
		// until it closes by itself.
		assertFalse(item(menu, 0).getItemView().isEnabled());
		assertFalse(menu.findViewById(R.id.root_view).isEnabled());
		assertEquals(View.GONE, icon.getVisibility());
		// After 2000 ms of main-looper time the first-time menu has finished on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(menu.isFinishing());
		controller.destroy();
		// The icon is hidden only while the menu lives, and shown again once the menu Activity is
		// destroyed.
		assertEquals(View.VISIBLE, icon.getVisibility());

		Wyx.getInstance(game).destroy();
		// destroy takes the icon out of the window.
		assertFalse(windowViews(game).contains(icon));
	}

	@Test
	public void guestGetsNoFloatView() throws Exception {
		Activity game = game();
		int before = windowViews(game).size();
		// Called before any login with isLogin true, then after login with false and with null
		// extras; none of the three adds a view or starts the menu.
		Wyx.getInstance(game).initFloatView(game, loggedIn(true));
		logIn(game);
		Wyx.getInstance(game).initFloatView(game, loggedIn(false));
		Wyx.getInstance(game).initFloatView(game, null);
		assertEquals(before, windowViews(game).size());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void tappingIconOpensMenuWhoseItemsOpenPages() throws Exception {
		Activity game = game();
		String uid = logIn(game);
		View icon = floatIcon(game);
		// Discards the first-time menu intent so that the next one read is the tap's.
		shadowOf(game).getNextStartedActivity();
		touch(icon, 5);
		Intent intent = shadowOf(game).getNextStartedActivity();
		// A tap opens the menu without the first-time flag, so its items are enabled.
		assertFalse(intent.getBooleanExtra("first", false));
		FloatMenuActivity menu = open(intent);
		String[] logos = { "lb", "gl", "lt", "activity", "jiasu", "wd" };
		for (int i = 0; i < 6; i++) {
			assertEquals(FloatMenuItemUtils.DEFAULT_MENU_TITLES[i], title(item(menu, i)));
			// Robolectric records which drawable resource a background came from, which lets the
			// test compare resource entry names.
			int logo = shadowOf(item(menu, i).findViewById(R.id.item_image).getBackground()).getCreatedFromResId();
			assertEquals("gamehall_popup_menu_" + logos[i] + "_selector", game.getResources().getResourceEntryName(logo));
		}

		click(menu, 1);
		Intent page = shadowOf(menu).getNextStartedActivity();
		assertEquals(PopupDetailsView.class.getName(), page.getComponent().getClassName());
		// Item index 1 opens the details screen on pager 1.
		assertEquals(1, page.getIntExtra("pager", -1));
		// The line holds menu id 2, item index 1, one more field and the uid, ended by CRLF; (?s)
		// lets .* span earlier lines.
		assertTrue(statLines(game).matches("(?s).*menuClick\\|2\\|1\\|[^|]*\\|" + uid + "\r\n.*"));
	}

	@Test
	public void draggingMovesIconWithoutOpeningMenu() throws Exception {
		Activity game = game();
		logIn(game);
		View icon = floatIcon(game);
		shadowOf(game).getNextStartedActivity();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
		int x = params.x;
		touch(icon, 105);
		assertEquals(x + 100, params.x);
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void speedUpClearsMemoryAndBackBackdropOrClosedPageCloseMenu() throws Exception {
		Activity game = game();
		logIn(game);
		ActivityManager am = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
		// Only one other package is running, so the speed-up can be checked against exactly that
		// package.
		shadowOf(am).setProcesses(Collections.singletonList(
				new RunningAppProcessInfo("com.other.game", 4321, new String[] { "com.other.game" })));
		FloatMenuActivity menu = openMenu(game);
		click(menu, 4);
		// The shadow records the package passed to killBackgroundProcesses, which is how freeing
		// memory shows here.
		assertEquals("com.other.game", shadowOf(am).getBackgroundPackage());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已为您释放内存"));
		// The speed-up item opens no page.
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertTrue(statLines(game).contains("menuClick|5|4|"));

		click(menu, 5);
		Intent page = shadowOf(menu).getNextStartedActivity();
		// Item index 5 opens pager 4: the speed-up item at index 4 has no tab, so later items
		// shift down by one.
		assertEquals(4, page.getIntExtra("pager", -1));
		// A cancelled result from the details screen finishes the menu; after that the back key
		// and a tap on the backdrop are checked as the other two ways to close it.
		shadowOf(menu).receiveResult(page, Activity.RESULT_CANCELED, null);
		assertTrue(menu.isFinishing());
		FloatMenuActivity second = openMenu(game);
		pressBack(second);
		assertTrue(second.isFinishing());
		FloatMenuActivity third = openMenu(game);
		third.findViewById(R.id.root_view).performClick();
		assertTrue(third.isFinishing());
	}

	@Test
	public void downloadedConfigAppliesToMenuAndTabsOnNextOpen() throws Exception {
		Activity game = game();
		String uid = logIn(game);
		String url = "http://i.game.weibo.cn/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_cmd=page&sdk_category=";
		String welfare = server.addMenuItem("福利", 1, url + "welfare&package_name=");
		String clean = server.addMenuItem("清理", 3, null);
		server.addMenuItem("攻略", 1, url + "guide");
		String mine = server.addMenuItem("个人", 4, null);
		server.addMenuItem("活动", 2, null);
		server.addMenuItem("论坛", 1, url + "forum");
		openMenu(game);
		// The first open only fetches the config into the "menuConfigTemp" preference; the menu
		// shown then keeps its default items.
		waitFor(() -> game.getSharedPreferences("gamehall_account", 0).getString("menuConfigTemp", "").contains("论坛"));
		FloatMenuActivity menu = openMenu(game);
		// The second open reads the saved config, and waitFor allows it to be applied after
		// onCreate.
		waitFor(() -> title(item(menu, 5)).equals("论坛"));
		String[] titles = { "福利", "清理", "攻略", "个人", "活动", "论坛" };
		for (int i = 0; i < 6; i++) {
			assertEquals(titles[i], title(item(menu, i)));
		}
		int logo = shadowOf(item(menu, 0).findViewById(R.id.item_image).getBackground()).getCreatedFromResId();
		// A downloaded item no longer uses the default logo for its slot.
		assertNotEquals(R.drawable.gamehall_popup_menu_lb_selector, logo);
		// the "mine" item carries the red dot in place of the sixth item
		server.addMessage(uid, "0", "系统消息", "欢迎", "");
		FloatView.getFloatView(game).checkNewMessage();
		// checkNewMessage updates the menu that is already open, not only the icon, and it
		// finishes on another thread.
		waitFor(() -> item(menu, 3).mItemReddot.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, item(menu, 5).mItemReddot.getVisibility());
		click(menu, 1);
		// The type-3 item behaves like the speed-up item and opens no page; its click line carries
		// the id the server returned for it.
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertTrue(statLines(game).contains("menuClick|" + clean + "|1|"));

		click(menu, 3);
		PopupDetailsView details = open(shadowOf(menu).getNextStartedActivity());
		// Item index 3 opens pager 2, because the type-3 item at index 1 has no tab.
		assertEquals(2, pager(details).getCurrentItem());
		String[] tabs = { "福利", "攻略", "个人", "活动", "论坛" };
		for (int i = 0; i < 5; i++) {
			assertEquals(tabs[i], tab(details, i).getText().toString());
		}
		// Five tabs for six items: the item without a tab is left out, and tab titles keep the
		// menu order.
		assertEquals(5, pager(details).getAdapter().getCount());
		assertTrue(page(details, 2) instanceof OtherFragment);
		assertTrue(page(details, 3) instanceof ActivityFragment);
		String guide = shadowOf(web(details, 1)).getLastLoadedUrl();
		// The guide page's own query gets further parameters appended after it, including the uid.
		assertTrue(guide, guide.startsWith(url + "guide&") && guide.contains("&uid=" + uid));
		tab(details, 0).performClick();
		String first = shadowOf(web(details, 0)).getLastLoadedUrl();
		// A URL ending in "package_name=" gets the game's package name filled in; tab 0 is clicked
		// first so that its page loads.
		assertTrue(first, first.startsWith(url + "welfare&package_name=" + game.getPackageName() + "&"));
		// The field order is menu id, menu index, tab id, tab index: the mine item at index 3,
		// then the welfare tab at index 0.
		assertTrue(statLines(game).contains("detailClick|" + mine + "|3|" + welfare + "|0|"));
	}

	@Test
	public void redDotsShowWhileUnreadPersonalMessages() throws Exception {
		Activity game = game();
		String uid = logIn(game);
		server.addMessage(uid, "0", "系统消息", "欢迎", "");
		// Child 1 of the icon is its red dot.
		View iconDot = ((ViewGroup) floatIcon(game)).getChildAt(1);
		FloatMenuActivity menu = open(shadowOf(game).getNextStartedActivity());
		View itemDot = item(menu, 5).mItemReddot;
		// A personal message for this uid lights both the icon's dot and the menu's sixth-item
		// dot.
		waitFor(() -> iconDot.getVisibility() == View.VISIBLE && itemDot.getVisibility() == View.VISIBLE);

		logIn(game, "other@game.weibo.com");
		FloatView.getFloatView(game).checkNewMessage();
		// Another account with no messages clears both dots after a fresh check.
		waitFor(() -> iconDot.getVisibility() == View.INVISIBLE && itemDot.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void feedbackRepliesLightDotsButBroadcastsDoNot() throws Exception {
		Activity game = game();
		String uid = logIn(game);
		FeedBackFragmentActivity feedback = open(new Intent(game, FeedBackFragmentActivity.class));
		((EditText) feedback.findViewById(R.id.gamehall_feedback_write)).setText("进不去游戏");
		feedback.findViewById(R.id.gamehall_feedback_send).performClick();
		// The feedback is sent on another thread, and its id is needed to attach a reply.
		waitFor(() -> !server.feedbackIds(uid).isEmpty());
		server.addFeedbackReply(server.feedbackIds(uid).get(0), "请重启试试");
		// A message with no uid, a broadcast, is added alongside the reply.
		server.addMessage(null, "0", "公告", "维护通知", "");
		View iconDot = ((ViewGroup) floatIcon(game)).getChildAt(1);
		waitFor(() -> iconDot.getVisibility() == View.VISIBLE);

		logIn(game, "other@game.weibo.com");
		FloatView.getFloatView(game).checkNewMessage();
		// The other account has no reply but still gets the broadcast, and the dot goes out, so
		// only the reply lit it.
		waitFor(() -> iconDot.getVisibility() == View.INVISIBLE);
	}
}
