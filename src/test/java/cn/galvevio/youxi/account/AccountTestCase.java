/*
 * Drives the SDK's account screens in Robolectric as a game would. game() builds a Game activity,
 * and loginScreen() calls authorize on it and opens the screen that call starts. next() and back()
 * then carry each further screen forward and hand its result back to the activity that started it.
 * The listener keeps onComplete's extras in completed, so a test can read what the game was given
 * once Game.onActivityResult has passed the result to Wyx. The static helpers type into, click and
 * read views by id, and check the system log and the server's recorded requests.
 */
package cn.galvevio.youxi.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.galvevio.youxi.SdkTestCase;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.WyxAuthListener;
import cn.galvevio.youxi.pay.sdk.ui.AccountManageActivity;
import cn.galvevio.youxi.pay.sdk.util.UserBean;


import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** A game that joins the SDK, and the steps a user takes on the SDK's screens. */
public abstract class AccountTestCase extends SdkTestCase {

	/** A game's activity: it hands its results on to the SDK as a game must. */
	public static class Game extends Activity {
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Every result is passed on, whatever its request code; Game keeps nothing itself.
			Wyx.getInstance(this).authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Set by game(). loginScreen and savedLogin both use the latest one, so savedLogin passes null
	 * unless game() has run first.
	 */
	protected Game game;
	/** The extras that the game's listener received in onComplete. */
	protected Bundle completed;
	protected final WyxAuthListener listener = new WyxAuthListener() {
		public void onComplete(Bundle values) {
			// Stays null when the user cancels, because onCancel records nothing.
			completed = values;
		}

		public void onCancel() {
		}
	};

	protected Game game() {
		// Each call builds and fully sets up a new activity and replaces the field.
		return game = Robolectric.buildActivity(Game.class).setup().get();
	}

	/** The login screen that authorize opens for a new game with no saved account. */
	protected AccountManageActivity loginScreen() {
		Wyx.getInstance(game()).authorize(game, listener);
		return next(game);
	}

	/** Opens the screen that the activity started; a login screen gets its window's focus. */
	protected static <T extends Activity> T next(Activity from) {
		T screen = open(waitForStarted(from));
		if (screen instanceof AccountManageActivity) {
			// Only login screens get the focus event; any other screen is returned as it opened.
			screen.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		}
		return screen;
	}

	/** Hands the finished screen's result to the activity that started it. */
	protected static void back(Activity child, Activity parent) {
		// Feeds the child's starting intent, result code and result intent to the parent's
		// onActivityResult. For a Game, that reaches authorizeCallBack and so the listener.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	protected static Bundle result(Activity screen) {
		return shadowOf(screen).getResultIntent().getExtras();
	}

	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Fails where the SDK wrote the secret to the system log. */
	protected static void assertNotLogged(String secret) {
		// Matches the secret as a substring of any captured log message, whatever its tag or
		// level.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.msg.contains(secret)));
	}

	protected int count(String urlPart) {
		// Counts the server's recorded requests whose text contains urlPart; the count is zero
		// when none does.
		return (int) server.requests().stream().filter(r -> r.contains(urlPart)).count();
	}

	/** An account that logged in earlier on this device, saved with the token the server issued. */
	protected UserBean savedLogin(String name, String password) throws Exception {
		return signIn(game, name, password);
	}
}
