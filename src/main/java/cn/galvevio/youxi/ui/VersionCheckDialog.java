/*
 * Shows an update prompt that back and outside touches cannot cancel, and shows download progress
 * received by broadcast. Pressing yes disables both buttons, shows the progress area and calls the
 * callback's onComplete with an empty string. While the dialog is started, DialogReceiver listens
 * on the owning activity for the BROADCAST action. A rate of -1 restores the buttons for a retry,
 * 100 dismisses the dialog, and any other value moves the bar and the percent text.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.Downloader;
import cn.galvevio.youxi.util.StringUtils;

/**
 * Dialog
 */
public class VersionCheckDialog extends Dialog implements View.OnClickListener {

	/**
	 * The receiver's filter matches only this action string.
	 */
	private static final String BROADCAST = "android.intent.action.GAMEHALL_UPDATE";
	private Activity mInstance;
	private int layoutId;
	private ViewGroup mProgressView;
	private ProgressBar mProgressBar;
	private TextView mProgressRate;
	private TextView textView;
	private Button yesBtn;
	private Button noBtn;
	/**
	 * These texts start empty, and onCreate only replaces the layout's button text when one is not
	 * blank.
	 */
	private String dialogTitle = "";
	private String yesBtnText = "";
	private String noBtnText = "";
	private DialogReceiver receiver = null;
	private CallBack mCallback;
	/**
	 * "1" hides the no button, leaving update as the only choice; any other value, including null,
	 * shows it.
	 */
	private String updateType;

	public VersionCheckDialog(Activity instance, int layoutId, String dialogTitle, String updateType, CallBack callback) {
		super(instance, CommonUtils.getStyle(instance, "gamehall_common_dialog"));
		this.mInstance = instance;
		this.layoutId = layoutId;
		this.dialogTitle = dialogTitle;
		this.mCallback = callback;
		this.updateType = updateType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		// Not cancelable: back and outside touches do nothing, so the buttons or a broadcast must
		// close the dialog.
		setCancelable(false);

		yesBtn = (Button) findViewById(CommonUtils.getId(getContext(), "dialog_yes_btn"));
		yesBtn.setOnClickListener(this);
		if (!StringUtils.isBlank(yesBtnText)) {
			yesBtn.setText(yesBtnText);
		}

		noBtn = (Button) findViewById(CommonUtils.getId(getContext(), "dialog_no_btn"));
		noBtn.setOnClickListener(this);
		if (!StringUtils.isBlank(noBtnText)) {
			noBtn.setText(noBtnText);
		}

		textView = (TextView) findViewById(CommonUtils.getId(getContext(), "dialog_text"));
		textView.setText(dialogTitle);

		mProgressView = (ViewGroup) findViewById(CommonUtils.getId(getContext(), "dialog_progress_view"));
		mProgressBar = (ProgressBar) findViewById(CommonUtils.getId(getContext(), "dialog_progress_rate"));
		mProgressRate = (TextView) findViewById(CommonUtils.getId(getContext(), "dialog_progress_text"));
		
		if (updateType != null && updateType.equals("1")) {
			noBtn.setVisibility(View.GONE);
		}else {
			noBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is registered on each onStart and removed in onStop. The catch ignores
		// the case where it is not registered.
		receiver = new DialogReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST);
		mInstance.registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			mInstance.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == CommonUtils.getId(getContext(), "dialog_close_btn")) {
			dismiss();
			Downloader downloader = Downloader.getInstance();
			downloader.cancel();

		} else if (v.getId() == CommonUtils.getId(getContext(), "dialog_yes_btn")) {
			yesBtn.setText("立即更新");
			yesBtn.setEnabled(false);
			// Alpha 50 of 255 dims the disabled buttons; a failure broadcast restores them to 255.
			yesBtn.getBackground().setAlpha(50);
			noBtn.setText("暂不更新");
			noBtn.setEnabled(false);
			noBtn.getBackground().setAlpha(50);
			mProgressView.setVisibility(View.VISIBLE);
			mCallback.onComplete("");

		} else if (v.getId() == CommonUtils.getId(getContext(), "dialog_no_btn")) {
			dismiss();
		}
	}

	class DialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to 0 and shows as 0% progress. Example: rate 42 sets the
			// text to "42%" and the bar to 42.
			int rate = intent.getIntExtra("rate", 0);
			if (rate == -1) { /** 下载失败 */
				yesBtn.setText("再试一次");
				yesBtn.getBackground().setAlpha(255);
				yesBtn.setEnabled(true);
				noBtn.setText("暂不更新");
				noBtn.getBackground().setAlpha(255);
				noBtn.setEnabled(true);
				mProgressView.setVisibility(View.GONE);
				Toast.makeText(mInstance, "下载失败", Toast.LENGTH_SHORT).show();

			} else if (rate == 100) { /** 下载成功 */
				// dismiss also runs onStop, which unregisters this receiver.
				dismiss();

			} else {
				mProgressView.setVisibility(View.VISIBLE);
				mProgressRate.setText(rate + "%");
				mProgressBar.setProgress(rate);
			}
		}
	}

	public interface CallBack {
		public void onComplete(String token);
		public void onCancel();
	}
}
