/*
 * Shows a two-button confirmation dialog and routes each button press to a caller-supplied
 * callback.
 */
package cn.galvevio.youxi.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    /**
     * Callback for dialogBuilder. One of its two methods runs when a button is pressed, on the
     * thread that handles the dialog's clicks.
     */
    public interface DialogCallBack {

        void onCompate();

        void onCancel();
    }

    /**
     * 显示确认对话框：确定回调 onCompate()，取消回调 onCancel()
     */
    public static void dialogBuilder(Context context, String title, String message, final DialogCallBack callBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // setCancelable(false) blocks the back key and outside touches, so the two buttons are the
        // only way to close the dialog. callBack must not be null, because it is dereferenced on
        // click.
        builder.setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onCompate();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onCancel();
                    }
                })
                .show();
    }
}
