/*
 * Builds names and paths for app expansion (.obb) files under the external storage root, and
 * checks whether such a file has an expected size. getObbFileName produces the file name,
 * generateSaveFileName joins a name to the directory from getSaveFilePath, and doesFileExist looks
 * at the resulting path.
 */
package com.melrodor.sdk.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ICC_ObbFileUtil {

    public static final String EXP_PATH = File.separator + "Android" + File.separator + "obb" + File.separator;
    /**
     * 获取obb文件名字
     */
    public static String getObbFileName(Context con, boolean isMain, int fileVersion) {
        // With isMain true, fileVersion 3 and package com.x, the result is "main.3.com.x.obb";
        // with isMain false the prefix is "patch." instead.
        String strPath = isMain ? "main." : "patch.";
        strPath += fileVersion + "." + con.getPackageName() + ".obb";
        return strPath;
    }
    public static boolean doesFileExist(Context con, String fileName, int fileSize, boolean deleteFileOnMismatch) {
        // 判断文件是否存在
        File fileForNewFile = new File(generateSaveFileName(con, fileName));
        if (fileForNewFile.exists()) {
            long fileLength = fileForNewFile.length();
            // The int size widens to long for the compare, and a file of any other length is
            // reported as absent, deleted first when deleteFileOnMismatch is set.
            if (fileLength == fileSize) {
                return true;
            } else if (deleteFileOnMismatch) {
                // 文件存在,但大小不等于指定的大小,删除原来的文件
                fileForNewFile.delete();
            }
        }
        return false;
    }
    public static String generateSaveFileName(Context con, String fileName) {
        String str = getSaveFilePath(con);
        str += File.separator + fileName;
        return str;
    }
    public static String getSaveFilePath(Context con) {
        // The directory is the storage root, then Android/obb/, then the package name, with no
        // trailing separator, which is why generateSaveFileName adds one.
        return Environment.getExternalStorageDirectory().toString() + EXP_PATH + con.getPackageName();
    }
}
