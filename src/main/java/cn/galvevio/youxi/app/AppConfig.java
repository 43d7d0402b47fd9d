/*
 * Holds the static settings the app reads: server endpoints, feedback and card request addresses,
 * cache folder names, login and payment addresses, and two mutable values. Most entries are built
 * by string concatenation from a few base constants, so changing a base value changes every
 * address derived from it.
 */
package cn.galvevio.youxi.app;

import java.io.File;

public class AppConfig
{

    public final static String CMD_APPVERSIONINFO = "appversioninfo";

    public static final String SERVER_HOST = "http://i.game.weibo.cn/appsvc/appsvc.php";

    public static final String SERVER_HOST1 = "http://i.game.weibo.cn/appsvc/sdksvc.php";

    public static final String SINA_SDK_URL = "http://i.game.weibo.cn/appsvc/sdksvc/sinasdk1";

    /**
     * FEEDBACK_URL ends with an empty sdk_cmd parameter, and each FEEDBACK_ constant appends a
     * command name to it; the matching _URL constants express the same commands as path segments
     * under SINA_SDK_URL instead.
     */
    public static final String FEEDBACK_URL = SERVER_HOST1 + "?sdk_ver=sinasdk1&sdk_category=feedback&sdk_cmd=";

    public static final String FEEDBACK_LIST = FEEDBACK_URL + "list";

    public static final String FEEDBACK_LIST_URL = SINA_SDK_URL + "/feedback/list";

    public static final String FEEDBACK_ADD = FEEDBACK_URL + "add";

    public static final String FEEDBACK_ADD_URL = SINA_SDK_URL + "/feedback/add";

    public static final String FEEDBACK_DETAIL = FEEDBACK_URL + "detail";

    public static final String FEEDBACK_DETAIL_URL = SINA_SDK_URL + "/feedback/detail";

    public static final String FEEDBACK_REPLY = FEEDBACK_URL + "reply";

    public static final String FEEDBACK_REPLY_URL = SINA_SDK_URL + "/feedback/reply";

    /**
     * The card addresses follow the same two forms as feedback; CARD_LIST and CARD_ALL differ only
     * in the command, mylist versus list.
     */
    public static final String CARD_URL = SERVER_HOST1 + "?sdk_ver=sinasdk1&sdk_category=card&sdk_cmd=";

    public static final String CARD_MYLIST_URL = SINA_SDK_URL + "/card/mylist";

    public static final String CARD_LIST = CARD_URL + "mylist";

    public static final String CARD_ALL = CARD_URL + "list";

    public static final String CARD_BOOK = CARD_URL + "mybookedlist";

    public static final String CARD_BOOK_URL = SINA_SDK_URL + "/card/mybookedlist";

    public static final String CARD_DETAIL = CARD_URL + "detail";

    public static final String CARD_DETAIL_URL = SINA_SDK_URL + "/card/detail";

    public static final String CACHE_FOLDER_ONE = "sina";

    public static final String CACHE_FOLDER_TWO = "youxi";

    public static final String APK = "apk";

    public static final String IMAGE = "image";

    /**
     * CACHE_PATH_ROOT and CACHE_PATH hold the same value. Because File.separator is read at run
     * time, these paths are computed when the class initialises rather than inlined by the
     * compiler.
     */
    public static final String CACHE_PATH_ROOT = CACHE_FOLDER_ONE + File.separator + CACHE_FOLDER_TWO;

    public static final String CACHE_PATH = CACHE_FOLDER_ONE + File.separator + CACHE_FOLDER_TWO;

    /**
     * These give the apk and image folders nested two levels under the cache root.
     */
    public static final String CACHE_PATH_APK = CACHE_PATH + File.separator + APK;

    public static final String CACHE_PATH_IMAGE = CACHE_PATH + File.separator + IMAGE;

    /**
     * Log and BID are neither final nor constant, so any code can reassign them while the app
     * runs.
     */
    public static String Log = "actionlog";

    public static int BID = 13;

    public static final String LOGIN_PRE_URL = "http://login.sina.com.cn/sso/prelogin.php";

    public static final String LOGIN_REAL_URL = "https://login.sina.com.cn/sso/login.php";

    /**
     * The pcid parameter is left empty at the end so that a caller can append its value.
     */
    public static final String LOGIN_VERIFY_URL = "http://login.sina.com.cn/captcha/image?entry=vgame_client&pcid=";

    public static final String SSO_URL = "http://game.weibo.cn/sso.php";

    public static final String SSO_PWD = "****************";

    public static final String RU = "wyxandroidsdk://callback";

    public static final String PAY_URL = "http://i.game.weibo.cn/pay.php";

}
