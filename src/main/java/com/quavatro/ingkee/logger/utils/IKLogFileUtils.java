/*
 * Static file helpers for deleting paths, adding up the sizes of files under a directory, and
 * checking whether a native library is in the app's native library directory. removeFileOrDir
 * drives the private delAllFile and delFolder pair, which call each other to walk nested
 * directories. getFileSizes walks a tree and adds up getFileSize for each file.
 */
package com.quavatro.ingkee.logger.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;

public class IKLogFileUtils {
    /**
     * A plain file is deleted. For a directory only its contents are removed, and the directory
     * itself stays. Each subdirectory is emptied and then passed to delFolder, which empties it
     * again before deleting it.
     */
    private static void delAllFile(String path) {
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            String[] tempList = file.list();
            int len = tempList.length;
            for (int i = 0; i < len; i++) {
                File temp;
                if (path.endsWith(File.separator)) {
                    temp = new File(path + tempList[i]);
                } else {
                    temp = new File(path + File.separator + tempList[i]);
                }
                if (temp.isFile()) {
                    temp.delete();
                }
                if (temp.isDirectory()) {
                    delAllFile(path + "/" + tempList[i]);
                    delFolder(path + "/" + tempList[i]);
                }
            }
        }
    }

    private static void delFolder(String folderPath) {
        try {
            delAllFile(folderPath);
            new File(folderPath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The size comes from FileInputStream.available(). A path that does not exist is created as an
     * empty file and reports 0.
     */
    private static long getFileSize(File file) {
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                size = fis.available();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * Returns 0 when listFiles gives null, as it does for a plain file or an unreadable directory.
     */
    public static long getFileSizes(File f) {
        long size = 0;
        File[] flist = f.listFiles();
        if (flist == null) {
            return 0;
        }
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size += getFileSizes(flist[i]);
            } else {
                size += getFileSize(flist[i]);
            }
        }
        return size;
    }

    public static boolean isSoFileExist(Context context, String lib) {
        // mapLibraryName adds the platform prefix and suffix, so on Android a lib of "foo" is
        // matched against "libfoo.so".
        String filename = System.mapLibraryName(lib);
        File[] files = new File(context.getApplicationInfo().nativeLibraryDir).listFiles();
        if (files == null) {
            return false;
        }
        boolean result = false;
        for (File file : files) {
            if (file.getName().equals(filename)) {
                result = true;
            }
        }
        return result;
    }

    public static void removeFileOrDir(String path) {
        if (new File(path).exists()) {
            delAllFile(path);
        }
    }
}
