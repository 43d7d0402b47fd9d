package cn.galvevio.youxi.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import cn.galvevio.youxi.SdkTestCase;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.WyxAuthListener;
import cn.galvevio.youxi.pay.sdk.ui.AccountManageActivity;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CommonUtils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StatClickAgentTest extends SdkTestCase {

	private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
	private final File dir = game.getFilesDir();

	private static LinkedHashMap<String, String> line(String... values) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < values.length; i++) {
			map.put("k" + i, values[i]);
		}
		return map;
	}

	private List<String> lines(String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}

	@Test
	public void eventsAndErrorsAreWrittenAfterOneDeviceLine() throws Exception {
		StatClickAgent.onEvent(game, line("click", "2024-01-02 03:04:05", "menu"));
		StatClickAgent.onEvent(game, line("open", "2024-01-02 03:04:06", "card"));
		StatClickAgent.onError(game, line("accountError", "2024-01-02 03:04:07", "trace"));

		List<String> log = lines(StatClickAgent.LOG_NAME);
		assertEquals(3, log.size());
		assertTrue(log.get(0), log.get(0).startsWith("device|"));
		assertTrue(log.get(0), log.get(0).contains("|" + game.getPackageName() + "|"));
		assertEquals(Arrays.asList("click|2024-01-02 03:04:05|menu", "open|2024-01-02 03:04:06|card"),
				log.subList(1, 3));
		List<String> error = lines(StatClickAgent.ERROR_NAME);
		assertEquals(2, error.size());
		assertTrue(error.get(0).startsWith("device|"));
		assertEquals("accountError|2024-01-02 03:04:07|trace", error.get(1));
	}

	@Test
	public void initConfigUploadsEnterErrorAndEventLogsThenDeletesThem() throws Exception {
		StatClickAgent.onEvent(game, line("click", "2024-01-02 03:04:05", "menu"));
		StatClickAgent.onError(game, line("accountError", "2024-01-02 03:04:07", "trace"));

		Wyx.getInstance(game).initConfig(game);

		waitFor(() -> !new File(dir, StatClickAgent.LOG_NAME).exists() && !new File(dir, "enter").exists()
				&& !new File(dir, StatClickAgent.ERROR_NAME).exists());
		List<String> actions = server.uploadedLines("actionlog");
		assertEquals(4, actions.size());
		assertTrue(actions.get(0).startsWith("device|"));
		assertTrue(actions.get(1), actions.get(1).matches("enter\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|"));
		assertTrue(actions.get(2).startsWith("device|"));
		assertEquals("click|2024-01-02 03:04:05|menu", actions.get(3));
		List<String> errors = server.uploadedLines("elog");
		assertEquals(2, errors.size());
		assertEquals("accountError|2024-01-02 03:04:07|trace", errors.get(1));
		assertEquals(Arrays.asList(), Arrays.asList(dir.list((d, n) -> n.endsWith(".gz"))));
		// the device line with its identifiers goes over https only
		assertTrue(server.requests().stream().filter(r -> r.contains("cmd=actionlog") || r.contains("cmd=elog"))
				.allMatch(r -> r.startsWith("POST https://")));
	}

	@Test
	public void logsKeptOfflineOrOnAFailedUploadGoWithTheNextUpload() throws Exception {
		StatClickAgent.onEvent(game, line("click", "2024-01-02 03:04:05", "礼包"));
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		StatClickAgent.onLogUpload(game);
		waitFor(() -> new File(dir, StatClickAgent.LOG_NAME + ".gz").exists() && Thread.getAllStackTraces().keySet()
				.stream().noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("StatClickUtils")));
		assertEquals(2, lines(StatClickAgent.LOG_NAME).size());
		assertEquals(2, lines("enter").size());

		System.setProperty("https.proxyPort", String.valueOf(server.port()));
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		StatClickAgent.onLogUpload(game);
		shadowOf(cm).setActiveNetworkInfo(network);
		StatClickAgent.onLogUpload(game);

		waitFor(() -> !new File(dir, StatClickAgent.LOG_NAME).exists() && !new File(dir, "enter").exists());
		List<String> actions = server.uploadedLines("actionlog");
		assertEquals(5, actions.size());
		assertTrue(actions.get(1).startsWith("enter|") && actions.get(2).startsWith("enter|"));
		assertEquals("click|2024-01-02 03:04:05|礼包", actions.get(4));
	}

	@Test
	public void loginTryLoginSuccessAndRegisterTryEachSendTheirLine() throws Exception {
		UserBean user = new UserBean();
		user.userName = "player";
		user.userId = "5001";
		user.token = "t0k3n";
		TokenUtil.saveUserInfo(game, user);
		Wyx wyx = Wyx.getInstance(game);
		final Bundle[] result = new Bundle[1];
		wyx.authorize(game, new WyxAuthListener() {
			public void onComplete(Bundle values) {
				result[0] = values;
			}

			public void onCancel() {
			}
		});
		waitFor(() -> uploadedTypes().contains("logintry"));

		Intent data = new Intent().putExtra("isLogin", true);
		wyx.authorizeCallBack(Wyx.mAuthActivityCode, Activity.RESULT_OK, data);
		assertTrue(result[0].getBoolean("isLogin"));
		waitFor(() -> uploadedTypes().contains("loginsuccess"));

		// The screen sets up its buttons when its window first gets focus.
		AccountManageActivity manage = Robolectric.buildActivity(AccountManageActivity.class).setup()
				.windowFocusChanged(true).get();
		View register = manage.findViewById(CommonUtils.getId(manage, "register_btn"));
		register.performClick();
		waitFor(() -> uploadedTypes().contains("registertry"));

		List<String> actions = server.uploadedLines("actionlog");
		assertEquals(6, actions.size());
		for (int i = 0; i < 6; i += 2) {
			assertTrue(actions.get(i).startsWith("device|"));
			assertTrue(actions.get(i + 1), actions.get(i + 1).endsWith("|5001"));
		}
		waitFor(() -> dir.list((d, n) -> n.matches("logintry|loginsuccess|registertry")).length == 0);
	}

	private String uploadedTypes() {
		StringBuilder types = new StringBuilder();
		for (String line : server.uploadedLines("actionlog")) {
			types.append(line.split("\\|")[0]).append(' ');
		}
		return types.toString();
	}
}
