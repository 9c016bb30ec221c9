/*
 * Copies files onto the device file system, either from another path or from an asset packed in
 * the app, for calls from Unity. Both methods delete any existing target, create missing parent
 * directories, copy the bytes and return true. Any exception is logged and gives false.
 */
package com.ixderia.common;

import android.content.res.AssetManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class FileUtil {
    private static final String FileUtilTag = "FileUtil";
    private static final int BufferSize = 4096;

    public static boolean CopyFile(String oldPath, String newPath) {
        Log.d(FileUtilTag, "Copy " + oldPath + " to " + newPath);

        boolean result = false;
        try {
            File oldFile = new File(oldPath);
            // A missing source returns false without touching the target.
            if (oldFile != null && oldFile.exists()) {
                File newFile = new File(newPath);
                if (newFile != null && newFile.exists()) {
                    newFile.delete();
                }

                // Creating the parents first lets the output stream open a file in a directory
                // that does not exist yet.
                if(!newFile.getParentFile().exists()) {
                    newFile.getParentFile().mkdirs();
                }

                try (FileChannel inChannel = new FileInputStream(oldFile).getChannel();
                     FileChannel outChannel = new FileOutputStream(newFile).getChannel()) {
                    // Asks the input channel to move the source's full size, starting at offset 0,
                    // into the new file; both channels close at the end of the block.
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                }
                result = true;
            }
        } catch (Exception e) {
            Log.e(FileUtilTag, "Failed to copy file, error:" + e.getMessage());
        }
        return result;
    }

    /**
     * 尝试将相对StreamingAssets路径下的文件拷贝到指定路径
     * @param oldPath 文件在安装包中的路径
     * @param newPath 拷贝到的指定文件路径
     */
    public static boolean CopyFileFromStreamingAssets(String oldPath, String newPath) {
        Log.d(FileUtilTag, "Copy " + oldPath + " in StreamingAssets to " + newPath);

        boolean result = false;
        try {
            AssetManager manager = UnityPlayer.currentActivity.getAssets();
            // oldPath is relative to the asset root of the installed package.
            InputStream inputStream = manager.open(oldPath, AssetManager.ACCESS_BUFFER);

            File newFile = new File (newPath);
            if (newFile != null && newFile.exists()) {
                newFile.delete();
            }

            if(!newFile.getParentFile().exists()) {
                newFile.getParentFile().mkdirs();
            }
            // Creates the empty target before it is opened for writing.
            newFile.createNewFile();

            FileOutputStream fs = new FileOutputStream(newFile);
            byte[] buffer = new byte[BufferSize];
            int readCount;

            // The loop ends when read returns -1 at end of stream, which the > 0 test also
            // catches.
            while((readCount = inputStream.read(buffer)) > 0) {
                fs.write(buffer, 0, readCount);
            }

            fs.flush();
            fs.close();
            inputStream.close();

            result = true;
        } catch(Exception e) {
            Log.e(FileUtilTag, "Failed to copy file, error:" + e.getMessage());
        }

        return result;
    }
}
