/*
 * Base for the payment and login tests. It gives a started game Activity and logs USER in. It also
 * provides Answer, a ResponseListener whose next() lets a test wait for callbacks and read them in
 * order.
 */
package cn.galvevio.youxi.pay;

import android.app.Activity;

import cn.galvevio.youxi.SdkTestCase;
import cn.galvevio.youxi.util.ResponseListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** A plain game Activity, a real login through the server, and a listener that keeps what it gets. */
public abstract class PayTestCase extends SdkTestCase {

	protected static final String USER = "player@game.weibo.com";

	protected Activity game() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Logs USER in as the login screen does after a successful sign-in; returns the uid. */
	protected String login(Activity game) throws Exception {
		return signIn(game, USER, "secret12").userId;
	}

	protected static class Answer implements ResponseListener {
		/**
		 * Copy-on-write lists, because callbacks come from other threads while the test thread
		 * reads.
		 */
		final List<String> responses = new CopyOnWriteArrayList<String>();
		final List<Exception> failures = new CopyOnWriteArrayList<Exception>();
		/**
		 * Index of the next unread response, so one Answer can serve several calls in turn.
		 */
		private int read;

		@Override
		public void onComplete(String response) {
			responses.add(response);
		}

		@Override
		public void onFail(Exception e) {
			failures.add(e);
		}

		/** Waits for the next answer and parses it. */
		JSONObject next() throws Exception {
			waitFor(() -> responses.size() > read || !failures.isEmpty());
			if (!failures.isEmpty()) {
				// Any failure is rethrown first, and again on every later call, even when
				// responses are waiting.
				throw failures.get(0);
			}
			return new JSONObject(responses.get(read++));
		}
	}
}
