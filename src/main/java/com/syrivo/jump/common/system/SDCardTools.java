/*
 * Saves bitmaps as PNG files under phonePath, in one subfolder per kind (user, friend, tip, find),
 * each file named by its id, and returns the absolute path; getBitmapByPath reads such images
 * back. Saving the same id again overwrites the earlier file.
 */
package com.syrivo.jump.common.system;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 本地图片文件：用户、绳友、新的绳友的头像和发现信息的标题图片，存在应用目录（phonePath）下各自的文件夹中。
 */
public class SDCardTools {

	/**
	 * 读取本地图片，路径为空或文件不存在时返回 null。
	 */
	public static Bitmap getBitmapByPath(String path) {
		// A null, empty or directory path returns null before any decoding.
		if (path == null || "".equals(path) || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	public static String SaveUserTouxiang(String userId, Bitmap bitmap, String phonePath) throws IOException {
		return save(new File(phonePath + "/user", userId + ".png"), bitmap);
	}

	public static String SaveFriendTouxiang(String friendId, Bitmap bitmap, String phonePath) throws IOException {
		return save(new File(phonePath + "/friend", friendId + ".png"), bitmap);
	}

	public static String SaveTipTouxiang(String friendId, Bitmap bitmap, String phonePath) throws IOException {
		return save(new File(phonePath + "/tip", friendId + ".png"), bitmap);
	}

	public static String SaveFindTitlePic(String titleId, Bitmap bitmap, String phonePath) throws IOException {
		// Goes through getFindFileTitlePicUrl, so saving and fileFindIsExisted build the same
		// path; for example, titleId 7 gives phonePath/find/7.png.
		return save(new File(getFindFileTitlePicUrl(titleId, phonePath)), bitmap);
	}

	public static boolean fileFindIsExisted(String titleId, String phonePath) {
		return new File(getFindFileTitlePicUrl(titleId, phonePath)).isFile();
	}

	public static String getFindFileTitlePicUrl(String titleId, String phonePath) {
		return phonePath + "/find/" + titleId + ".png";
	}

	private static String save(File file, Bitmap bitmap) throws IOException {
		// Creates the subfolder on the first save; an existing folder is fine.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			// The finally block closes the file even if compress throws.
			out.close();
		}
		return file.getAbsolutePath();
	}
}
