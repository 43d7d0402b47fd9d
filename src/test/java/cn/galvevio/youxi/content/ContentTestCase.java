/*
 * Support for the game-hall tests. host() and show() put a fragment on screen, loggedIn()
 * registers and signs in a player and keeps its uid, and the list helpers build rows from a list's
 * adapter. lineCut() turns network failure on and off by moving the HTTP and HTTPS proxy ports. A
 * test flips it around the requests it expects to fail and then sets it back.
 */
package cn.galvevio.youxi.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.SdkTestCase;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.FileUtils;

import java.net.ServerSocket;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Hosts the game-hall screens, logs a player in through the sign-in server and cuts the line to it. */
public abstract class ContentTestCase extends SdkTestCase {

	/** A plain support FragmentActivity, as the game hall's pages live in one. */
	protected static FragmentActivity host() {
		return Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	protected static <F extends Fragment> F show(FragmentActivity host, F fragment) {
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the commit at once, so the fragment's view exists when the caller reads it.
		host.getSupportFragmentManager().executePendingTransactions();
		return fragment;
	}

	/** The uid of the player that loggedIn() signed in. */
	protected String uid;

	/**
	 * A host screen whose player has registered and signed in at the SSO server, keeping the
	 * issued uid and token as a login does.
	 */
	protected FragmentActivity loggedIn() throws Exception {
		FragmentActivity host = host();
		// Only the userId of the signed-in player is kept, for checks against server data and
		// statistics lines.
		uid = signIn(host, "player1", "secret88").userId;
		return host;
	}

	/** The row view that the list's adapter builds for a position. */
	protected static View row(ListView list, int position) {
		// Passing no convertView makes the adapter build a fresh row on every call. The row
		// therefore shows the adapter's current data, not what an earlier call returned.
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The load-more footer of an XListView, its last row. */
	protected static TextView footer(ListView list) {
		// The footer is the adapter's last position, and its first child holds the text, such as
		// 点击加载更多.
		return (TextView) ((ViewGroup) row(list, list.getAdapter().getCount() - 1)).getChildAt(0);
	}

	/** Clicks a list item as a tap does and returns the screen it starts. */
	protected static Intent tap(Activity from, ListView list, int position, View row) {
		// The row passed here is the view the item listener receives, so any change the listener
		// makes lands on that same view.
		list.performItemClick(row, position, 0);
		return waitForStarted(from);
	}

	/** The latest statistics line, from the file that StatClickAgent writes. */
	protected static String lastStatLine(Context context) {
		String[] lines = FileUtils.readString(context, StatClickAgent.getLogPath(context), StatClickAgent.LOG_NAME)
				.split("\r\n");
		// split drops trailing empty strings, so a file that ends in CRLF still yields its last
		// line here.
		return lines[lines.length - 1];
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Points the proxies at a closed port (every request fails to connect), or back at the server. */
	protected void lineCut(boolean cut) throws Exception {
		int port = server.port();
		if (cut) {
			// Binding port 0 picks a free port. Closing the socket at the end of the try leaves
			// nothing listening there, so connections are refused.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		}
		// Both schemes are moved, so requests fail whether they go over http or https.
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyPort", String.valueOf(port));
	}
}
