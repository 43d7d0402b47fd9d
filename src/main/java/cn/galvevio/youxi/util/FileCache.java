/*
 * Maps a game ID and an image URL to a file inside the app's image cache folder, which the
 * constructor creates if it is missing.
 */
package cn.galvevio.youxi.util;

import android.content.Context;

import cn.galvevio.youxi.app.AppConfig;

import java.io.File;

public class FileCache {

    private File cacheDir = null; // 缓存目录

    public FileCache(Context context) {
        // 指定缓存目录
        String path = FileUtils.getFolderPath(context, AppConfig.CACHE_PATH_IMAGE);
        cacheDir = new File(path);
        // 确认目录存在
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * 定位缓存文件对象
     * @param gameID 游戏ID
     * @param fileUrl 文件URL路径
     * @return
     */
    public File getFile(String gameID, String fileUrl) {
        String filename = encodeFileName(gameID, fileUrl);
        return new File(cacheDir, filename);
    }

    /**
     * 图片文件名转换为合规的cache文件名
     * @param gameID
     * @param fileUrl
     * @return
     */
    private String encodeFileName(String gameID, String fileUrl) {
    	// The name is gameID, an underscore, and the URL's last path segment passed through
    	// CommonUtils.encodeFileName. For "12" and ".../img/icon.png" that gives "12_" plus the
    	// encoded "icon.png". A blank URL yields just "12_", so all blank URLs for one game share
    	// one file.
    	String fileName = null;
    	
        if (StringUtils.isBlank(fileUrl)) {
        	fileName = gameID + "_";
        } else {
            // With no slash, lastIndexOf returns -1, so the whole URL becomes the segment.
            String oldFileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length());
            fileName = gameID + "_" + CommonUtils.encodeFileName(oldFileName);        	
        }
        
        return fileName;
    }

}
