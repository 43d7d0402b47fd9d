/*
 * Shows a full-screen tabbed panel in which a RadioGroup of menu buttons and a ViewPager of
 * fragments stay in step. Checking a button moves the pager to the same index, and selecting a
 * page checks the button at that index. initControl builds the tab fragments and button icons from
 * the filtered float-menu config, or from default URLs when the config is empty, and then attaches
 * the adapter. setPage then jumps to the page named by the launching Intent and records which menu
 * item opened the screen, so that later page changes away from that item are sent to the click
 * statistics agent. Back presses go into the current tab's WebView history before the activity's
 * default handling.
 */
package cn.galvevio.youxi.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.ActivityFragment;
import cn.galvevio.youxi.ui.BaseWebViewFragment;
import cn.galvevio.youxi.ui.OtherFragment;
import cn.galvevio.youxi.ui.WebViewFragment;
import cn.galvevio.youxi.util.BitmapUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.FloatMenuItemBean;
import cn.galvevio.youxi.util.FloatMenuItemUtils;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.WyxUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PopupDetailsView extends FragmentActivity {
    private RadioGroup mRadioGroup;
    private ViewPager mViewPager;
    private TabAdapter mAdapter;
    /**
     * Index of the page last shown, kept so it can be restored after a configuration change
     * rebuilds the views.
     */
    private int currPage = 0;
    /**
     * Id and index of the menu item that launched this screen, taken from Intent extras; while the
     * id is empty, page changes are not logged.
     */
    private String fromMenuId = "";
    private String fromMenuIndexId = "";
    /**
     * Counts back presses that stepped through WebView history; a timer sets it back to 0 one
     * second after each such press, so it only exceeds 1 for presses within about a second of each
     * other.
     */
    private int keyBackClickCount = 0;
    /**
     * Indexed by pager position; holds the URL read at the previous history step so the next back
     * press can compare against it.
     */
    private String[] gobackUrls = new String[] {"", "", "", "", "", ""};//记录每个webview的返回链接

    private ArrayList<Fragment> mFragments;
    /**
     * Filtered menu config; the page listener also uses it to map a page position to a menu id,
     * and an empty list means the default menu was built.
     */
    private ArrayList<FloatMenuItemBean> mlist;
    private RadioGroup.OnCheckedChangeListener mChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Buttons are matched to pages by child position, not by id, so the i-th RadioButton
            // must correspond to the i-th fragment.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getId() == checkedId) {
                    mViewPager.setCurrentItem(i);
                    break;
                }
            }
        }
    };

    public static ArrayList<String> tab_urls = new ArrayList<String>();
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // 手动设置当前按钮选中
            ((RadioButton) mRadioGroup.getChildAt(position)).setChecked(true);
            // Checking the button above re-enters mChangeListener, which sets the pager to the
            // index it already shows.
            currPage = position;
            String thisMenuId = "";
            // With no config the id comes from DEFAULT_DETAIL_IDS at the same position, so that
            // array needs an entry for every page index reached here.
            if (mlist.size() > 0) {
                FloatMenuItemBean menuItemBean = mlist.get(position);
                if (menuItemBean != null) {
                    thisMenuId = menuItemBean.id;
                }
            } else {
                thisMenuId = FloatMenuItemUtils.DEFAULT_DETAIL_IDS[position];
            }
            // Logs only when the screen was opened from a menu item and the new page belongs to a
            // different item; for example, opened from id "a" at index "0", moving to page 2 with
            // id "b" logs from a/0 to b/2.
            if (!TextUtils.isEmpty(fromMenuId)) {
                if (!thisMenuId.equals(fromMenuId)) {
                    addStatLog(fromMenuId, fromMenuIndexId, thisMenuId, String.valueOf(position));
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏    
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// 去掉状态栏
        //先清空上次url
        BaseWebViewFragment.clearURLS();
        FloatView.hideFloatView();
        // initControl must run after setContentView because it looks up the radio group and pager
        // in this layout, and before setPage, which needs mViewPager.
        setContentView(CommonUtils.getLayout(this, "gamehall_popup_content"));
        // 动态添加菜单项
        initControl();
        setPage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A repeated launch reuses the existing pages; only the shown page and the origin ids
        // change.
        setPage(intent);
    }

    private void setPage(Intent intent) {
        // Acts only when the "pager" extra is present, otherwise the current page and origin ids
        // keep their previous values; a missing index defaults to 0.
        if (intent.hasExtra("pager")) {
            mViewPager.setCurrentItem(intent.getIntExtra("pager", 0));
            currPage = intent.getIntExtra("pager", 0);
            fromMenuId = intent.hasExtra("menuId") ? intent.getStringExtra("menuId") : "";
            fromMenuIndexId = intent.hasExtra("menuIndexId") ? intent.getStringExtra("menuIndexId") : "";
        }
    }

    /**
     * initAdapter only needs mRadioGroup, so it can run before the pager lookup; both fields must
     * be set before button 0 is checked, because that check calls mChangeListener, which uses
     * mViewPager.
     */
    private void initControl() {
        mRadioGroup = (RadioGroup) findViewById(CommonUtils.getId(this, "gamehall_popup_radioGroup"));
        mRadioGroup.setOnCheckedChangeListener(mChangeListener);
        // 动态加入菜单包含的图标
        initAdapter();
        mViewPager = (ViewPager) findViewById(CommonUtils.getId(this, "gamehall_popup_content_tab"));
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        // 设置初始化第一个按钮选中
        ((RadioButton) mRadioGroup.getChildAt(0)).setChecked(true);
        mViewPager.setAdapter(mAdapter);
    }

    /**
     * Builds the fragment list from scratch and a new adapter on every call, including after a
     * configuration change; the radio group must have at least as many child buttons as there are
     * menu entries.
     */
    private void initAdapter() {
        mAdapter = new TabAdapter(getSupportFragmentManager());
        if (mFragments == null) {
            mFragments = new ArrayList<>();
        }
        mFragments.clear();
        mlist = FloatMenuItemUtils.getFilterConfig(this);
        if (mlist.size() > 0) {
            for (int i = 0; i < mlist.size(); i++) {
                FloatMenuItemBean itemBean = mlist.get(i);
                RadioButton item = (RadioButton) mRadioGroup.getChildAt(i);
                // Icon side is the shorter display dimension divided by 7; for example, a
                // 1080x1920 display gives 1080 / 7 = 154 px, square.
                int width = getWindowManager().getDefaultDisplay().getWidth() > getWindowManager()
                        .getDefaultDisplay().getHeight() ? getWindowManager().getDefaultDisplay()
                        .getHeight() : getWindowManager().getDefaultDisplay().getWidth();
                width = width / 7;
                int height = width;
                StateListDrawable bg = new StateListDrawable();
                Drawable normal = BitmapUtils.zoomDrawable(itemBean.logoNor, width, height);
                Drawable focus = BitmapUtils.zoomDrawable(itemBean.logoSel, width, height);
                //Add View state:
                bg.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
                        focus);
                bg.addState(new int[] { android.R.attr.state_focused }, focus);
                bg.addState(new int[] { android.R.attr.state_selected }, focus);
                bg.addState(new int[] { android.R.attr.state_checked }, focus);
                // Added last because a StateListDrawable uses the first matching state set and the
                // empty set matches anything; the earlier entries show the selected logo when the
                // button is pressed, focused, selected or checked.
                bg.addState(new int[] {}, normal);
                item.setCompoundDrawablesWithIntrinsicBounds(null, bg, null, null);
                String url = "";
                // The type string is parsed as an integer, so a non-numeric type throws
                // NumberFormatException.
                switch (Integer.valueOf(itemBean.type)) {
                case FloatMenuItemBean.TYPE_WEBVIEW:
                    //含有package_name的追加包名
                    if (itemBean.url.contains("package_name")) {
                        // The package name is appended directly to the end of the URL string, and
                        // the result is written back into the menu bean itself.
                        itemBean.url = itemBean.url + getPackageName();
                    }

                    url = WyxUtil.addBaseParams(getApplicationContext(), itemBean.url);
                    // A non-blank URL stored in BaseWebViewFragment.URLS for this index wins over
                    // the configured one; onCreate clears that array, so a fresh launch starts
                    // from the config.
                    if (!StringUtils.isBlank(BaseWebViewFragment.URLS[i])) {
                        url = BaseWebViewFragment.URLS[i];
                    }
                    Log.i("information", url);
                    mFragments.add(WebViewFragment.getFragment(url, i));
                    break;
                case FloatMenuItemBean.TYPE_ACTIVITY:
                    mFragments.add(new ActivityFragment());
                    break;
                case FloatMenuItemBean.TYPE_MINE:
                    mFragments.add(new OtherFragment());

                    break;
                default:
                    break;
                }
                ((RadioButton) mRadioGroup.getChildAt(i)).setText(itemBean.title);
            }
        } else {
            //配置为空时使用默认菜单
            for (int i = 0; i < FloatMenuItemUtils.DEFAULT_URLS.length; i++) {
                // Default menu: one WebView tab for each DEFAULT_URLS entry, then an activity tab
                // and an "other" tab, so the page count is DEFAULT_URLS.length + 2; button texts
                // and icons are not set on this path.
                String url = FloatMenuItemUtils.DEFAULT_URLS[i];
                if (url.contains("package_name")) {
                    url = url + getPackageName();
                }

                url = WyxUtil.addBaseParams(getApplicationContext(), url);
                if (!StringUtils.isBlank(BaseWebViewFragment.URLS[i])) {
                    url = BaseWebViewFragment.URLS[i];
                }
                mFragments.add(WebViewFragment.getFragment(url, i));
            }
            mFragments.add(new ActivityFragment());
            mFragments.add(new OtherFragment());
        }
    }

    /**
     * Serves fragments straight from mFragments, so the page count and order are exactly that
     * list's.
     */
    class TabAdapter extends FragmentStatePagerAdapter {

        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean hasConsumed = false;

        // Handles only a back key-down while the current page is a BaseWebViewFragment whose
        // WebView has history to go back to.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && mAdapter.getItem(mViewPager.getCurrentItem()) instanceof BaseWebViewFragment) {
            if (mAdapter.getItem(mViewPager.getCurrentItem()) != null
                    && ((BaseWebViewFragment) mAdapter.getItem(mViewPager.getCurrentItem())).mWebView
                            .canGoBack()) {
                ((BaseWebViewFragment) mAdapter.getItem(mViewPager.getCurrentItem())).mWebView
                        .goBack();
                ++keyBackClickCount;
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        keyBackClickCount = 0;
                    }
                }, 1000);
                //返回时间间隔判断
                if (gobackUrls[mViewPager.getCurrentItem()].equals(
                        ((BaseWebViewFragment) mAdapter.getItem(mViewPager.getCurrentItem())).mWebView
                                .getUrl()) && keyBackClickCount > 1) {
                    // Closes the screen when two such presses come within about a second and the
                    // WebView's URL equals the one stored at the previous press.
                    finish();
                }
                gobackUrls[mViewPager.getCurrentItem()] = ((BaseWebViewFragment) mAdapter
                        .getItem(mViewPager.getCurrentItem())).mWebView.getUrl();
                // Marked consumed so the default back handling does not also close the activity.
                hasConsumed = true;
            }
        }

        if (!hasConsumed) {
            // Other keys, and back presses with no WebView history, get the default handling; for
            // back, that closes the activity.
            hasConsumed = super.dispatchKeyEvent(event);
        }

        return hasConsumed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setResult(Activity.RESULT_CANCELED);// 此处设置返回的code
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating the layout replaces the radio group and pager, so initControl rebuilds
        // both, and currPage then restores the page shown before.
        setContentView(CommonUtils.getLayout(this, "gamehall_popup_content"));
        initControl();
        mViewPager.setCurrentItem(currPage);
    }

    private void addStatLog(String fromMenuItemId, String fromMenuItemIndex,
            String targetMenuItemId, String targetMenuItemIndex) {
        // LinkedHashMap keeps the parameters in insertion order; each event carries the current
        // time and the logged-in uid.
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("type", "detailClick");
        paramMap.put("fromMenuItemId", fromMenuItemId);
        paramMap.put("fromMenuItemIndex", fromMenuItemIndex);
        paramMap.put("targetMenuItemId", targetMenuItemId);
        paramMap.put("targetMenuItemIndex", targetMenuItemIndex);
        paramMap.put("currentTime", DateUtils.getCurrentTime());
        paramMap.put("uid", Wyx.getInstance(this).getLoginUID(this));
        StatClickAgent.onEvent(this, paramMap);
    }
}
