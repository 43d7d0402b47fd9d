/*
 * Base for the account tests, run under Robolectric: before each test it clears the Wyx and
 * FloatView singletons and starts a StandInServer with the app secret, and it stops the server
 * after the test. Requests answer on worker threads, so waitFor polls a condition while draining
 * the main looper. signIn, waitForStarted and open use waitFor to drive sign-in and the hand-offs
 * between activities.
 */
package cn.galvevio.youxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.galvevio.youxi.pay.sdk.util.LoginUtils;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.stub.StandInServer;
import cn.galvevio.youxi.util.ResponseListener;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the server stand-in for each test and waits for answers that arrive on worker threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	/** The manifest's WYX_APPSECRET. */
	protected static final String APP_SECRET = "example_app_secret";

	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Otherwise these static instances would carry a previous test's state into this one.
		clearStatic("cn.galvevio.youxi.pay.sdk.Wyx", "mWyx");
		clearStatic("cn.galvevio.youxi.app.FloatView", "mFloatView");
		server = new StandInServer();
		server.setAppSecret(APP_SECRET);
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private static void clearStatic(String className, String field) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		// A null target object sets a static field.
		f.set(null, null);
	}

	/**
	 * Registers the player at the server, signs in there and saves the account with the issued
	 * uid and token, as the login screens do after a sign-in.
	 */
	protected UserBean signIn(Context context, String name, String password) throws Exception {
		server.addUser(name, password);
		// The listener fires on a worker thread, and AtomicReference makes its answer visible to
		// this thread.
		final AtomicReference<String> answer = new AtomicReference<String>();
		LoginUtils.realLogin(context, name, password, "", "", new ResponseListener() {
			public void onComplete(String response) {
				answer.set(response);
			}

			public void onFail(Exception e) {
				// A failure leaves text that is not JSON, so the JSONObject parse below throws and
				// the test fails.
				answer.set(e.toString());
			}
		});
		waitFor(() -> answer.get() != null);
		JSONObject json = new JSONObject(answer.get());
		UserBean bean = new UserBean();
		bean.userName = name;
		bean.userId = json.getString("uid");
		bean.token = json.getString("gsid");
		// The cast requires context to be an Activity.
		LoginUtils.createUser((Activity) context, bean);
		return bean;
	}

	/** Runs the main looper until the condition holds, for about ten seconds at most. */
	public static void waitFor(BooleanSupplier condition) {
		// 500 rounds of 20 ms give the limit of about ten seconds; idling runs main-thread work
		// posted by the callbacks.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more idle and check after the loop, so a condition that becomes true in the last
		// round still passes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** Waits for the activity to start another one, and returns that intent. */
	public static Intent waitForStarted(final Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		// peek leaves the intent queued, and get then removes it, so the next wait sees only later
		// starts.
		return shadowOf(from).getNextStartedActivity();
	}

	/** Creates, starts and resumes the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
