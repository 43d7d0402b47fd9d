/*
 * Tests the game-hall pages against the server: the events list with its forecast section, the
 * event detail with its pictures, the mine entries with server modules, and the two-tab cards
 * screen. Each page is checked loading online, failing with the line cut, and showing its cached
 * copy or its retry and no-data views. Events, modules and cards are added to the server before
 * the page opens. Clicks are checked by the screen they start and by the statistics line they
 * write.
 */
package cn.galvevio.youxi.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.UniversalWebviewActivity;
import cn.galvevio.youxi.ui.ActDetailActivity;
import cn.galvevio.youxi.ui.ActivityAdapter;
import cn.galvevio.youxi.ui.ActivityFragment;
import cn.galvevio.youxi.ui.CardFragmentActivity;
import cn.galvevio.youxi.ui.FeedBackFragmentActivity;
import cn.galvevio.youxi.ui.MessageCenterActivity;
import cn.galvevio.youxi.ui.OtherFragment;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The game hall's events, event detail, "mine" and cards pages. */
public class HallPagesTest extends ContentTestCase {

	/**
	 * NOW is past and LATER far ahead, so an event between them is running. An event that starts
	 * after now but before LATER is still to come.
	 */
	private static final String NOW = "2020-01-01 00:00:00", LATER = "2099-01-01 00:00:00";

	private static ListView events(FragmentActivity host) {
		// Shows a new ActivityFragment in the host and returns its list by id.
		return (ListView) show(host, new ActivityFragment()).getView().findViewById(R.id.listiview);
	}

	private static String click(FragmentActivity host, ListView list, int position) {
		// Returns the class name of the screen that the tap starts.
		return tap(host, list, position, row(list, position)).getComponent().getClassName();
	}

	/** The first row's picture turns from the 96x48 placeholder into the 96x96 image of the server. */
	private static void waitForPicture(ListView list) {
		ImageView picture = (ImageView) row(list, 0).findViewById(R.id.imageView);
		// Both sizes are 96 wide, so the height alone tells that the server's image has arrived.
		waitFor(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight() == 96);
	}

	@Test
	public void eventListWithForecastOpensDetailAndLogsClick() throws Exception {
		String current = server.addEvent("春节签到", "每天签到领礼包", NOW, LATER, 2);
		server.addEvent("周年庆", "即将开始", "2098-01-01 00:00:00", LATER, 0);
		FragmentActivity host = loggedIn();
		ListView list = events(host);
		// Four rows: the forecast tag, the coming event, the all-events tag, and the running event
		// at position 3.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("活动预告", text(row(list, 0), R.id.tagView));
		assertEquals("全部活动", text(row(list, 2), R.id.tagView));
		assertEquals("春节签到", text(row(list, 3), R.id.title));
		// An adapter given no event data still counts two rows.
		assertEquals(2, new ActivityAdapter(host, null, new HashMap<String, String>()).getCount());

		// The row's own click handler starts the detail here, not the list's item click.
		row(list, 3).performClick();
		Intent detail = waitForStarted(host);
		assertEquals(ActDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(current, detail.getStringExtra("eventid"));
		String line = lastStatLine(host);
		// The line holds the event id and the position 3, and ends with the player's uid.
		assertTrue(line, line.startsWith("activityClick|" + current + "|3|") && line.endsWith("|" + uid));
	}

	@Test
	public void offlineWithoutCacheOffersRetryAndTheCacheShowsAtOnce() throws Exception {
		server.addEvent("春节签到", "每天签到领礼包", NOW, LATER, 0);
		lineCut(true);
		ListView list = events(host());
		View noNet = ((View) list.getParent()).findViewById(R.id.nonetview);
		// With the line cut and no cache, the no-network view replaces the list.
		waitFor(() -> noNet.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
		waitForToast("网络不可用，请检查网络设置");

		lineCut(false);
		// Tapping the retry text reloads the list once the line is back.
		noNet.findViewById(R.id.gamehall_netpage_text).performClick();
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, noNet.getVisibility());

		lineCut(true);
		ListView cached = events(host());
		// A new host reads the cached list at once, before any request could fail.
		assertEquals("春节签到", text(row(cached, 0), R.id.title));
		assertEquals(View.VISIBLE, cached.getVisibility());
	}

	@Test
	public void detailShowsTextAndPicturesThenFromCache() throws Exception {
		String id = server.addEvent("春节签到", "每天签到领礼包", NOW, LATER, 2);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActDetailActivity.class);
		ListView list = (ListView) open(intent.putExtra("eventid", id)).findViewById(R.id.listiview);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The first row titles the event with the picture's place out of two.
		assertEquals("春节签到 1/2", text(row(list, 0), R.id.textView));
		waitForPicture(list);

		lineCut(true);
		// With the line cut, the reopened detail shows both rows from its cache straight away.
		ListView again = (ListView) open(intent).findViewById(R.id.listiview);
		assertEquals(2, again.getAdapter().getCount());
		assertEquals(View.VISIBLE, again.getVisibility());
		waitForPicture(again);

		ActDetailActivity none = open(new Intent(RuntimeEnvironment.getApplication(), ActDetailActivity.class));
		// Without an eventid extra, the detail shows its no-data view.
		assertEquals(View.VISIBLE, none.findViewById(R.id.nodataview).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.listiview).getVisibility());
	}


	@Test
	public void mineEntriesOpenTheirScreensAndServerModulesFromTheSecondAnswer() throws Exception {
		String module = server.addModule("论坛");
		FragmentActivity host = loggedIn();
		ListView list = show(host, new OtherFragment()).getListView();
		// The three built-in entries show before any answer arrives.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("存卡箱", text(row(list, 0), R.id.title));
		// the first answer is only noted (and cached); the page shows server entries from the next one
		waitFor(() -> host.getSharedPreferences("OtherFragmenthasnetworkdata", 0).getBoolean("hasnetworkdata", false));
		assertEquals(CardFragmentActivity.class.getName(), click(host, list, 0));
		assertEquals(MessageCenterActivity.class.getName(), click(host, list, 1));
		assertEquals(FeedBackFragmentActivity.class.getName(), click(host, list, 2));
		assertEquals(3, list.getAdapter().getCount());
		// The last click was the feedback entry at position 2.
		assertTrue(lastStatLine(host).startsWith("mineClick|2|-4|"));

		FragmentActivity again = host();
		ListView mine = show(again, new OtherFragment()).getListView();
		// The second open shows the module from the first answer as a fourth row.
		waitFor(() -> mine.getAdapter().getCount() == 4);
		assertEquals("论坛", text(row(mine, 3), R.id.title));
		Intent page = tap(again, mine, 3, row(mine, 3));
		assertEquals(UniversalWebviewActivity.class.getName(), page.getComponent().getClassName());
		// The module opens in the web view on the module page URL carrying its id.
		assertTrue(page.getStringExtra("url").endsWith("sdk_category=module&sdk_cmd=page&id=" + module));
		String line = lastStatLine(host);
		assertTrue(line, line.startsWith("mineClick|3|" + module + "|") && line.endsWith("|" + uid));

		// a module added later: the next open answers from the saved list and saves the new one for the open after
		waitFor(() -> server.requests().stream().filter(r -> r.contains("mymodulelist")).count() == 2);
		// Both module-list requests went over https.
		assertTrue(server.requests().stream().filter(r -> r.contains("mymodulelist")).allMatch(r -> r.contains(" https://")));
		String guide = server.addModule("攻略");
		ListView saved = show(host(), new OtherFragment()).getListView();
		// Waits until the cache holds the new module, while the page still shows the saved four
		// entries.
		waitFor(() -> host.getSharedPreferences("gamehall_cache", 0).getAll().toString().contains(guide));
		assertEquals(4, saved.getAdapter().getCount());
		ListView fresh = show(host(), new OtherFragment()).getListView();
		// The next open shows the new module from what the previous open saved.
		waitFor(() -> fresh.getAdapter().getCount() == 5);
		assertEquals("攻略", text(row(fresh, 4), R.id.title));
	}

	@Test
	public void cardTabsLoadTheirListsAndRowsOpenTheCardPage() throws Exception {
		FragmentActivity host = loggedIn();
		// The card added with false belongs in the left list, and the one added with true in the
		// right tab.
		String card = server.addCard(uid, "新手礼包", "金币x100", false);
		server.addCard(uid, "预约礼包", "钻石x10", true);
		CardFragmentActivity cards = open(new Intent(host, CardFragmentActivity.class));
		ListView mine = (ListView) cards.findViewById(R.id.gamehall_card_list_left);
		ListView booked = (ListView) cards.findViewById(R.id.gamehall_card_list_right);
		waitFor(() -> mine.getAdapter().getCount() == 1 && mine.getVisibility() == View.VISIBLE);
		assertEquals("新手礼包", text(row(mine, 0), R.id.gamehall_card_item_name));

		Intent page = tap(cards, mine, 0, row(mine, 0));
		assertEquals(UniversalWebviewActivity.class.getName(), page.getComponent().getClassName());
		// The row opens the card's detail page in the web view, with the card id in the URL.
		assertTrue(page.getStringExtra("url").matches(".*sdk_cmd=detail&.*cardid=" + card + ".*"));

		RadioGroup tabs = (RadioGroup) cards.findViewById(R.id.gamehall_card_group);
		((RadioButton) tabs.getChildAt(1)).performClick();
		waitFor(() -> booked.getAdapter().getCount() == 1 && booked.getVisibility() == View.VISIBLE);
		assertEquals("预约礼包", text(row(booked, 0), R.id.gamehall_card_item_name));
		assertEquals("钻石x10", text(row(booked, 0), R.id.gamehall_card_item_detail));
	}

	@Test
	public void cardsWithoutDataOrLineShowTheirViewsAndRetryReloads() throws Exception {
		FragmentActivity host = loggedIn();
		// The tab extra of 1 opens the screen on the right list, which has no card yet.
		Intent intent = new Intent(host, CardFragmentActivity.class).putExtra("tab", 1);
		CardFragmentActivity cards = open(intent);
		View noData = cards.findViewById(R.id.gamehall_card_nodata);
		waitFor(() -> noData.getVisibility() == View.VISIBLE);

		lineCut(true);
		// The card is added after the cut, so only the retry can fetch it.
		server.addCard(uid, "新手礼包", "金币x100", false);
		cards = open(new Intent(host, CardFragmentActivity.class));
		View noNet = cards.findViewById(R.id.gamehall_card_nonet);
		ListView mine = (ListView) cards.findViewById(R.id.gamehall_card_list_left);
		waitFor(() -> noNet.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, mine.getVisibility());
		lineCut(false);
		// Clicking the no-network view reloads the list.
		noNet.performClick();
		waitFor(() -> mine.getVisibility() == View.VISIBLE && mine.getAdapter().getCount() == 1);
		assertEquals(View.GONE, noNet.getVisibility());
	}
}
