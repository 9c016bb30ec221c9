/*
 * Extracts zip archives from a file path or an app asset into a directory, either in full or
 * limited to one entry or one folder. It also packs a file or the contents of a directory into a
 * new zip. Both public unzip methods open a stream and pass it to the private UnzipFile. That
 * method normalizes the target directory, filters entries, rejects any entry whose canonical path
 * falls outside the target, and writes the directories and files. Zipping recurses through
 * zipFileOrDirectory and builds each entry name from its parent folders joined with '/'. I/O
 * errors are logged or printed and returned as false.
 */
package com.ixderia.common;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    private static final String ZipUtilTag = "ZipUtil";
    /**
     * A 64 KB buffer, reused for every entry in one extraction.
     */
    private static final int BufferSize = 65536;

    /**
     * 解压缩一个文件
     *
     * @param zipFilePath  压缩文件路径
     * @param unzipDirPath 解压缩目录路径
     * @param entryFilter  过滤指定的文件或者文件夹. 大小写敏感. 为空表示不过滤.
     * @return 正确执行返回true，发生错误则返回false
     */
    public static boolean UnzipFile(String zipFilePath, String unzipDirPath, String entryFilter) {
        if (TextUtils.isEmpty(zipFilePath)) {
            Log.e(ZipUtilTag, "Invalid zip file path!");
            return false;
        }

        if (TextUtils.isEmpty(unzipDirPath)) {
            Log.w(ZipUtilTag, "Invalid path of unzip directory, fallback to zip file path.");
            // With no target given, the archive is extracted into a sibling folder named after it
            // without its extension; for example, /data/a/pack.zip is extracted into /data/a/pack.
            unzipDirPath = zipFilePath.substring(0, zipFilePath.lastIndexOf('.'));
        }

        boolean isSuccess = false;
        try {
            File zipFile = new File(zipFilePath);
            if (zipFile != null && zipFile.exists()) {
                // This stream is closed when the private UnzipFile closes the ZipInputStream that
                // wraps it.
                FileInputStream fs = new FileInputStream(zipFile);
                isSuccess = UnzipFile(fs, unzipDirPath, entryFilter);
            }
        } catch (Exception e) {
            Log.e(ZipUtilTag, "Failed to Unzip File, error:" + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * @param zipFileName 相对于StreamingAssets的Zip文件路径
     * @param unzipDirPath 解压缩目录路径
     * @param entryFilter 过滤指定的文件或者文件夹. 大小写敏感. 为空表示不过滤.
     */
    public static boolean UnzipFileFromStreamingAssets(String zipFileName, String unzipDirPath, String entryFilter) {
        boolean retVal = true;
        AssetManager manager = UnityPlayer.currentActivity.getAssets();

        try {
            // zipFileName is relative to the asset root of the installed package.
            InputStream is = manager.open(zipFileName, AssetManager.ACCESS_BUFFER);
            retVal = UnzipFile(is, unzipDirPath, entryFilter);
        }catch (Exception e) {
            Log.e(ZipUtilTag, "Failed to unzip file from StreamingAssets!");
            retVal = false;
        }

        return retVal;
    }

    private static boolean UnzipFile(InputStream fs, String unzipDirPath, String entryFilter) {
        if (fs == null) {
            Log.e(ZipUtilTag, "Invalid FileInputStream!");
            return false;
        }

        // Backslashes become the platform separator, and a trailing separator is added so that
        // entry names can be appended directly.
        unzipDirPath = unzipDirPath.replace("\\", File.separator);

        if (!unzipDirPath.endsWith(File.separator)) {
            unzipDirPath = unzipDirPath + File.separator;
        }

        boolean isSuccess = false;
        boolean hasFilter = !TextUtils.isEmpty(entryFilter);
        // A filter ending in the separator selects every entry whose name starts with it; any
        // other filter must match one entry name exactly. Entry names use '/', which is
        // File.separator on Android.
        boolean isFolderFilter = hasFilter && entryFilter.endsWith(File.separator);
        try (ZipInputStream zipFs = new ZipInputStream(fs)) {
            BufferedOutputStream bs;
            ZipEntry zipEntry;
            int readCount;

            // Canonical forms resolve '..' segments and symbolic links, so the check below
            // compares real locations.
            String canonicalDirPath = new File(unzipDirPath).getCanonicalPath();
            String canonicalDirPrefix = canonicalDirPath.endsWith(File.separator)
                    ? canonicalDirPath
                    : canonicalDirPath + File.separator;

            byte[] readBuffer = new byte[BufferSize];
            while ((zipEntry = zipFs.getNextEntry()) != null) {
                Log.d(ZipUtilTag, "UnZip file " + zipEntry.getName());

                // With filter data/, the entry data/a.txt passes and other/b.txt is skipped; with
                // filter data/a.txt, only that exact name passes.
                if (!hasFilter
                        || !(isFolderFilter && !zipEntry.getName().startsWith(entryFilter))
                        && !(!isFolderFilter && !zipEntry.getName().equals(entryFilter))) {
                    String entryPath = unzipDirPath + zipEntry.getName();
                    File entryFile = new File(entryPath);

                    // An entry such as ../x resolves outside the target and aborts the whole
                    // extraction through the catch, which returns false. Files written before it
                    // stay on disk.
                    String canonicalEntryPath = entryFile.getCanonicalPath();
                    if (!canonicalEntryPath.equals(canonicalDirPath)
                            && !canonicalEntryPath.startsWith(canonicalDirPrefix)) {
                        zipFs.close();
                        throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
                    }

                    if (zipEntry.isDirectory()) {
                        if (!entryFile.exists()) {
                            entryFile.mkdirs();
                        }
                    } else {
                        if (entryFile != null && entryFile.exists()) {
                            entryFile.delete();
                            entryFile.createNewFile();
                        }

                        // Parents are created here because an archive may list a file before its
                        // directory entry, or without one.
                        if (!entryFile.getParentFile().exists()) {
                            entryFile.getParentFile().mkdirs();
                        }
                        bs = new BufferedOutputStream(new FileOutputStream(entryFile));

                        try {
                            // read returns -1 at the end of the current entry, which ends this
                            // loop; getNextEntry then moves on to the next entry.
                            while ((readCount = zipFs.read(readBuffer)) > 0) {
                                bs.write(readBuffer, 0, readCount);
                            }

                            bs.flush();
                        } finally {
                            bs.close();
                        }
                    }

                }

            }
            zipFs.close();
            // True only when the end of the archive is reached; a corrupt entry or a failed write
            // throws into the catch.
            isSuccess = true;
        } catch (Exception e) {
            Log.e(ZipUtilTag, "Failed to unzip file, error:" + e.getMessage());
        }

        return isSuccess;
    }

    /**
     * A single file becomes one entry under its bare name. For a directory, each child is added at
     * the top level without the directory's own name. The target file is created or truncated
     * before anything is read.
     */
    public static boolean ZipFileOrDirectory(String srcPath, String desPath) {
        ZipOutputStream out = null;
        boolean flag = false;
        try {
            File desFile = new File(desPath);
            File srcFile = new File(srcPath);
            out = new ZipOutputStream(new FileOutputStream( desFile));
            if(srcFile.isFile())
            {
                flag = zipFileOrDirectory(out, srcFile,"");
            }
            else
            {
                File[] list = srcFile.listFiles();
                // listFiles returns null when the path is missing or cannot be listed; the
                // IOException makes the method return false.
                if (list == null) {
                    throw new IOException("Failed to list " + srcFile);
                }
                // An empty directory gives true and an archive with no entries. The loop stops at
                // the first child that fails.
                flag = true;
                for(int i=0;i<list.length;i++){
                    flag = zipFileOrDirectory(out, list[i],"");
                    if(!flag)
                    {
                        break;
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    // Closing the stream writes the zip's central directory, so the archive is
                    // only complete after this call.
                    out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * curPath is the entry-name prefix made of fileOrDirectory's parents. It is empty at the top
     * level and otherwise ends in '/'.
     */
    private static boolean zipFileOrDirectory(ZipOutputStream out, File fileOrDirectory, String curPath)
    {
        FileInputStream in = null;
        boolean flag = false;
        try
        {
            if (fileOrDirectory.isDirectory())
            {   // 压缩目录
                File[] files = fileOrDirectory.listFiles();
                if (files == null) {
                    throw new IOException("Failed to list " + fileOrDirectory);
                }
                for(int i=0; i<files.length; i++){
                    // Zipping folder src that holds docs/a.txt calls this with docs and curPath
                    // "", which passes "docs/" down and yields the entry docs/a.txt. An empty
                    // directory produces no entry, because entries are written only for files.
                    if (!zipFileOrDirectory(out, files[i], curPath + fileOrDirectory.getName() + "/")) {
                        throw new IOException("Failed to zip " + files[i]);
                    }
                }
                
            }
            else
            {   // 压缩单个文件
                int readSize = 0;
                byte[] buffer = new byte[4096];
                in = new FileInputStream(fileOrDirectory);
                // The entry is closed after its data so that the next call can start a new entry.
                out.putNextEntry(new ZipEntry( curPath + fileOrDirectory.getName()));
                while((readSize=in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, readSize) ;
                }
                out.closeEntry();
            }
            flag =true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                if(in != null)
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // A failure to close the input turns an entry that was otherwise written into a
                // failure.
                flag = false;
            }
        }
        return flag;
    }
}
