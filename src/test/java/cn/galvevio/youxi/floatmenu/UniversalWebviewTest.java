/*
 * Tests of UniversalWebviewActivity, which shows a title and one web page passed as the "title"
 * and "url" extras. One test covers the normal path and link handling. The other starts without a
 * network, where the error view replaces the page until a tap finds the network back.
 */
package cn.galvevio.youxi.floatmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.UniversalWebviewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The web page screen that the "mine" page and the card box open. */
public class UniversalWebviewTest extends FloatMenuCase {

	/**
	 * The tests append an id to it: 7 for the start page and 8 for a link.
	 */
	static final String PAGE = "http://i.game.weibo.cn/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=module&sdk_cmd=page&id=";

	static UniversalWebviewActivity openPage(Activity game, String title, String url) {
		return open(new Intent(game, UniversalWebviewActivity.class).putExtra("title", title).putExtra("url", url));
	}

	@Test
	public void showsTitleAndPageAndBackButtonCloses() throws Exception {
		Activity game = game();
		UniversalWebviewActivity screen = openPage(game, "新手指南", PAGE + 7);
		assertEquals("新手指南", ((TextView) screen.findViewById(R.id.gamehall_universal_activity_title)).getText().toString());
		WebView web = screen.findViewById(R.id.gamehall_universal_webview);
		assertEquals(PAGE + 7, shadowOf(web).getLastLoadedUrl());
		assertFalse(web.getSettings().getSavePassword());
		assertEquals(View.GONE, screen.findViewById(R.id.gamehall_network_error_view).getVisibility());
		// A link is handled in place: the client returns true and loads it in the same view.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGE + 8));
		assertEquals(PAGE + 8, shadowOf(web).getLastLoadedUrl());
		screen.findViewById(R.id.gamehall_universal_activity_backbtn).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withoutNetworkErrorViewTapLoadsOnceNetworkIsBack() throws Exception {
		Activity game = game();
		setNetwork(game, false);
		UniversalWebviewActivity screen = openPage(game, "新手指南", PAGE + 7);
		WebView web = screen.findViewById(R.id.gamehall_universal_webview);
		View error = screen.findViewById(R.id.gamehall_network_error_view);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.GONE, web.getVisibility());
		// With no network the page is not loaded at all.
		assertNull(shadowOf(web).getLastLoadedUrl());

		// Here the whole error view takes the tap, unlike the details screen, whose retry is a
		// child text view.
		error.performClick();
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(web).getLastLoadedUrl());
		setNetwork(game, true);
		// The same tap with the network back hides the error and loads the URL from the intent.
		error.performClick();
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(PAGE + 7, shadowOf(web).getLastLoadedUrl());
	}
}
