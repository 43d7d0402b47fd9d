/*
 * Tests the message center's pull-to-refresh list. Each message type opens its own screen, and
 * only personal unread messages are reported read to the server. The list also shows no data, a
 * failure, paging, and an emptied refresh. Pulls and footer taps start their requests after a
 * two-second delay, so afterDelay() moves the main looper past it before a test waits on the
 * result.
 */
package cn.galvevio.youxi.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.ui.ActDetailActivity;
import cn.galvevio.youxi.ui.CardFragmentActivity;
import cn.galvevio.youxi.ui.MessageCenterActivity;
import cn.galvevio.youxi.ui.pulltorefresh_reload_listview.XListView;

import java.time.Duration;

import org.junit.Test;

public class MessageCenterTest extends ContentTestCase {

	/** The list's requests start two seconds after a pull or a tap on the footer. */
	private static void afterDelay() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
	}

	private static void pull(ListView list) {
		// A drag 390 pixels down, released there, starts the refresh.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
		afterDelay();
	}

	private static ListView openCenter(Activity from) {
		MessageCenterActivity center = open(new Intent(from, MessageCenterActivity.class));
		afterDelay();
		return (ListView) center.findViewById(R.id.gamehall_messagecenter_listview);
	}

	@Test
	public void messagesOpenByTypeAndOnlyPersonalUnreadOnesAreMarkedRead() throws Exception {
		Activity host = loggedIn();
		String event = server.addEvent("春节签到", "", "2020-01-01 00:00:00", "2099-01-01 00:00:00", 0);
		server.addMessage(uid, "2", "活动开始了", "快来参加", event);
		server.addMessage(uid, "1", "礼包到了", "请查收", "c1");
		String personal = server.addMessage(uid, "0", "系统维护", "今晚十点维护一小时", "");
		String broadcast = server.addMessage(null, "0", "全服公告", "新版本上线", "");
		ListView list = openCenter(host);
		// Four messages plus two other rows, newest first, so the broadcast is row 1 and the event
		// message is row 4.
		waitFor(() -> list.getAdapter().getCount() == 6);
		Activity center = (Activity) list.getContext();
		// Tapping the broadcast sends no read report, as checked below.
		tap(center, list, 1, row(list, 1));

		View first = row(list, 2);
		assertEquals("系统维护", text(first, R.id.title));
		assertEquals(View.VISIBLE, first.findViewById(R.id.unreadreddot).getVisibility());
		Activity shown = open(tap(center, list, 2, first));
		// The item listener hides the dot on the very view it was given.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.unreadreddot).getVisibility());
		waitFor(() -> server.isMessageRead(personal));
		// No request named the broadcast, so it was never reported read.
		assertFalse(server.requests().toString().contains("msgid=" + broadcast));
		assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.unreadreddot).getVisibility());
		assertEquals("系统维护", text(shown, R.id.gamehall_systemmessage_title));
		assertEquals("今晚十点维护一小时", text(shown, R.id.gamehall_systemmessage_body));
		assertEquals(text(first, R.id.time), text(shown, R.id.gamehall_systemmessage_time));

		RadioGroup tabs = (RadioGroup) open(tap(center, list, 3, row(list, 3))).findViewById(R.id.gamehall_card_group);
		// The card message opens the cards screen on its second tab.
		assertEquals(tabs.getChildAt(1).getId(), tabs.getCheckedRadioButtonId());
		Intent detail = tap(center, list, 4, row(list, 4));
		assertEquals(ActDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(event, detail.getStringExtra("eventid"));
	}

	@Test
	public void listPagesRefreshesAndReportsNoDataFailureAndTheEnd() throws Exception {
		Activity host = loggedIn();
		ListView list = openCenter(host);
		// An empty list puts 暂无数据 in the footer.
		waitFor(() -> footer(list).getText().toString().equals("暂无数据"));

		lineCut(true);
		pull(list);
		waitFor(() -> footer(list).getText().toString().equals("加载失败"));
		lineCut(false);

		for (int i = 0; i < 2001; i++) {
			server.addMessage(uid, "0", "消息" + i, "内容", "");
		}
		pull(list);
		// 2001 messages with a first page of 2000 make 2002 rows, with the newest, 消息2000, at
		// position 1.
		waitFor(() -> list.getAdapter().getCount() == 2002);
		assertEquals("点击加载更多", footer(list).getText().toString());
		assertEquals("消息2000", text(row(list, 1), R.id.title));
		footer(list).performClick();
		afterDelay();
		// The footer fetches the last message, 消息0, giving 2003 rows.
		waitFor(() -> list.getAdapter().getCount() == 2003);
		assertEquals("已全部加载", footer(list).getText().toString());
		assertEquals("消息0", text(row(list, 2001), R.id.title));

		// another player's list is empty: the refresh empties the list and tells the list view
		int[] changes = { 0 };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});
		// Signing in as player2 replaces the saved player, and player2's list is empty.
		signIn(host, "player2", "secret88");
		((XListView) list).startRefreshImmediately();
		afterDelay();
		waitFor(() -> footer(list).getText().toString().equals("暂无数据"));
		// Only the two non-message rows remain, and the observer was told of the change.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(changes[0] > 0);
	}
}
