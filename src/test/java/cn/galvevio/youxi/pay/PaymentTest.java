/*
 * Tests of ordering and paying through Wyx. They cover placeOrder's signed request and stored
 * order, refusal when the app secret differs, the PayDialog's web page and callback, error and
 * confirm handling inside that page, and queryOrder. Answers arrive through PayTestCase.Answer,
 * and orders are read back from the server. The dialog's WebView is found by searching its decor
 * view.
 */
package cn.galvevio.youxi.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.ui.view.PayDialog;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PaymentTest extends PayTestCase {

	@Test
	public void placeOrderSendsSignedOrderAndAnswersWithIt() throws Exception {
		Activity game = game();
		String uid = login(game);
		Answer answer = new Answer();
		Wyx.getInstance(game).placeOrder(600, "60元宝", "server 3", answer);

		JSONObject json = answer.next();
		// The server keeps what it received, so each field of the signed request can be checked.
		Map<String, Object> order = server.order(json.getString("order_id"));
		assertEquals(uid, order.get("uid"));
		assertEquals("1234567890", order.get("source"));
		assertEquals("600", order.get("amount"));
		assertEquals("60元宝", order.get("desc"));
		assertEquals("server 3", order.get("pt"));
		// The amount is stored as a string, the source matches the value in the details header,
		// and a new order is unpaid.
		assertEquals(false, order.get("paid"));
	}

	@Test
	public void wrongSignatureIsRefusedAndOpensNoDialog() throws Exception {
		// Set before anything else, so the SDK's signature never matches what the server expects.
		server.setAppSecret("another_secret");
		Activity game = game();
		login(game);
		Answer answer = new Answer();
		Wyx.getInstance(game).placeOrder(100, "10元宝", answer);
		// The server answers with code 21327 for this refused signature.
		assertEquals("21327", answer.next().getString("code"));

		Wyx.getInstance(game).placeOrder(game, 100, "10元宝", "", answer, null);
		assertEquals("21327", answer.next().getString("code"));
		assertTrue(server.orderIds().isEmpty());
		// Both overloads get the same code, no order is stored and no dialog opens.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void payDialogOpensOnOrderPageAndCallbackClosesIt() throws Exception {
		Activity game = game();
		login(game);
		Answer answer = new Answer();
		final boolean[] dismissed = new boolean[1];
		Wyx.getInstance(game).placeOrder(game, 600, "60元宝", "", answer, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissed[0] = true;
			}
		});
		String orderId = answer.next().getString("order_id");
		// The dialog opens after the order answer, possibly later, so the test waits for it.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = webViewOf(dialog);

		Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals("api.example", page.getHost());
		assertEquals("/pay.php", page.getPath());
		assertEquals("page", page.getQueryParameter("method"));
		assertEquals(orderId, page.getQueryParameter("order_id"));
		// ru is the return address that the dialog watches for.
		assertEquals("wyxandroidsdk://callback", page.getQueryParameter("ru"));
		assertEquals("https", page.getScheme());
		// The page address is also requested over HTTPS from the server with a GET.
		assertTrue(server.requests().toString().contains("GET https://api.example/pay.php?"));

		// a key other than back, while the page loads, leaves the payment open
		shadowOf(web).getWebViewClient().onPageStarted(web, page.toString(), null);
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(dialog.isShowing());

		// the page's return link
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"wyxandroidsdk://callback?order_id=" + orderId));
		// Closing is posted to the main looper, so the looper is idled before checking.
		shadowOf(game.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(dismissed[0]);
	}

	@Test
	public void payPageErrorsAndConfirmsReachTheGame() throws Exception {
		Activity game = game();
		login(game);
		Answer answer = new Answer();
		Wyx.getInstance(game).placeOrder(game, 600, "60元宝", "", answer, null);
		answer.next();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = webViewOf(dialog);

		// other pages load in the dialog
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"http://api.example/pay.php?method=error&code=21&msg=busy"));
		// An error page with code 21 is not taken over: the client returns false and the dialog
		// stays open.
		assertTrue(dialog.isShowing());

		// a page's confirm asks the user; the answer goes back to the page
		final Boolean[] confirmed = new Boolean[1];
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult r) {
				confirmed[0] = r.getResult();
			}
		});
		// Returning true means the dialog shows its own AlertDialog with the page's message.
		assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, "http://api.example/pay.php", "确认支付？", result));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确认支付？", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(game.getMainLooper()).idle();
		// The receiver sees true only after the looper runs.
		assertEquals(Boolean.TRUE, confirmed[0]);

		// code 38 ends the payment and tells the game
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"http://api.example/pay.php?method=error&code=38&msg=%E4%BD%99%E9%A2%9D%E4%B8%8D%E8%B6%B3"));
		// The msg parameter arrives URL-decoded in the error answer, and the dialog closes.
		JSONObject error = answer.next();
		assertEquals("38", error.getString("error_code"));
		assertEquals("余额不足", error.getString("error"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void queryOrderSaysUnpaidUntilPaid() throws Exception {
		Activity game = game();
		login(game);
		Wyx wyx = Wyx.getInstance(game);
		Answer answer = new Answer();
		wyx.placeOrder(600, "60元宝", answer);
		String orderId = answer.next().getString("order_id");

		wyx.queryOrder(orderId, answer);
		JSONObject unpaid = answer.next();
		assertEquals(orderId, unpaid.getString("order_id"));
		assertEquals("unpaid", unpaid.getString("status"));

		server.markPaid(orderId);
		wyx.queryOrder(orderId, answer);
		// The same Answer is reused: next() moves past the unpaid answer to this one.
		assertEquals("paid", answer.next().getString("status"));
	}

	private static WebView webViewOf(Dialog dialog) {
		// Searches from the decor view because the WebView sits inside the dialog's own layout.
		return find(dialog.getWindow().getDecorView(), WebView.class);
	}

	/**
	 * Depth-first, parent before children, and the first match wins; returns null if nothing
	 * matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
