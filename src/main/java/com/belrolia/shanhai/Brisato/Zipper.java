/*
 * Extracts a zip archive from the app's assets into a directory, streaming each entry through one
 * 1 MB buffer. Directory entries become directories and file entries are written only when
 * rewriting is asked for or the file is absent. The listener hears 0 before the first entry, a
 * fraction after each file entry, and a final report at the end.
 */
package com.belrolia.shanhai.Brisato;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Zipper {


    /**
     * 解压缩资源文件的压缩包
     *
     * @param context
     *            Activity上下文环境
     * @param archive
     *            压缩包文件名称(包含扩展名)
     * @param decompressDir
     *            解压缩路径
     * @param isRewrite
     *            目标文件存在时是否覆盖
     * @param listener
     *            解压缩监听对象
     * @throws IOException
     */
    public static void unZipAtAssets(Context context, String archive,
                                     String decompressDir, boolean isRewrite, UnZipListener listener)
            throws IOException {
        // 创建解压目标目录
        File file = new File(decompressDir);
        // 如果目标目录不存在，则创建
        if (!file.exists())
            file.mkdirs();
        // If the asset cannot be opened, the IOException leaves before any progress report.
        InputStream inputStream = null;
        // 打开压缩文件
        inputStream = context.getAssets().open(archive);
        // Entries are read one after another, and each read returns data of the current entry
        // only.
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        // 读取一个进入点
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        // 使用1Mbuffer
        byte[] buffer = new byte[1024 * 1024];
        // 解压时字节计数
        int count = 0;
        // The total for every progress fraction is read once from the asset stream, after the
        // first entry header, and never updated.
        int size = inputStream.available();

        int decompressCount = 0;
        IOException failure = null;

        // The first report is always 0 with no bytes counted.
        listener.progress(0, decompressCount, size);


        // 如果进入点为空说明已经遍历完所有压缩包中文件和目录
        while (zipEntry != null) {
            Log.d("Zipper:", "unzip:" + decompressDir + File.separator
                    + zipEntry.getName());
            // 如果是一个目录
            if (zipEntry.isDirectory()) {
                file = new File(decompressDir + File.separator
                        + zipEntry.getName());
                // 文件需要覆盖或者是文件不存在
                if (isRewrite || !file.exists()) {
                    file.mkdirs();
                }
            } else {// 如果是文件
                file = new File(decompressDir + File.separator
                        + zipEntry.getName());

                try {
                    // 文件需要覆盖或者文件不存在，则解压文件
                    if (isRewrite || !file.exists()) {
                        // Parents are created because a file entry can come before, or without, an
                        // entry for its directory.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                        FileOutputStream fileOutputStream = new FileOutputStream(
                                file);

                        try {
                            // read returns -1 at the end of the current entry, so this copies
                            // exactly one entry.
                            while ((count = zipInputStream.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, count);
                            }
                        } finally {
                            // Closing in finally releases the file even when a write throws; that
                            // exception is then caught below.
                            fileOutputStream.close();
                        }
                    }

                } catch (Exception e) {
                    // A failing file is logged and skipped, and extraction goes on with the next
                    // entry; the first failure is thrown at the end instead of the final 1.0.
                    Log.d("Zipper:", "exception!" + e.toString());
                    if (failure == null)
                        failure = new IOException(e);
                }

                // Skipped entries still count; with a total of 1000 and an entry of compressed
                // size 250, the next report is (0.25, 250, 1000).
                decompressCount += zipEntry.getCompressedSize();
                Log.d("Zipper:", "unzip finish:" + decompressDir + File.separator
                        + zipEntry.getName());
                listener.progress((float)decompressCount / size, decompressCount, size);

            }
            // 定位到下一个文件入口
            zipEntry = zipInputStream.getNextEntry();
        }

        // Closing the zip stream also closes the asset stream under it.
        zipInputStream.close();
        if (failure != null)
            throw failure;

        // The last report is always 1.0 when no file failed, whatever the summed count reached.
        listener.progress(1.0f, size, size);
    }

    /**
     * Called on the extracting thread, synchronously with each step.
     */
    public interface UnZipListener {
		public void progress(float progress, int writeBytes, int totalBytes);
	}
}
