/*
 * Shows a confirmation dialog with no title bar for resending a message. Enter calls the
 * listener's onComplete and then dismisses the dialog; cancel only dismisses it.
 */
package cn.galvevio.youxi.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cn.galvevio.youxi.util.CommonUtils;

public class ReSendDialog extends Dialog {

    private Context mContext;
    private OnDialogListener mListener;
    private Button mEnter;
    private Button mCancel;

    public ReSendDialog(Context context, int theme) {
        super(context, theme);
    }

    public ReSendDialog(Context context, OnDialogListener listener) {
        super(context);
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        // Layout and view ids are looked up by name through mContext, which the two-argument
        // listener constructor sets.
        setContentView(CommonUtils.getLayout(mContext, "gamehall_feedback_resend_dialog"));
        mEnter = (Button)findViewById(CommonUtils.getId(mContext,  "gamehall_feedback_re_send_enter"));
        mCancel = (Button)findViewById(CommonUtils.getId(mContext,  "gamehall_feedback_re_send_cancel"));
        mEnter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener runs before dismiss, so its work starts while the dialog is still
				// shown.
				mListener.onComplete();
				ReSendDialog.this.dismiss();
			}
		});
        mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ReSendDialog.this.dismiss();
			}
		});
    }
    
    interface OnDialogListener{
    	public void onComplete();
    }

}
