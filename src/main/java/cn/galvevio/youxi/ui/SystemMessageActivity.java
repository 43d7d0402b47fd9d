/*
 * Shows one system message full screen with no title bar. The title, time and body text views are
 * filled from the launching intent's "title", "time" and "body" string extras, and the back button
 * finishes the activity.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;

public class SystemMessageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//取消标题
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		//全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Window features and flags are set before content, as requestWindowFeature requires.
		setContentView(CommonUtils.getLayout(this, "gamehall_systemmessageactivity_layout"));
		
		findViewById(CommonUtils.getId(this, "gamehall_universal_activity_backbtn")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView title = (TextView) findViewById(CommonUtils.getId(this, "gamehall_systemmessage_title"));
		// A missing extra gives null, which TextView shows as empty text.
		title.setText(getIntent().getStringExtra("title"));
		
		TextView time = (TextView) findViewById(CommonUtils.getId(this, "gamehall_systemmessage_time"));
		time.setText(getIntent().getStringExtra("time"));
		
		TextView body = (TextView) findViewById(CommonUtils.getId(this, "gamehall_systemmessage_body"));
		body.setText(getIntent().getStringExtra("body"));
	};
}
