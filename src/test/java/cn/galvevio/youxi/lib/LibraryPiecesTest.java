/*
 * Small checks of helper classes: the two animation evaluators, the Page counter, FileCache
 * naming, and the Downloader's cancel and restart. The downloader test listens for the update
 * broadcast and collects each "rate" extra. It holds the server's lock to stop the first download
 * partway.
 */
package cn.galvevio.youxi.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.galvevio.youxi.SdkTestCase;
import cn.galvevio.youxi.animation.ArgbEvaluator;
import cn.galvevio.youxi.animation.FloatEvaluator;
import cn.galvevio.youxi.database.Page;
import cn.galvevio.youxi.util.Downloader;
import cn.galvevio.youxi.util.FileCache;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LibraryPiecesTest extends SdkTestCase {

	@Test
	public void argbEvaluatorInterpolatesEachChannel() {
		// Each channel fits start + (int)(0.5 × (end − start)), truncated toward zero: alpha 0x80
		// + 63 = 0xBF, red 0xFF − 127 = 0x80, green 0, blue 0 + 127 = 0x7F.
		assertEquals(0xBF80007F, new ArgbEvaluator().evaluate(0.5f, 0x80FF0000, 0xFF0000FF));
	}

	@Test
	public void floatEvaluatorInterpolatesLinearly() {
		// 2 + 0.25 × (10 − 2) = 4.
		assertEquals(4f, new FloatEvaluator().evaluate(0.25f, 2, 10f), 0f);
	}

	@Test
	public void pageHasMoreDataUntilTheTotalIsLoaded() {
		Page page = new Page(10, 1);
		// With no total set there is no more data.
		assertFalse(page.isHasMoreData());
		page.setTotalRecordNumber(15);
		page.increaseCurrentloadedrecordnum(10);
		// 10 of 15 loaded leaves more; the last 5 reach the total.
		assertTrue(page.isHasMoreData());
		page.increaseCurrentloadedrecordnum(5);
		assertFalse(page.isHasMoreData());
	}

	@Test
	public void fileCacheNamesTheFileByGameAndUrlInTheImageCache() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File file = new FileCache(activity).getFile("g7", "http://i.game.weibo.cn/img/a b.png?v=1");
		assertEquals(new File(activity.getFilesDir(), "sina/youxi/image"), file.getParentFile());
		assertTrue(file.getParentFile().isDirectory());
		// The name is the game id, an underscore and the encoded part of the URL after the final
		// slash, with a space as %20, ? as %3F and = as %3D; the image folder exists afterwards.
		assertEquals("g7_a%20b.png%3Fv%3D1", file.getName());
	}

	@Test
	public void downloaderCancelStopsTheDownloadAndANewOneStartsAfresh() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> rates = new ArrayList<Integer>();
		game.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				rates.add(intent.getIntExtra("rate", 0));
			}
		}, new IntentFilter("android.intent.action.GAMEHALL_UPDATE"));
		server.setNewVersion(2, "2.0", "new", "0");
		String url = "http://i.game.weibo.cn/download/" + game.getPackageName() + "-2.0.apk";
		Downloader downloader = Downloader.getInstance();
		// init and start both run inside the block, so no answer can come back before cancel.
		synchronized (server) {
			downloader.init(game, url);
			downloader.start();
			// Holding the stand-in's lock keeps its answer to the first request back until cancel has run.
			waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey()
					.getState() == Thread.State.BLOCKED && Arrays.toString(e.getValue()).contains("StandInServer")));
			downloader.cancel();
		}
		waitFor(() -> !rates.isEmpty());
		// Broadcasts arrive but none reports 100, and only one request was made, so the cancel
		// stopped the download before it completed.
		assertFalse(rates.contains(100));
		assertEquals(1, server.requests().size());
		assertEquals(null, shadowOf(game).getNextStartedActivity());

		// The same singleton starts again from scratch after cancel and this time completes.
		downloader.init(game, url);
		downloader.start();
		waitFor(() -> rates.contains(100));
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install intent points at the downloaded file, whose bytes match what the server
		// served.
		assertArrayEquals(server.apkBytes(game.getPackageName()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}
}
