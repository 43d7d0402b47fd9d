package cn.galvevio.youxi.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.ui.VersionCheckDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class VersionUpdateTest extends PayTestCase {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void newVersionIsOfferedDownloadedAndInstalled() throws Exception {
		server.setNewVersion(2, "1.1", "修复了登录问题", "1");
		server.setDownloadSpeed(20 * 1024);
		Activity game = game();
		Wyx.getInstance(game).initConfig(game);
		Dialog dialog = waitForDialog();
		String text = ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
		assertTrue(text, text.contains("V1.1") && text.contains("修复了登录问题"));
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_no_btn).getVisibility());

		dialog.findViewById(R.id.dialog_yes_btn).performClick();
		Intent install = waitForStarted(game);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
		assertArrayEquals(server.apkBytes(game.getPackageName()), apk);
		assertEquals(Arrays.asList(200, 206), server.downloadCodes());
		int progress = ((ProgressBar) dialog.findViewById(R.id.dialog_progress_rate)).getProgress();
		assertTrue("progress " + progress, progress > 0 && progress < 100);
		assertEquals(progress + "%", ((TextView) dialog.findViewById(R.id.dialog_progress_text)).getText().toString());
		assertFalse(dialog.isShowing());
		assertTrue(server.requests().toString().contains("GET https://api.example/appsvc/appsvc.php?"));
		assertTrue(server.requests().toString().contains("GET https://i.game.weibo.cn/download/"));
	}

	@Test
	public void noNewVersionShowsNothingAndFailedDownloadOffersRetry() throws Exception {
		Activity game = game();
		Wyx wyx = Wyx.getInstance(game);
		server.setNewVersion(1, "1.0", "当前版本", "0");
		wyx.checkVersion(game);
		waitFor(() -> server.requests().toString().contains("cmd=appversioninfo"));

		server.setNewVersion(2, "1.1", "新功能", "0");
		wyx.checkVersion(game);
		Dialog dialog = waitForDialog();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Button yes = (Button) dialog.findViewById(R.id.dialog_yes_btn);
		Button no = (Button) dialog.findViewById(R.id.dialog_no_btn);
		assertEquals(View.VISIBLE, no.getVisibility());

		// the offered package is gone from the server by the time the user taps update
		server.setNewVersion(3, "1.2", "新功能", "0");
		yes.performClick();
		assertFalse(no.isEnabled());
		waitFor(() -> "再试一次".equals(yes.getText().toString()));
		assertTrue(yes.isEnabled() && no.isEnabled());
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_progress_view).getVisibility());
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());

		// the line drops halfway through the package: nothing is installed
		server.setNewVersion(2, "1.1", "新功能", "0");
		server.setDownloadCut(true);
		yes.performClick();
		assertFalse(yes.isEnabled());
		waitFor(yes::isEnabled);
		assertEquals(Arrays.asList(200, 206), server.downloadCodes());
		assertNull(shadowOf(game).getNextStartedActivity());

		server.setDownloadCut(false);
		yes.performClick();
		assertTrue(waitForStarted(game).getData().getPath().endsWith(".apk"));
		assertFalse(dialog.isShowing());
	}

	private static Dialog waitForDialog() {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof VersionCheckDialog);
		return ShadowDialog.getLatestDialog();
	}
}
