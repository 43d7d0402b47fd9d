/*
 * Shows a full-screen menu of six items. Each item first gets a built-in title, icon and click
 * handler. A background thread then copies a stored menu config and loads it, and a main-thread
 * handler rewrites every item from that config only if it has exactly six entries. Tapping an item
 * either clears memory or opens PopupDetailsView and logs a click event; if that page returns a
 * cancelled result, the menu closes too. When the activity is started with the first extra, it
 * disables every item, and after one second the panel shrinks toward (marginLeft, marginTop) and
 * the activity finishes.
 */
package cn.galvevio.youxi.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.FloatMenuItem;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.FloatMenuItemBean;
import cn.galvevio.youxi.util.FloatMenuItemUtils;
import cn.galvevio.youxi.util.MemoryUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FloatMenuActivity extends FragmentActivity
{
    private static final String TAG = "FloatMenuActivity";

    private Context mContext;

    private FloatMenuItem mItem1;

    private FloatMenuItem mItem2;

    private FloatMenuItem mItem3;

    private FloatMenuItem mItem4;

    private FloatMenuItem mItem5;

    private FloatMenuItem mItem6;

    private ViewGroup mItemView;

    private View mMenu;

    private View mNoClick;

    private boolean isFirst = false;

    /**
     * The flag is static, so it shows whether an instance is alive: it starts true, onCreate sets
     * it to false, and onDestroy sets it back to true.
     */
    protected static boolean destroyed = true;

    private ArrayList<FloatMenuItemBean> configList = null;

    /**
     * This request code lets onActivityResult recognise results coming back from PopupDetailsView.
     */
    private static final int mFloatMenuActivityCode = 32993;

    /**
     * The default of 50 is replaced in onCreate by a dimension resource; finishAnim uses
     * marginLeft and marginTop as the point the panel's centre moves to.
     */
    public static int marginLeft = 50;

    public static int marginTop = 50;

    /**
     * The handler is created while the activity is constructed, so the delayed message sent from
     * onCreate runs finishAnim on that same thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            finishAnim();
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        destroyed = false;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both margins are read as pixel sizes of named dimensions, so the pixel values depend on
        // the screen density.
        marginLeft = this.getResources().getDimensionPixelSize(CommonUtils.getDimen(this, "gamehall_float_x"));

        marginTop = this.getResources().getDimensionPixelSize(CommonUtils.getDimen(this, "gamehall_float_y"));
        // 去标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(CommonUtils.getLayout(this, "gamehall_float_menu"));

        mContext = this.getApplicationContext();
        // initView must run before initMenu, because initMenu reads the item fields that initView
        // fills.
        initView();
        initMenu();

        FloatMenuItemUtils.downloadConfig(mContext);
        // 判断是否第一次加载菜单内容
        isFirst = getIntent().getBooleanExtra("first", false);
        // On a first launch the menu is only displayed: the items and the backdrop are disabled so
        // taps do nothing, and one second later finishAnim shrinks the panel and closes the
        // activity.
        if (isFirst)
        {
            mHandler.sendEmptyMessageDelayed(0, 1000);
            mItem1.setEnabled(false);
            mItem2.setEnabled(false);
            mItem3.setEnabled(false);
            mItem4.setEnabled(false);
            mItem5.setEnabled(false);
            mItem6.setEnabled(false);
            mItemView.setEnabled(false);
        }
    }

    /**
     * Maps positions 0 to 5 onto the six item views; any other index falls through to the sixth
     * item.
     */
    private FloatMenuItem getItem(int index)
    {
        FloatMenuItem item;
        switch (index)
        {
            case 0:
                item = mItem1;
                break;

            case 1:
                item = mItem2;
                break;

            case 2:
                item = mItem3;
                break;

            case 3:
                item = mItem4;
                break;

            case 4:
                item = mItem5;
                break;

            case 5:
            default:
                item = mItem6;
                break;

        }
        return item;
    }

    /**
     * Gives the built-in icon for each position; the config handler also passes it to setLogo
     * along with the config entry.
     */
    private int getItemDefaultLogo(int index)
    {
        int res;
        switch (index)
        {
            case 0:
                res = CommonUtils.getDrawable(mContext, "gamehall_popup_menu_lb_selector");
                break;

            case 1:
                res = CommonUtils.getDrawable(mContext, "gamehall_popup_menu_gl_selector");
                break;

            case 2:
                res = CommonUtils.getDrawable(mContext, "gamehall_popup_menu_lt_selector");
                break;

            case 3:
                res = CommonUtils.getDrawable(mContext, "gamehall_popup_menu_activity_selector");
                break;

            case 4:
                res = CommonUtils.getDrawable(mContext, "gamehall_popup_menu_jiasu_selector");
                break;

            case 5:
            default:
                res = CommonUtils.getDrawable(mContext, "gamehall_popup_menu_wd_selector");
                break;

        }
        return res;
    }

    /**
     * Background names are numbered from 1, so index 0 gives gamehall_float_menu_item1.
     */
    private String getItemBg(int index)
    {
        return "gamehall_float_menu_item" + (index + 1);
    }

    private String getItemDefaultTitle(int index)
    {
        return FloatMenuItemUtils.DEFAULT_MENU_TITLES[index];
    }

    private void initView()
    {
        mMenu = findViewById(CommonUtils.getId(mContext, "item_view"));
        mItemView = (ViewGroup)findViewById(CommonUtils.getId(mContext, "root_view"));
        mItemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                finish();
            }
        });
        mItem1 = (FloatMenuItem)findViewById(CommonUtils.getId(mContext, "item_1"));
        mItem2 = (FloatMenuItem)findViewById(CommonUtils.getId(mContext, "item_2"));
        mItem3 = (FloatMenuItem)findViewById(CommonUtils.getId(mContext, "item_3"));
        mItem4 = (FloatMenuItem)findViewById(CommonUtils.getId(mContext, "item_4"));
        mItem5 = (FloatMenuItem)findViewById(CommonUtils.getId(mContext, "item_5"));
        mItem6 = (FloatMenuItem)findViewById(CommonUtils.getId(mContext, "item_6"));
    }

    private void initMenu()
    {
        // This first pass gives every item its built-in defaults, so the menu works before the
        // stored config has been read.
        for (int i = 0; i < 6; i++)
        {
            final int index = i;
            final FloatMenuItem menuItem = getItem(i);
            menuItem.setText(getItemDefaultTitle(index));
            menuItem.setLogo(getItemDefaultLogo(index));
            menuItem.setBackgroundResource(CommonUtils.getDrawable(mContext, getItemBg(index)));
            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Position 4 clears memory instead of opening a page. Position 5 therefore
                    // opens page index 4, and positions 0 to 3 open the page equal to their own
                    // index.
                    if (index == 4)
                    {
                        clearMemory();
                    }
                    else if (index == 5)
                    {
                        startPage(index - 1,
                                FloatMenuItemUtils.DEFAULT_MENU_IDS[index],
                                String.valueOf(index));
                    }
                    else
                    {
                        startPage(index, FloatMenuItemUtils.DEFAULT_MENU_IDS[index],
                                String.valueOf(index));
                    }
                    // The click is logged after the action for every position, including the one
                    // that clears memory.
                    addStatLog(FloatMenuItemUtils.DEFAULT_MENU_IDS[index], index);
                }
            });
            // Only the sixth item's red dot is registered in FloatView.redDotViews under this
            // class's name; the other items' dots are hidden.
            if (i == 5)
            {
                if (FloatView.redDotViews != null)
                {
                    FloatView.redDotViews.put(FloatMenuActivity.class.getName(),
                            menuItem.mItemReddot);
                }
            }
            else
            // 隐藏掉原来的小红点
            {
                menuItem.mItemReddot.setVisibility(View.INVISIBLE);
            }
        }

        // This handler is created on the thread running initMenu, and it changes the item views
        // when the loader thread's message arrives. A config with any count other than six leaves
        // all the defaults in place.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                if (configList != null && configList.size() == 6)
                {
                    for (int i = 0; i < configList.size(); i++)
                    {
                        final int index = i;
                        final FloatMenuItem menuItem = getItem(i);
                        final FloatMenuItemBean configBean = configList.get(i);
                        menuItem.setText(configBean.title);
                        menuItem.setLogo(configBean, getItemDefaultLogo(i));
                        menuItem.setBackgroundResource(CommonUtils.getDrawable(mContext,
                                getItemBg(i)));
                        menuItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                // The entry's type is a string, so it is compared with the text
                                // form of the numeric type constant.
                                if (configBean.type.equals(String.valueOf(FloatMenuItemBean.TYPE_CLEANMEMORY)))
                                {
                                    clearMemory();
                                }
                                else
                                {
                                    // For configured items the page index comes from
                                    // FloatMenuItemUtils instead of the fixed mapping used for the
                                    // defaults, while menuIndexId is still the item's position.
                                    startPage(
                                            FloatMenuItemUtils.getPageIndex(mContext,
                                                    configBean),
                                            configBean.id,
                                            String.valueOf(index));
                                }
                                addStatLog(configBean.id, index);
                            }
                        });
                        // The red dot follows whichever entry has the mine type, wherever it sits
                        // in the menu.
                        if (configBean.type.equals(String.valueOf(FloatMenuItemBean.TYPE_MINE)))
                        {
                            if (FloatView.redDotViews != null)
                            {
                                // Same key as the default item, so this replaces its dot.
                                FloatView.redDotViews.put(FloatMenuActivity.class.getName(),
                                        menuItem.mItemReddot);
                            }
                        }
                        else
                        // 隐藏掉原来的小红点
                        {
                            menuItem.mItemReddot.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        };
        // The preference and config reads happen off the main thread. menuConfigTemp, or an empty
        // string if it is absent, is copied into the menuConfig entry before getConfig reads it.
        // configList is assigned before the message is sent, so the handler sees the loaded list.
        new Thread() {
            public void run()
            {
                // 将sharedConfig中的内容，存储到FloatMenuItemUtils中
                String menuConfig = getSharedPreferences("gamehall_account", MODE_PRIVATE)
                        .getString("menuConfigTemp", "");
                FloatMenuItemUtils.saveConfig(mContext, "menuConfig", menuConfig);
                configList = FloatMenuItemUtils.getConfig(mContext);
                handler.sendEmptyMessage(-1);
            }
        }.start();
    }

    private void clearMemory()
    {
        // MemoryUtil receives the activity itself, not the application context held in mContext.
        MemoryUtil.clearMemory(FloatMenuActivity.this);
    }

    /**
     * 跳转到相应的detail
     * */
    private void startPage(int page, String menuId, String menuIndexId)
    {
        // The page index is sent as an int and both ids as strings. The result comes back to
        // onActivityResult under mFloatMenuActivityCode.
        Intent intent = new Intent();
        intent.setClass(mContext, PopupDetailsView.class);
        intent.putExtra("pager", page);
        intent.putExtra("menuId", menuId);
        intent.putExtra("menuIndexId", menuIndexId);
        startActivityForResult(intent, mFloatMenuActivityCode);

    }

    @Override
    protected void onDestroy()
    {
        // This runs on every way the menu closes: the back key, a tap on the backdrop, the end of
        // finishAnim and a cancelled details page.
        super.onDestroy();
        destroyed = true;
        FloatView.showFloatView(false);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED includes a back press in the details page. The menu then closes along
        // with it.
        if (requestCode == mFloatMenuActivityCode && resultCode == RESULT_CANCELED)
        {
            finish();
        }
    }

    public void finishAnim()
    {

        // All four animators last 500 ms and play together. Each is given only a target value, so
        // it starts from the view's current property value.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mMenu, "scaleX", 0).setDuration(500);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mMenu, "scaleY", 0).setDuration(500);

        // Scaling pivots on the centre by default, so the menu's centre moves to (marginLeft,
        // marginTop). Example: width 300 and marginLeft 50 give x = 50 - 150 = -100, using integer
        // division.
        ObjectAnimator transX = ObjectAnimator.ofFloat(mMenu, "x", marginLeft - mMenu.getWidth() / 2)
                .setDuration(500);
        ObjectAnimator transY = ObjectAnimator.ofFloat(mMenu, "y", marginTop - mMenu.getHeight() / 2)
                .setDuration(500);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY, transX, transY);
        // Only onAnimationEnd acts, so the activity finishes after the shrink completes rather
        // than when it starts.
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                finish();

            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }
        });
        set.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key finishes the activity directly and returns false without passing the event
        // to the superclass.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // 退出页面
                finish();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    };

    /**
     * 发送分析数据，点击浮窗按钮的菜单点击事件
     * */
    private void addStatLog(String menuItemId, int menuIndex)
    {
        // A LinkedHashMap iterates in insertion order: type, item id, index, time and then uid.
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
        paramMap.put("type", "menuClick");
        paramMap.put("menuItemId", menuItemId);
        paramMap.put("menuItemIndex", String.valueOf(menuIndex));
        paramMap.put("currentTime", DateUtils.getCurrentTime());
        paramMap.put("uid", Wyx.getInstance(mContext).getLoginUID(mContext));
        StatClickAgent.onEvent(mContext, paramMap);

    }

}
