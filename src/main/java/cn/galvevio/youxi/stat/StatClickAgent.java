/*
 * Records analytics events as pipe-separated lines in files under the app's files directory, and
 * uploads those files to the server on background threads. Every write goes through the
 * synchronized four-argument onEvent. Before an event is written, StatClickUtils.addDeviceLog
 * makes sure the target file carries a device line. The login, register and enter helpers each
 * write to their own file and post it at once. onLogUpload additionally posts the shared error and
 * general log files.
 */
package cn.galvevio.youxi.stat;

import android.content.Context;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.FileUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.StringUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 埋点日志
 */
public class StatClickAgent {

	/**
	 * Both names are computed once, when the class loads, by CommonUtils.encodeFileName. Both
	 * files sit in the getLogPath directory, and onLogUpload posts each one to its own URL.
	 */
	public static final String LOG_NAME = CommonUtils.encodeFileName("log");										// 文件名
	public static final String ERROR_NAME = CommonUtils.encodeFileName("error");
	
	//错误日志
	public static void onError(Context context, LinkedHashMap<String, String> paramMap) {
		// The device line is ensured before the event is appended, so a new file gets the device
		// record ahead of its first event.
		StatClickUtils.addDeviceLog(context, getLogPath(context), ERROR_NAME);
		onEvent(context, paramMap, getLogPath(context), ERROR_NAME);
	}

	//日志
	public static void onEvent(Context context, LinkedHashMap<String, String> paramMap) {
		StatClickUtils.addDeviceLog(context, getLogPath(context), LOG_NAME);
		onEvent(context, paramMap, getLogPath(context), LOG_NAME);
	}

	/**
	 * Synchronized on the class so that lines appended from the several worker threads, and from
	 * addDeviceLog's nested call, are written one at a time.
	 */
	public static synchronized void onEvent(final Context context, final LinkedHashMap<String, String> paramMap, final String filePath, final String fileName) {
		appendEventLine(paramMap, filePath, fileName);
	}

	private static void appendEventLine(LinkedHashMap<String, String> paramMap, String filePath, String fileName){
		// Only the values are written, in insertion order, and the keys are dropped. Values "a"
		// and "b" give "a|b|" before trimming. A null value is appended as the text "null".
		StringBuffer sb = new StringBuffer();
		Iterator<Map.Entry<String, String>> iter = paramMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String value = entry.getValue();
			sb.append(value).append("|");
		}
		// The loop leaves a '|' after the last value, and trimTail is handed that separator. CRLF
		// then ends the record.
		StringUtils.trimTail(sb, '|');
		sb.append("\r\n");
		FileUtils.appendFile(sb.toString(), filePath, fileName);

	}
	
	
	/**
	 * Does nothing when no network is available. The files are left as they are until a later
	 * call.
	 */
	public static void onLogUpload(final Context context) {
		if (NetWorkHelper.isNetAvailable(context)) {
			
			// Network uploads run on a new thread so that the caller is not blocked.
			Thread thread = new Thread(new Runnable() { 
				
				@Override
				public void run() {
					postGameEnterLog(context);
					// Runs after the enter log has been posted. Every upload here uses encrypt
					// flag 1, which makes StatClickUtils.post encrypt the body.
					StatClickUtils.post(context, StatClickUtils.getErrorUrl(1) , getLogPath(context), ERROR_NAME, 1);			// 上传errlog到服务器 
					StatClickUtils.post(context, StatClickUtils.getLogUrl(context, 1), getLogPath(context), LOG_NAME, 1); 		// 上传Log到服务器
				}
			});  
			thread.start();  
		} 
	}
	
	/**
	 * @Description 发送游戏启动log
	 * @param context
	 */
	private static void postGameEnterLog(Context context) {
		
		String filePath = getLogPath(context);
		// A plain file name, not passed through encodeFileName as LOG_NAME and ERROR_NAME are.
		String fileName = "enter";
		
		StatClickUtils.addDeviceLog(context, filePath, fileName);
		
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
		paramMap.put("type", "enter");
		// The time comes from DateUtils here, while the other event helpers use
		// StatClickUtils.getCurrentTime.
		paramMap.put("currentTime", DateUtils.getCurrentTime());
		paramMap.put("uid", Wyx.getInstance(context).getLoginUID(context));		
		onEvent(context, paramMap, filePath, fileName);
		
		// The file is deleted only after the server confirms success, so entries from failed posts
		// build up and are sent together next time.
		StatClickUtils.post(context, StatClickUtils.getLogUrl(context, 1), filePath, fileName, 1);
	}
	
	/**
	 * 登录尝试
	 * @param context
	 */
	public static void onLoginTry(final Context context) {
		// When offline, the attempt is neither recorded nor queued.
		if (NetWorkHelper.isNetAvailable(context)) {
			
			Thread thread = new Thread(new Runnable() { 
				
				@Override
				public void run() {
					String filePath = getLogPath(context);
					String fileName = "logintry";
					
					StatClickUtils.addDeviceLog(context, filePath, fileName);
					
					LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
					paramMap.put("type", "logintry");
					paramMap.put("currentTime", StatClickUtils.getCurrentTime());
					paramMap.put("uid", Wyx.getInstance(context).getLoginUID(context));
					
					onEvent(context, paramMap, filePath, fileName);
					
					// Posts the whole "logintry" file, including any entries left from earlier
					// failed uploads.
					StatClickUtils.post(context, StatClickUtils.getLogUrl(context, 1), filePath, fileName, 1);
				}
			});
			thread.start();
		}
	}
	
	/**
	 * 登录成功
	 * @param context
	 */
	public static void onLoginSuccess(final Context context) {
		if (NetWorkHelper.isNetAvailable(context)) {
			
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					String filePath = getLogPath(context);
					String fileName = "loginsuccess";
					
					StatClickUtils.addDeviceLog(context, filePath, fileName);
					
					LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
					paramMap.put("type", "loginsuccess");
					paramMap.put("currentTime", StatClickUtils.getCurrentTime());
					paramMap.put("uid", Wyx.getInstance(context).getLoginUID(context));
					
					onEvent(context, paramMap, filePath, fileName);
					
					// Uses the same write-then-post pattern as onLoginTry, against the
					// "loginsuccess" file.
					StatClickUtils.post(context, StatClickUtils.getLogUrl(context, 1), filePath, fileName, 1);
				}
			});
			thread.start();
		}
	}
	
	/**
	 * 注册尝试
	 * @param context
	 */
	public static void onRegisterTry(final Context context) {
		if (NetWorkHelper.isNetAvailable(context)) {
			
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					String filePath = getLogPath(context);
					String fileName = "registertry";
					
					StatClickUtils.addDeviceLog(context, filePath, fileName);
					
					LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
					paramMap.put("type", "registertry");
					paramMap.put("currentTime", StatClickUtils.getCurrentTime());
					paramMap.put("uid", Wyx.getInstance(context).getLoginUID(context));
					
					onEvent(context, paramMap, filePath, fileName);
					
					// Uses the same write-then-post pattern, against the "registertry" file.
					StatClickUtils.post(context, StatClickUtils.getLogUrl(context, 1), filePath, fileName, 1);
				}
			});
			thread.start();
		}
	}
	

	/**
	 * @Description 获得日志路径
	 * @param context
	 *            上下文
	 * @return 日志文件存放目录
	 */
	public static String getLogPath(Context context) {

		StringBuffer sb = new StringBuffer();
		// The trailing separator lets callers join path and name by plain concatenation, for
		// example the files directory plus "/" plus "enter".
		sb.append(context.getFilesDir()).append(File.separator);
		return sb.toString();
	}
}
