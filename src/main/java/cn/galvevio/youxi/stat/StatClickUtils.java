/*
 * Builds the device record that opens each log file, compresses a log file into a sibling ".gz"
 * file and posts it. The body is sent either raw or encrypted with EncryptUtil. Both copies are
 * deleted only when the server's JSON reply has success set to true. It also builds the two upload
 * URLs and the timestamp format that StatClickAgent uses.
 */
package cn.galvevio.youxi.stat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.EncryptUtil;
import cn.galvevio.youxi.util.FileUtils;
import cn.galvevio.youxi.util.HttpClientUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.StreamUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.zip.DeflaterOutputStream;

public class StatClickUtils {

	private static final String TAG = "StatClickUtils";

	/**
	 * Appends a device line unless the file already starts with one. Writes go through
	 * StatClickAgent.onEvent, so this line has the same pipe format as events.
	 */
	public static void addDeviceLog(Context context, String filePath, String fileName) {
		
		String logPath = StatClickAgent.getLogPath(context);
		File file = new File(logPath);
		// Only the directory's existence is checked, not the file's. A device line is appended
		// whenever the read content does not begin with "device|". That covers an empty file, and
		// also a file holding other entries, where the line lands at the end.
		if (file == null || file.exists() == false || FileUtils.readString(context, filePath, fileName).startsWith("device|") == false) {
			
			LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
			paramMap.put("type", "device");
			paramMap.put("imei", PhoneUtils.getIMEI(context));
			paramMap.put("phoneNumber", PhoneUtils.getMobileNumber(context));
			paramMap.put("manufacturer", Build.MANUFACTURER);
			paramMap.put("model", Build.MODEL);
			paramMap.put("version", Build.VERSION.RELEASE);
			PackageInfo packageInfo = PhoneUtils.getPackageInfo(context);
			// This dereferences the PackageInfo returned by PhoneUtils.getPackageInfo, so that
			// call must return a non-null object here.
			paramMap.put("versionCode", String.valueOf(packageInfo.versionCode));
			paramMap.put("versionName", packageInfo.versionName);
			paramMap.put("channel", ChannelUtils.getChannelID(context));
			paramMap.put("package", context.getPackageName());
			paramMap.put("currentTime", getCurrentTime());
			StatClickAgent.onEvent(context, paramMap, filePath, fileName);
		}
	}

	/**
	 * @Description 获得压缩过的字节流
	 * @param filePath
	 * @param fileName
	 * @return
	 */
	public static byte[] getGzipBytes(Context context, String filePath, String fileName) {

		// Returns the compressed bytes of filePath+fileName. It returns null if the file is absent
		// or an IOException occurs, and post treats null as nothing to send.
		String gzipPath = getGzipPath(filePath, fileName);
		InputStream stream = null;
		BufferedReader bis = null;
		BufferedOutputStream bout = null;
		try {
			File file = new File(filePath, fileName);
			if (file != null && file.exists()) {
				File gzip = null;
				// The path is built by concatenation, which relies on filePath ending with a
				// separator, as getLogPath provides.
				InputStreamReader in = new InputStreamReader(new FileInputStream(new StringBuilder(filePath).append(fileName).toString()), "UTF-8");
				bis = new BufferedReader(in);
				// The stream is wrapped in DeflaterOutputStream, so the output is zlib deflate
				// data even though the file carries a ".gz" suffix. An existing .gz file is
				// overwritten.
				bout = new BufferedOutputStream(new DeflaterOutputStream(new FileOutputStream(gzipPath)));
				while (true) {
					int ch = bis.read();
					if (ch != -1) {
						// The text is decoded as UTF-8 one char at a time, and each char is
						// re-encoded to UTF-8 bytes before compression.
						byte[] bufBytes = String.valueOf((char) ch).getBytes("UTF-8");
						bout.write(bufBytes);
					} else {
						break;
					}
				}
				StreamUtils.close(bis);
				// The output must be closed before the compressed file is read back, because
				// closing makes the deflater write its final block.
				StreamUtils.close(bout);
				gzip = new File(gzipPath);
				stream = new FileInputStream(gzip);
				return StreamUtils.toByte(stream);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing again in finally covers the exception paths. On the success path these
			// streams are already closed.
			StreamUtils.close(stream);
			StreamUtils.close(bis);
			StreamUtils.close(bout);
		}
		return null;
	}

	/**
	 * The encrypt argument chooses only the body form: 0 sends the bytes raw, and any other value
	 * encrypts them. The URL's own encrypt parameter is set separately by its caller.
	 */
	public static void post(final Context context, String url, final String filePath, final String fileName, int encrypt) {
		byte[] arrayByte = getGzipBytes(context, filePath, fileName);
		// When the file is missing or could not be compressed, no request is made.
		if (arrayByte != null) {
			if (encrypt == 0) {
				HttpClientUtils.post(context, url, arrayByte,new ResponseListener() {
							@Override
							public void onComplete(String response) {
								if (StringUtils.isBlank(response) == false) {
									boolean success  = JSONUtils.getBoolean(JSONUtils.parse2JSONObject(response), "success");
									if (success) {
										// Both the source log and its compressed copy are removed,
										// so the next event starts a new file and addDeviceLog
										// writes a new device line.
										FileUtils.deleteFiles(new StringBuilder(filePath).append(fileName).toString());
										FileUtils.deleteFiles(getGzipPath(filePath, fileName));
										Log.i(TAG, response + "，log upload success.");
									} else {
										// On a failed reply the files stay and are sent again on
										// the next post. A blank response is ignored in the same
										// way.
										Log.e(TAG, response);
									}
								}
							}

							@Override
							public void onFail(Exception e) {
								e.printStackTrace();
							}
						});
			} else {
				
				try {
					// The compressed bytes are encrypted before posting. The success handling that
					// follows matches the unencrypted branch.
					byte[] encodeArrayByte = EncryptUtil.encode(EncryptUtil.getDESKey(), arrayByte);
					HttpClientUtils.post(
							context, 
							url, 
							encodeArrayByte,
							new ResponseListener() {
								@Override
								public void onComplete(String response) {
									if (StringUtils.isBlank(response) == false) {
										boolean success = JSONUtils.getBoolean(
												JSONUtils.parse2JSONObject(response),"success");
										if (success) {
											FileUtils.deleteFiles(new StringBuilder(filePath).append(fileName).toString());
											FileUtils.deleteFiles(getGzipPath(filePath, fileName));
											Log.i(TAG, response + "，log upload success.");
										} else {
											Log.e(TAG, response);
										}
									}
								}
	
								@Override
								public void onFail(Exception e) {
									e.printStackTrace();
								}
							});
				} catch (Exception e1) {
					// If encryption or the post call throws, nothing is sent and the files are
					// kept.
					e1.printStackTrace();
				}
				
					
			}
		}
	}

	/**
	 * @Description 获得日志压缩路径
	 * @param filePath
	 *            日志文件路径
	 * @param fileName
	 *            日志文件名
	 * @return 日志文件压缩路径
	 */
	private static String getGzipPath(String filePath, String fileName) {

		StringBuffer sb = new StringBuffer();
		// For example, directory "/x/files/" and name "enter" give "/x/files/enter.gz".
		sb.append(filePath).append(fileName).append(".gz");
		return sb.toString();
	}

	/**
	 * @Description 获得Log日志上传的URL
	 * @return 日志上传的URL
	 */
	public static String getLogUrl(Context context, int encrypt) {

		StringBuffer sb = new StringBuffer();
		// The command value comes from AppConfig.Log. The device IMEI is passed as the "dev"
		// parameter.
		sb.append("https://game.example/appsvc/appsvc.php").append("?cmd=" + AppConfig.Log)
				.append("&encrypt=").append(encrypt)
				.append("&dev=").append(PhoneUtils.getIMEI(context));
		return sb.toString();
	}

	/**
	 * @Description 获得Error日志上传的URL
	 * @return 日志上传的URL
	 */
	protected static String getErrorUrl(int encrypt) {
		
		
		StringBuffer sb = new StringBuffer();
		// The command is fixed to "elog", and unlike getLogUrl no device parameter is added.
		sb.append("https://game.example/appsvc/appsvc.php").append("?cmd=elog&encrypt=").append(encrypt);
		return sb.toString();
	}

	/**
	 * @Description 取得当前时间
	 * @return yyyy-MM-dd HH:mm:ss形式的当前规范化时间
	 */
	public static String getCurrentTime() {

		Date date = Calendar.getInstance().getTime();
		// A new formatter is built on each call because SimpleDateFormat instances are not
		// thread-safe, and this method runs on several worker threads. Device default locale and
		// time zone apply.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sf.format(date);
	}

}
