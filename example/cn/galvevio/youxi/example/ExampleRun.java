/*
 * Builds the example game under Robolectric, waits through the base test case for the Intent the
 * game starts, opens that screen and prints its class name. It then renders the screen's window
 * off-screen into a PNG under target: the decor view is measured and laid out at a fixed 480 by
 * 800 pixels and drawn onto a bitmap canvas. NATIVE graphics mode makes that canvas hold real
 * pixels.
 */
package cn.galvevio.youxi.example;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import cn.galvevio.youxi.SdkTestCase;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the example game under Robolectric with the server stand-in, prints which SDK screen it
 * opened and saves that screen as target/example-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun extends SdkTestCase {

	@Test
	public void startGame() throws Exception {
		Activity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		Intent intent = waitForStarted(game);
		Activity screen = open(intent);
		System.out.println("SDK screen opened: " + screen.getClass().getSimpleName());

		View root = screen.getWindow().getDecorView();
		// Both measure specs are EXACTLY, so the root takes this size whatever its own layout
		// parameters say, and layout then places it in the same box from the origin.
		int width = 480, height = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/example-screen.png");
		// Try-with-resources closes the stream even if compress throws; PNG is lossless, so the
		// quality value of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getPath());
		assertNotNull(screen);
	}
}
