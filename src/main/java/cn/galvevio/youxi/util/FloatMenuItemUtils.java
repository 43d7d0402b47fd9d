/*
 * Manages the floating menu's configuration. downloadConfig fetches a JSON array from the server,
 * caches each item's normal and selected icon files, and stores the raw response under
 * "menuConfigTemp". getConfig reads only the separate "menuConfig" key and builds beans whose
 * icons come from the same cache files. Cache files are keyed as "menunor" or "menusel" plus the
 * item id, identically in download and load, so both sides find the same file. getFilterConfig and
 * getPageIndex build on getConfig to keep only page-opening items and to locate one of them by id.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import cn.galvevio.youxi.app.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 悬浮菜单配置。
 * 配置为JSON数组，每项: {"id","title","position","url","type","logoNor","logoSel"}，
 * logoNor/logoSel 为图标地址，下载配置时一并下载到图片缓存目录。
 */
public class FloatMenuItemUtils {

    /**
     * saveConfig and getConfig both open this preferences file in private mode.
     */
    private static final String PREFS_NAME = "gamehall_account";

    /** 默认菜单标题，依次对应 lb、gl、lt、activity、jiasu、wd 图标 */
    public static final String[] DEFAULT_MENU_TITLES = { "礼包", "攻略", "论坛", "活动", "加速", "我的" };

    /** 默认菜单项id */
    public static final String[] DEFAULT_MENU_IDS = { "1", "2", "3", "4", "5", "6" };

    /** 默认详情页对应的菜单项id(加速不打开页面) */
    public static final String[] DEFAULT_DETAIL_IDS = { "1", "2", "3", "4", "6" };

    /** 礼包、攻略、论坛三个网页，末尾追加游戏包名 */
    public static final String[] DEFAULT_URLS = {
            AppConfig.SERVER_HOST1 + "?sdk_ver=sinasdk1&sdk_category=gift&sdk_cmd=page&package_name=",
            AppConfig.SERVER_HOST1 + "?sdk_ver=sinasdk1&sdk_category=guide&sdk_cmd=page&package_name=",
            AppConfig.SERVER_HOST1 + "?sdk_ver=sinasdk1&sdk_category=forum&sdk_cmd=page&package_name=" };

    /**
     * 下载菜单配置及其图标，保存为"menuConfigTemp"，下次打开菜单时生效
     */
    public static void downloadConfig(final Context context) {
        // The appkey comes from the WYX_APPKEY manifest meta-data. The request goes through
        // WyxAsyncRunner, which reports to the listener below.
        Bundle params = new Bundle();
        params.putString("sdk_ver", "sinasdk1");
        params.putString("sdk_category", "menu");
        params.putString("sdk_cmd", "list");
        params.putString("appkey", WyxUtil.getApplicationMetaData(context, "WYX_APPKEY"));
        new WyxAsyncRunner(context).request(AppConfig.SERVER_HOST1, params, new ResponseListener() {
            @Override
            public void onComplete(String response) {
                // A response that is not a JSON array is dropped here, so neither the icons nor
                // the saved config change.
                JSONArray jArray = JSONUtils.parse2JSONArray(response);
                if (jArray == null) {
                    return;
                }
                FileCache fileCache = new FileCache(context);
                for (JSONObject item : JSONUtils.parse2List(jArray)) {
                    String id = JSONUtils.getString(item, "id");
                    // Icons are fetched one after another inside this callback. Each is skipped
                    // when its URL is blank or when the file from FileCache already exists.
                    downloadLogo(context, fileCache.getFile("menunor" + id, JSONUtils.getString(item, "logoNor")),
                            JSONUtils.getString(item, "logoNor"));
                    downloadLogo(context, fileCache.getFile("menusel" + id, JSONUtils.getString(item, "logoSel")),
                            JSONUtils.getString(item, "logoSel"));
                }
                // The response is saved only after every icon download has returned. A failed
                // download leaves no file, and getConfig then gives a null logo for that item.
                saveConfig(context, "menuConfigTemp", response);
            }

            @Override
            public void onFail(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs a blocking GET on the calling thread. On any failure the partial file is deleted, so
     * that a later exists() check does not take it for a finished icon.
     */
    private static void downloadLogo(Context context, File file, String url) {
        if (StringUtils.isBlank(url) || file.exists()) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = HttpClientUtils.request(context, url, null);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        } finally {
            StreamUtils.close(in);
            StreamUtils.close(out);
        }
    }

    public static void saveConfig(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit() writes synchronously and returns whether it succeeded. The result is not
        // checked here.
        editor.commit();
    }

    /**
     * 读取"menuConfig"，按position排序；图标取自缓存文件，没有时为null
     */
    public static ArrayList<FloatMenuItemBean> getConfig(Context context) {
        ArrayList<FloatMenuItemBean> list = new ArrayList<FloatMenuItemBean>();
        // A missing key gives "", which parse2JSONArray cannot parse, so an empty list is
        // returned.
        String config = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("menuConfig", "");
        JSONArray jArray = JSONUtils.parse2JSONArray(config);
        if (jArray == null) {
            return list;
        }
        FileCache fileCache = new FileCache(context);
        for (JSONObject item : JSONUtils.parse2List(jArray)) {
            FloatMenuItemBean bean = new FloatMenuItemBean();
            bean.id = JSONUtils.getString(item, "id");
            bean.title = JSONUtils.getString(item, "title");
            bean.position = JSONUtils.getString(item, "position");
            bean.url = JSONUtils.getString(item, "url");
            bean.type = JSONUtils.getString(item, "type");
            bean.logoNor = loadLogo(context, fileCache.getFile("menunor" + bean.id, JSONUtils.getString(item, "logoNor")));
            bean.logoSel = loadLogo(context, fileCache.getFile("menusel" + bean.id, JSONUtils.getString(item, "logoSel")));
            list.add(bean);
        }
        // Sorting relies on FloatMenuItemBean's natural ordering through Comparable.
        Collections.sort(list);
        return list;
    }

    private static Drawable loadLogo(Context context, File file) {
        if (!file.exists()) {
            return null;
        }
        // Decodes the icon at full size. A file that is not a decodable image also gives a null
        // logo.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * 只保留打开页面的菜单项(网页、活动、我的)
     */
    public static ArrayList<FloatMenuItemBean> getFilterConfig(Context context) {
        ArrayList<FloatMenuItemBean> list = new ArrayList<FloatMenuItemBean>();
        for (FloatMenuItemBean bean : getConfig(context)) {
            // type is compared as text against the string form of each constant, so only an exact
            // textual match is kept.
            if (String.valueOf(FloatMenuItemBean.TYPE_WEBVIEW).equals(bean.type)
                    || String.valueOf(FloatMenuItemBean.TYPE_ACTIVITY).equals(bean.type)
                    || String.valueOf(FloatMenuItemBean.TYPE_MINE).equals(bean.type)) {
                list.add(bean);
            }
        }
        return list;
    }

    /**
     * 菜单项在详情页中的位置，找不到时为0
     */
    public static int getPageIndex(Context context, FloatMenuItemBean bean) {
        // The index is taken in the filtered list, not the full config. An id that is not present
        // returns 0, the same value as the first page. Each call re-reads preferences and decodes
        // every icon file again.
        ArrayList<FloatMenuItemBean> list = getFilterConfig(context);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(bean.id)) {
                return i;
            }
        }
        return 0;
    }
}
