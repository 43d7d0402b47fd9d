/*
 * Tests of PopupDetailsView, the tabbed details screen. They cover how tabs map to pages, the URL
 * and header each web page loads with, click statistics on tab change, going back through page
 * history, the network error view with retry, and keeping the tab across a configuration change.
 * detailsFor starts the screen directly with the extras the menu would send, so most tests skip
 * the menu.
 */
package cn.galvevio.youxi.floatmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.FloatMenuActivity;
import cn.galvevio.youxi.app.PopupDetailsView;
import cn.galvevio.youxi.ui.ActivityFragment;
import cn.galvevio.youxi.ui.OtherFragment;
import cn.galvevio.youxi.util.FloatMenuItemUtils;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The details screen's tabs and its web pages. */
public class PopupDetailsTest extends FloatMenuCase {

	/**
	 * The extras mirror a menu click: pager picks the tab, menuId is that tab's default detail id,
	 * and menuIndexId is the index as a string. pager must be a valid index into
	 * DEFAULT_DETAIL_IDS.
	 */
	static Intent detailsFor(Activity game, int pager) {
		return new Intent(game, PopupDetailsView.class).putExtra("pager", pager)
				.putExtra("menuId", FloatMenuItemUtils.DEFAULT_DETAIL_IDS[pager]).putExtra("menuIndexId", "" + pager);
	}

	@Test
	public void defaultTabsShowPagesAndSwitchWithStatistics() throws Exception {
		Activity game = game();
		String uid = logIn(game);
		FloatMenuActivity menu = openMenu(game);
		click(menu, 1);
		PopupDetailsView details = open(shadowOf(menu).getNextStartedActivity());
		assertEquals(5, pager(details).getAdapter().getCount());
		assertEquals(1, pager(details).getCurrentItem());
		assertTrue(tab(details, 1).isChecked());
		String url = shadowOf(web(details, 1)).getLastLoadedUrl();
		// The default URL ends where the package name goes, and a further "&" follows with more
		// parameters.
		assertTrue(url, url.startsWith(FloatMenuItemUtils.DEFAULT_URLS[1] + game.getPackageName() + "&"));
		assertTrue(url, url.contains("uid=" + uid + "&"));
		String params = shadowOf(web(details, 1)).getLastAdditionalHttpHeaders().get("sinasdkparams");
		// The parameters header carries the package name and, between pipes, the same source value
		// that PaymentTest expects on orders.
		assertTrue(params, params.contains("|" + game.getPackageName() + "|1234567890|"));
		assertTrue(page(details, 3) instanceof ActivityFragment);
		assertTrue(page(details, 4) instanceof OtherFragment);

		tab(details, 3).performClick();
		assertEquals(3, pager(details).getCurrentItem());
		// Clicking tab 3 logs menu id 2 and index 1 from the opening click, then detail id 4 and
		// tab index 3.
		assertTrue(statLines(game).contains("detailClick|2|1|4|3|"));
		pager(details).setCurrentItem(4);
		// Swiping the pager also checks the matching tab and logs a line; tab 4 has detail id 6.
		assertTrue(tab(details, 4).isChecked());
		assertTrue(statLines(game).contains("detailClick|2|1|6|4|"));
	}

	@Test
	public void backGoesBackInPageHistoryThenCloses() throws Exception {
		Activity game = game();
		logIn(game);
		PopupDetailsView details = open(detailsFor(game, 0));
		WebView web = web(details, 0);
		// The web view is set not to save passwords.
		assertFalse(web.getSettings().getSavePassword());
		String start = shadowOf(web).getLastLoadedUrl();
		String link = "http://i.game.weibo.cn/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=gift&sdk_cmd=page&id=";
		// The shadow does not record history itself, so each load is pushed by hand to let back
		// step through it.
		shadowOf(web).pushEntryToHistory(start);
		for (int id = 1; id <= 2; id++) { // a link opens in the page, with the parameters header
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link + id));
			assertEquals(link + id, shadowOf(web).getLastLoadedUrl());
			assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("sinasdkparams"));
			shadowOf(web).pushEntryToHistory(link + id);
		}

		pressBack(details);
		assertEquals(link + 1, web.getUrl());
		// Back steps through history first and finishes only when no earlier page is left.
		assertFalse(details.isFinishing());
		pressBack(details);
		assertEquals(start, web.getUrl());
		pressBack(details);
		assertTrue(details.isFinishing());
	}

	@Test
	public void pageWithoutNetworkOrFailingShowsErrorViewAndRetryReloads() throws Exception {
		Activity game = game();
		logIn(game);
		setNetwork(game, false);
		PopupDetailsView details = open(detailsFor(game, 2));
		WebView web = web(details, 2);
		// Reporting progress while there is no network shows the error view in place of the page.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 10);
		View error = ((View) web.getParent()).findViewById(R.id.gamehall_network_error_view);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.GONE, web.getVisibility());

		View retry = error.findViewById(R.id.gamehall_netpage_text);
		retry.performClick();
		// Retrying without a network only shows a toast and keeps the error view up.
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, error.getVisibility());
		setNetwork(game, true);
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		retry.performClick();
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		// A new header map on the retried load shows that the page was loaded again, not kept.
		assertNotSame(headers, shadowOf(web).getLastAdditionalHttpHeaders());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(FloatMenuItemUtils.DEFAULT_URLS[2]));

		// A load error shows the error view again.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", web.getUrl());
		assertEquals(View.VISIBLE, error.getVisibility());
		retry.performClick();
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.GONE, error.getVisibility());
		// Progress 40 hides the error, but with no finished load the error view comes back within
		// 11 seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(View.VISIBLE, error.getVisibility());

		// a link to an outside site, and the retry there, load without the parameters header
		String outside = "http://www.example.com/";
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outside));
		assertFalse(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("sinasdkparams"));
		// onPageStarted records the outside address as the current page, which the retry then
		// reloads.
		shadowOf(web).getWebViewClient().onPageStarted(web, outside, null);
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", outside);
		retry.performClick();
		assertEquals(outside, shadowOf(web).getLastLoadedUrl());
		assertFalse(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("sinasdkparams"));
	}

	@Test
	public void configurationChangeKeepsCurrentPage() throws Exception {
		Activity game = game();
		logIn(game);
		ActivityController<PopupDetailsView> controller = Robolectric.buildActivity(PopupDetailsView.class,
				detailsFor(game, 0)).setup();
		PopupDetailsView details = controller.get();
		tab(details, 2).performClick();
		Configuration landscape = new Configuration(details.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// The same instance means the activity handles the change without being recreated, so tab
		// 2 stays selected.
		assertSame(details, controller.get());
		assertEquals(2, pager(details).getCurrentItem());
		assertTrue(tab(details, 2).isChecked());
	}
}
