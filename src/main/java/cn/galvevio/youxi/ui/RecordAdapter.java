/*
 * Adapts a list of feedback message maps into chat-style rows. Entries with a non-blank "admin"
 * value use the left layout; all others use the right layout, which adds an error icon and a
 * progress bar. Every map must carry "content" and "addtime", and the user's own rows may carry
 * "error" and "sending" flags that switch those two views. Tapping the error icon opens a
 * ReSendDialog. Confirming marks the row as sending and posts the reply through WyxAsyncRunner,
 * and a handler made for that row applies the result and redraws.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.WyxAsyncRunner;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class RecordAdapter extends BaseAdapter {

    /**
     * These view-type values must stay within 0 to getViewTypeCount() - 1, which is 0 to 1.
     */
    final int FEEDBACK_ME = 0;
    final int FEEDBACK_OFFICAL = 1;
    /**
     * Kept by reference: handlers and click listeners change these maps in place, and
     * notifyDataSetChanged redraws from them.
     */
    private List<Map<String, Object>> mTalkList;
    private Activity mContext;
    private WyxAsyncRunner mAsyncRunner;

    public RecordAdapter(Activity context, List<Map<String, Object>> list) {
        mTalkList = list;
        mContext = context;
        mAsyncRunner = new WyxAsyncRunner(context);
    }

    @Override
    public int getCount() {
        return mTalkList.size();
    }

    @Override
    public Object getItem(int position) {
        return mTalkList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Map<String, Object> itemMap = mTalkList.get(position);
        // A new handler is made each time a row is bound, and it holds that row's map, so a resend
        // result updates the entry it was started for. Both REPLY_FAIL and REPLY_COMPLETE clear
        // "sending" and redraw.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case FeedbackRecord.REPLY_FAIL:
                        Toast.makeText(mContext, CommonUtils.getString(mContext, "gamehall_feedback_fail"), Toast.LENGTH_LONG)
                                .show();
                        itemMap.put("error", true);
                        itemMap.put("sending", false);
                        notifyDataSetChanged();
                        break;
                    case FeedbackRecord.REPLY_COMPLETE:
                        Toast.makeText(mContext, CommonUtils.getString(mContext, "gamehall_feedback_success"), Toast.LENGTH_LONG)
                                .show();
                        itemMap.put("error", false);
                        itemMap.put("sending", false);
                        notifyDataSetChanged();
                        break;
                }
            }
        };
        ViewHolder viewHolder;
        // Because getItemViewType splits rows into two types, ListView only recycles a view of the
        // same type, so the cast holder always matches the layout it came from.
        if (convertView == null) {
            if (getItemViewType(position) != FEEDBACK_ME) {
                convertView = mContext.getLayoutInflater().inflate(CommonUtils.getLayout(mContext, "gamehall_feedback_record_left"), null);
                viewHolder = new ViewHolder();
                viewHolder.time =
                        (TextView) convertView.findViewById(CommonUtils.getId(mContext, "gamehall_feedback_record_item_time_text"));
                viewHolder.text =
                        (TextView) convertView.findViewById(CommonUtils.getId(mContext, "gamehall_feedback_record_left_text"));
            } else {
                convertView = mContext.getLayoutInflater().inflate(CommonUtils.getLayout(mContext, "gamehall_feedback_record_right"), null);
                viewHolder = new ViewHolder();
                viewHolder.time =
                        (TextView) convertView.findViewById(CommonUtils.getId(mContext, "gamehall_feedback_record_item_time_text"));
                viewHolder.text =
                        (TextView) convertView.findViewById(CommonUtils.getId(mContext, "gamehall_feedback_record_right_text"));
                viewHolder.error =
                        (ImageView) convertView.findViewById(CommonUtils.getId(mContext, "gamehall_feedback_record_right_error"));
                viewHolder.loading =
                        (ProgressBar) convertView.findViewById(CommonUtils.getId(mContext, "gamehall_feedback_record_progressbar"));
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The content and addtime keys must be present and non-null, or toString throws a
        // NullPointerException.
        viewHolder.text.setText(itemMap.get("content").toString());
        viewHolder.time.setText(itemMap.get("addtime").toString());
        if (getItemViewType(position) == FEEDBACK_ME) {
            // The listener is reattached on every bind because a recycled view may have shown a
            // different row before.
            viewHolder.error.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReSendDialog dialog = new ReSendDialog(mContext, new ReSendDialog.OnDialogListener() {
                        @Override
                        public void onComplete() {
                            Bundle bundle = FeedBackFragmentActivity.getBundle(mContext);
                            // The map must hold fb_id. Its value and the content text are added to
                            // the bundle returned by FeedBackFragmentActivity.getBundle.
                            bundle.putString("fb_id", itemMap.get("fb_id").toString());
                            bundle.putString("content", itemMap.get("content").toString());
                            // Setting sending and clearing error before the request makes the
                            // spinner show and the icon hide at once.
                            itemMap.put("sending", true);
                            itemMap.put("error", false);
                            notifyDataSetChanged();
                            // Both callbacks only send a message to the row's handler, so the map
                            // change and redraw happen on the thread that bound the row. A parsed
                            // "result" of true gives REPLY_COMPLETE; false or onFail gives
                            // REPLY_FAIL.
                            mAsyncRunner.request("https://i.game.weibo.cn/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=feedback&sdk_cmd=reply", bundle,
                                    new ResponseListener() {
                                        @Override
                                        public void onFail(Exception e) {
                                            handler.sendEmptyMessage(FeedbackRecord.REPLY_FAIL);
                                        }

                                        @Override
                                        public void onComplete(String response) {
                                            JSONObject obj = JSONUtils.parse2JSONObject(response);
                                            if (JSONUtils.getBoolean(obj, "result")) {
                                                handler.sendEmptyMessage(FeedbackRecord.REPLY_COMPLETE);
                                            } else {
                                                handler.sendEmptyMessage(FeedbackRecord.REPLY_FAIL);
                                            }
                                        }
                                    });
                        }
                    });
                    dialog.show();
                }
            });
            // The flags are read through toString and Boolean.valueOf, so a Boolean or the String
            // "true" both count, and a missing key counts as false. Example: error true with
            // sending false shows the icon and hides the spinner.
            if (itemMap.containsKey("error") && Boolean.valueOf(itemMap.get("error").toString())) {
                viewHolder.error.setVisibility(View.VISIBLE);
            } else {
                viewHolder.error.setVisibility(View.GONE);
            }
            if (itemMap.containsKey("sending") && Boolean.valueOf(itemMap.get("sending").toString())) {
                viewHolder.loading.setVisibility(View.VISIBLE);
            } else {
                viewHolder.loading.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // The base-class result is discarded; the type comes only from the admin key.
        super.getItemViewType(position);
        final Map<String, Object> itemMap = mTalkList.get(position);
        // A map with a non-blank admin gives 1, the left layout; a missing or blank admin gives 0,
        // the user's own row.
        if (itemMap.containsKey("admin") && !StringUtils.isBlank(itemMap.get("admin").toString())) {
            return FEEDBACK_OFFICAL;
        } else {
            return FEEDBACK_ME;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two types match the two layouts inflated in getView.
        return 2;
    }

    /**
     * error and loading stay null in left-layout holders, and they are only touched for
     * FEEDBACK_ME rows.
     */
    class ViewHolder {
        TextView text;
        TextView time;
        ImageView error;
        ProgressBar loading;
    }

}
