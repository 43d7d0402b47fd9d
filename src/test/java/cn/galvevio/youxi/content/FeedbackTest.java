/*
 * Drives the feedback screens against the server: sending from the write tab, and the list tab
 * with its new-reply mark and paging. It also covers the thread screen with its replies, its
 * loading of earlier entries, and failed replies that stay marked and can be resent. send() and
 * listTab() work on both FeedBackFragmentActivity and FeedbackRecord, and send() picks the edit
 * box and button by screen type. Network failures come from lineCut() and, in one case, from
 * holding the server's monitor so that one request waits while another fails. Each test ends by
 * checking that feedback commands went over https.
 */
package cn.galvevio.youxi.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.ui.FeedBackFragmentActivity;
import cn.galvevio.youxi.ui.FeedbackRecord;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FeedbackTest extends ContentTestCase {

	private static void send(Activity screen, String words) {
		// A FeedbackRecord takes a reply in its own edit box and enter button. Any other screen
		// uses the write tab's box and send button.
		boolean record = screen instanceof FeedbackRecord;
		((EditText) screen.findViewById(record ? R.id.gamehall_feedback_send_edit : R.id.gamehall_feedback_write)).setText(words);
		screen.findViewById(record ? R.id.gamehall_feedback_record_button_enter : R.id.gamehall_feedback_send).performClick();
	}

	private static ListView listTab(Activity screen) {
		((RadioButton) ((ViewGroup) screen.findViewById(R.id.gamehall_feedback_group)).getChildAt(1)).performClick();
		return (ListView) screen.findViewById(R.id.gamehall_feedback_read_listview);
	}

	@Test
	public void feedbackIsSentListedAndOpensItsThread() throws Exception {
		Activity host = loggedIn();
		FeedBackFragmentActivity screen = open(new Intent(host, FeedBackFragmentActivity.class));
		send(screen, "充值没到账");
		waitForToast("发送成功");
		String fbId = server.feedbackIds(uid).get(0);
		server.addFeedbackReply(fbId, "已为您补发");

		ListView list = listTab(screen);
		// With one item sent the adapter counts 3, and the item sits at position 1.
		waitFor(() -> list.getAdapter().getCount() == 3 && list.getVisibility() == View.VISIBLE);
		TextView sent = (TextView) row(list, 1).findViewById(R.id.gamehall_feedback_sent_text);
		assertEquals("充值没到账", sent.getText().toString());
		// Index 2 of the compound drawables is the right-hand one, which marks an unread reply.
		assertNotNull("new-reply mark", sent.getCompoundDrawables()[2]);

		Intent thread = tap(screen, list, 1, row(list, 1));
		// A freshly built row has lost the mark, so the tap cleared it in the adapter's data and
		// not only in the view.
		assertNull(((TextView) row(list, 1).findViewById(R.id.gamehall_feedback_sent_text)).getCompoundDrawables()[2]);
		FeedbackRecord record = open(thread);
		ListView talk = (ListView) record.findViewById(R.id.gamehall_feedback_record_list);
		// The thread holds the sent text and the server's one reply.
		waitFor(() -> talk.getAdapter().getCount() == 2);
		assertEquals("充值没到账", text(record, R.id.gamehall_feedback_record_header_title));
		assertEquals("已为您补发", text(row(talk, 1), R.id.gamehall_feedback_record_left_text));

		send(record, "收到，谢谢");
		// The reply shows at once as a third row with its progress bar running, before the server
		// answers.
		assertEquals(View.VISIBLE, row(talk, 2).findViewById(R.id.gamehall_feedback_record_progressbar).getVisibility());
		waitFor(() -> row(talk, 2).findViewById(R.id.gamehall_feedback_record_progressbar).getVisibility() == View.GONE);
		assertTrue(server.feedbackEntries(fbId).contains("收到，谢谢"));
		assertEquals(View.GONE, row(talk, 2).findViewById(R.id.gamehall_feedback_record_right_error).getVisibility());

		// a reply that fails while the thread loads stays in the list, marked failed
		FeedbackRecord again;
		// Holding the server's monitor keeps the thread's load waiting until a thread is seen
		// BLOCKED inside StandInServer. The reply is then sent with the line cut, so it fails
		// before the earlier load ends.
		synchronized (server) { // the thread's answer waits for the failed reply
			again = open(thread);
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getState() == Thread.State.BLOCKED
					&& Arrays.toString(t.getStackTrace()).contains("StandInServer")));
			lineCut(true);
			send(again, "再问一句");
			waitForToast("网络连接失败，请稍后再试");
			lineCut(false);
		}
		ListView more = (ListView) again.findViewById(R.id.gamehall_feedback_record_list);
		// Four entries: the sent text, the reply, the earlier answer, and the failed reply at
		// position 3.
		waitFor(() -> more.getAdapter().getCount() == 4);
		assertEquals(View.VISIBLE, row(more, 3).findViewById(R.id.gamehall_feedback_record_right_error).getVisibility());
		for (String cmd : new String[] { "add", "list", "detail", "reply" }) {
			assertHttps(cmd);
		}
	}

	private void assertHttps(String cmd) {
		assertTrue(cmd, server.requests().stream().filter(r -> r.contains("sdk_category=feedback&sdk_cmd=" + cmd))
				.allMatch(r -> r.contains(" https://")));
	}

	@Test
	public void blankFeedbackIsRefusedAndTheListPages() throws Exception {
		Activity host = loggedIn();
		FeedBackFragmentActivity screen = open(new Intent(host, FeedBackFragmentActivity.class));
		send(screen, "   ");
		// Spaces alone count as empty: the toast shows and nothing is sent.
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());

		sendNumbered(screen, 1, 16);
		ListView list = listTab(screen);
		// Sixteen sent with pages of fifteen: 15 items plus the two other rows make 17, newest
		// first.
		waitFor(() -> list.getAdapter().getCount() == 17);
		assertEquals("反馈16", text(row(list, 1), R.id.gamehall_feedback_sent_text));
		assertEquals("点击加载更多", footer(list).getText().toString());
		footer(list).performClick();
		// The footer loads the sixteenth item, giving 18 rows with 反馈1 at position 16.
		waitFor(() -> list.getAdapter().getCount() == 18);
		assertEquals("反馈1", text(row(list, 16), R.id.gamehall_feedback_sent_text));
		assertEquals("已全部加载", footer(list).getText().toString());

		// two more sent: the reloaded list pages on to every thread again
		((RadioButton) ((ViewGroup) screen.findViewById(R.id.gamehall_feedback_group)).getChildAt(0)).performClick();
		sendNumbered(screen, 17, 18);
		listTab(screen);
		waitFor(() -> list.getAdapter().getCount() == 17 && "反馈18".equals(text(row(list, 1), R.id.gamehall_feedback_sent_text)));
		footer(list).performClick();
		// Eighteen items now, 15 on the first page and 3 from the footer; with the two other rows
		// that makes 20.
		waitFor(() -> list.getAdapter().getCount() == 20);
		assertEquals("反馈1", text(row(list, 18), R.id.gamehall_feedback_sent_text));
		assertEquals("已全部加载", footer(list).getText().toString());
	}

	private void sendNumbered(Activity screen, int from, int to) {
		for (int i = from; i <= to; i++) {
			send(screen, "反馈" + i);
			final int n = i;
			// Each send waits until the server holds n threads and the button is clickable again.
			// The numbering must therefore continue from the count already stored for uid.
			waitFor(() -> server.feedbackIds(uid).size() == n && screen.findViewById(R.id.gamehall_feedback_send).isClickable());
		}
	}

	@Test
	public void threadPagesAndAFailedReplyIsKeptAndResent() throws Exception {
		Activity host = loggedIn();
		send(open(new Intent(host, FeedBackFragmentActivity.class)), "闪退");
		waitFor(() -> server.feedbackIds(uid).size() == 1);
		String fbId = server.feedbackIds(uid).get(0);
		// Eleven replies plus the sent text make twelve entries, and the first load shows eleven
		// of them.
		for (int i = 1; i <= 11; i++) {
			server.addFeedbackReply(fbId, "回复" + i);
		}
		HashMap<String, String> thread = new HashMap<String, String>();
		thread.put("id", fbId);
		thread.put("content", "闪退");
		// The thread screen is opened straight from the map extra, holding the id and content that
		// a list row would hand it.
		Intent intent = new Intent(host, FeedbackRecord.class).putExtra("map", thread);
		ActivityController<FeedbackRecord> controller = Robolectric.buildActivity(FeedbackRecord.class, intent).setup();
		FeedbackRecord record = controller.get();
		ListView talk = (ListView) record.findViewById(R.id.gamehall_feedback_record_list);
		waitFor(() -> talk.getAdapter().getCount() == 11);
		assertEquals("滑到顶部查看更早的记录", text(record, R.id.gamehall_feedback_record_header_text));
		AbsListView.OnScrollListener scroll = shadowOf(talk).getOnScrollListener();
		talk.setSelection(0);
		waitFor(() -> talk.getFirstVisiblePosition() == 0);
		// Robolectric does not scroll by itself, so the idle state at the top is reported to the
		// listener by hand. That report loads the earlier entry.
		scroll.onScrollStateChanged(talk, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> talk.getAdapter().getCount() == 12);
		assertEquals("没有更早的记录了", text(record, R.id.gamehall_feedback_record_header_text));

		lineCut(true);
		send(record, "还是闪退");
		waitForToast("网络连接失败，请稍后再试");
		// The screen is destroyed while the line is still cut, so the failed reply has to outlive
		// it.
		controller.pause().stop().destroy();
		lineCut(false);

		FeedbackRecord again = open(intent);
		ListView list = (ListView) again.findViewById(R.id.gamehall_feedback_record_list);
		// The reopened thread shows its eleven newest entries, with the kept failed reply at
		// position 11.
		waitFor(() -> list.getAdapter().getCount() == 12);
		View failed = row(list, 11);
		assertEquals("还是闪退", text(failed, R.id.gamehall_feedback_record_right_text));
		assertEquals(View.VISIBLE, failed.findViewById(R.id.gamehall_feedback_record_right_error).getVisibility());
		failed.findViewById(R.id.gamehall_feedback_record_right_error).performClick();
		// Tapping the error mark opens a dialog whose enter button resends the reply.
		ShadowDialog.getLatestDialog().findViewById(R.id.gamehall_feedback_re_send_enter).performClick();
		waitFor(() -> server.feedbackEntries(fbId).contains("还是闪退"));
		waitForToast("发送成功");
		assertEquals(View.GONE, row(list, 11).findViewById(R.id.gamehall_feedback_record_right_error).getVisibility());
		assertHttps("reply");
	}
}
