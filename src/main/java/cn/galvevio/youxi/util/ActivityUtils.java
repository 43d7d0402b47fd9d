/*
 * Turns cached activity JSON into lists and maps of strings, and refreshes that cache over the
 * network. The get methods read CacheUtils by URL and request bundle and parse the text with
 * JSONUtils. The download methods call them first and start a WyxAsyncRunner request only when the
 * cached list is empty or CacheUtils reports the named cache key invalid. Parsing never throws to
 * the caller: bad input yields an empty list or null.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.galvevio.youxi.cache.CacheUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUtils {

    /**
     * Requests url with params only when the cached detail list is empty or the "activitydetail"
     * key is invalid. Otherwise nothing is sent and listener is never called, so fresh cached data
     * has to be read through getCacheDetail.
     */
    public static void downloadActivitDetail(Context mContext, String url, Bundle params,
                                             ResponseListener listener) {
        ArrayList<HashMap<String, String>> list = getCacheDetail(mContext, url, params);
        if (list == null || list.isEmpty() || CacheUtils.isCacheInvalid(mContext, "activitydetail")) {
            WyxAsyncRunner wyxAsyncRunner = new WyxAsyncRunner(mContext);
            wyxAsyncRunner.request(url, params, listener);
        }
    }

    /**
     * Returns one map per element of the cached object's "eventimgs" array, with event_id stored
     * under "id". It returns an empty list, never null, when the cache is missing, is not an
     * object or has no such array.
     */
    public static ArrayList<HashMap<String, String>> getCacheDetail(Context mContext, String url, Bundle params) {
        String activitydetail = CacheUtils.getCache(mContext, url, params);
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        JSONObject jsonObj = JSONUtils.parse2JSONObject(activitydetail);
        if (null != jsonObj) {
            JSONArray jArray = JSONUtils.getJSONArray(jsonObj, "eventimgs");
            if (null != jArray) {

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObject = null;
                    try {
                        // getJSONObject throws when an element is not an object, and the catch
                        // skips just that element, so the list can be shorter than the array.
                        jsonObject = jArray.getJSONObject(i);

                        String file_path = JSONUtils.getString(jsonObject, "file_path");
                        String imgdesc = JSONUtils.getString(jsonObject, "imgdesc");
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("id", JSONUtils.getString(jsonObject, "event_id"));
                        item.put("imgdesc", imgdesc);
                        item.put("file_path", file_path);
                        list.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return list;
    }

    /**
     * Refreshes the activity list with two chained requests on one runner: first the
     * "eventcomming" command, then url with the caller's bundle, whose response goes to listener.
     * A null activity, or a non-empty and valid "activitylist" cache, means no request is sent at
     * all.
     */
    public static void downloadActivitys(final Activity activity, final String url, final Bundle bundle,
                                         final ResponseListener listener) {
        if (activity != null) {
            final ArrayList<HashMap<String, String>> cacheList = getCache(activity, url, bundle);
            if (cacheList == null || cacheList.isEmpty() || CacheUtils.isCacheInvalid(activity, "activitylist")) {
                final WyxAsyncRunner wyxAsyncRunner = new WyxAsyncRunner(activity);
                final Bundle params = new Bundle();
                params.putString("cmd", "eventcomming");
                wyxAsyncRunner.request("http://appsvc.example/appsvc/appsvc.php", params, new ResponseListener() {
                    @Override
                    public void onComplete(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            JSONObject jObj = JSONUtils.parse2JSONObject(response);
                            JSONArray jArray = JSONUtils.parse2JSONArray(response);
                            // Only text that parses as a JSON object or array is cached, here
                            // under url with the command bundle. The second request is sent
                            // whether or not anything was saved.
                            if (null != jObj || null != jArray) {
                                CacheUtils.saveCache(activity, url, params, response);
                            }
                        }
                        wyxAsyncRunner.request(url, bundle, listener);
                    }

                    @Override
                    public void onFail(Exception e) {
                        e.printStackTrace();
                        listener.onFail(e);
                    }
                });
            }
        }
    }

    /**
     * Gets the cached forecast.
     *
     * @return the forecast, or null if no cached object exists
     */
    public static HashMap<String, String> getCacheForecast(Context activity, String url, Bundle params) {
        // Copies eight fields of the cached object, including largepicfullpath, which the list
        // items from getCache lack. Any cached text that isn't a JSON object yields null.
        String activitys_forecast = CacheUtils.getCache(activity, url, params);
        HashMap<String, String> item = null;
        JSONObject jObj = JSONUtils.parse2JSONObject(activitys_forecast);
        if (jObj != null) {
            item = new HashMap<String, String>();
            item.put("id", JSONUtils.getString(jObj, "id"));
            item.put("evtname", JSONUtils.getString(jObj, "evtname"));
            item.put("validfrom", JSONUtils.getString(jObj, "validfrom"));
            item.put("validto", JSONUtils.getString(jObj, "validto"));
            item.put("evtdesc", JSONUtils.getString(jObj, "evtdesc"));
            item.put("link", JSONUtils.getString(jObj, "link"));
            item.put("picfullpath", JSONUtils.getString(jObj, "picfullpath"));
            item.put("largepicfullpath", JSONUtils.getString(jObj, "largepicfullpath"));
        }
        return item;
    }

    /**
     * Parses the cache for url and params as a JSON array and maps seven fields per element. It
     * returns an empty list, never null, when the cache is missing, is not an array or is empty.
     */
    public static ArrayList<HashMap<String, String>> getCache(Context activity, String url, Bundle params) {
        String activitys_history = CacheUtils.getCache(activity, url, params);
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        JSONArray jArray = JSONUtils.parse2JSONArray(activitys_history);
        if (jArray != null && jArray.length() > 0) {

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = null;
                try {
                    // Uses the same per-element skip as getCacheDetail: a non-object element
                    // throws and is left out.
                    jsonObject = jArray.getJSONObject(i);

                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("id", JSONUtils.getString(jsonObject, "id"));
                    item.put("evtname", JSONUtils.getString(jsonObject, "evtname"));
                    item.put("validfrom", JSONUtils.getString(jsonObject, "validfrom"));
                    item.put("validto", JSONUtils.getString(jsonObject, "validto"));
                    item.put("evtdesc", JSONUtils.getString(jsonObject, "evtdesc"));
                    item.put("link", JSONUtils.getString(jsonObject, "link"));
                    item.put("picfullpath", JSONUtils.getString(jsonObject, "picfullpath"));
                    list.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        return list;
    }
}
