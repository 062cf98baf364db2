/*
 * Static helpers delete, copy, rename and move files, and the move can pick a free name by adding
 * a bracketed counter. Instance methods read and write files through an optional StreamFilter set
 * by setFilter. Reads apply decode and writes apply encode, but only when the caller passes
 * useFilter and a filter has been set. Every write goes through writeStream into copyStream, which
 * copies byte by byte and then closes both streams.
 */
package io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    // ===== 静态方法 =====

    /** 删除文件 */
    public static synchronized boolean deleteFile(String filePath) {
        File target = new File(filePath);
        // exists is checked first, so a missing file gives false without calling delete.
        return target.exists() && target.delete();
    }

    /** 流复制，支持自动关闭 */
    public static synchronized void copyStream(InputStream input, OutputStream output) {
        int data;
        try {
            // One byte at a time is copied until read returns -1, so any batching depends on the
            // buffered streams the callers pass in.
            while ((data = input.read()) != -1) {
                output.write(data);
            }
        } catch (Exception e) {
            // Failures are rethrown unchecked, but the finally block still closes both streams, so
            // callers cannot reuse them afterwards.
            throw new RuntimeException(e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 文件重命名 */
    public static synchronized File renameFile(File source, File target) {
        // renameTo signals failure only by returning false, and this turns that into a null
        // result.
        if (!source.renameTo(target)) {
            return null;
        }
        return target;
    }

    /** 移动文件，支持自动生成唯一文件名 */
    public static synchronized File moveToUnique(String src, String dst, boolean unique) {
        File srcFile = new File(src);
        File dstFile = new File(dst);
        // The target is split on "/" only: for "out/a.txt" this gives basePath "out", ext "txt"
        // and nameWithoutExt "a".
        String[] pathParts = dst.split("/");
        String[] nameParts = pathParts[pathParts.length - 1].split("\\.");
        String basePath = dst.replace("/" + pathParts[pathParts.length - 1], "");
        String ext = nameParts[nameParts.length - 1];
        String nameWithoutExt = pathParts[pathParts.length - 1].replace("." + ext, "");
        int seq = 0;
        // With unique set and "out/a.txt" taken, the loop tries "out/a[0].txt", then
        // "out/a[1].txt", until a name is free. Without unique, an existing target is used as
        // given.
        while (unique && dstFile.exists()) {
            dstFile = new File(basePath + "/" + nameWithoutExt + "[" + seq + "]." + ext);
            seq++;
        }
        return renameFile(srcFile, dstFile);
    }

    // ===== 文件读写过滤器 =====
    private StreamFilter filter = null;

    // ===== 打开文件 =====
    public InputStream openFile(File file, boolean useFilter) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
        } catch (IOException e) {
            // ignore
        }
        // The filter wraps the stream only when both conditions hold; otherwise the raw buffered
        // stream, or null if opening failed, is returned.
        return (useFilter && filter != null) ? filter.decode(in) : in;
    }

    // ===== 按路径打开文件 =====
    public InputStream openPath(String path, boolean useFilter) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
        } catch (IOException e) {
            // ignore
        }
        return (useFilter && filter != null) ? filter.decode(in) : in;
    }

    // ===== 读取文件为字符串 =====
    public String readFileAsString(File file, boolean useFilter) {
        // false is passed because openFile has already applied decode, and passing true would
        // decode twice.
        return readStream(openFile(file, useFilter), false);
    }

    // ===== 读取输入流为字符串 =====
    public String readStream(InputStream in, boolean useFilter) {
        InputStream input = (useFilter && filter != null) ? filter.decode(in) : in;
        // 文件打不开或解不出时流为 null，与文件不存在一样返回 null
        if (input == null) {
            return null;
        }
        StringBuffer sb = null;
        try {
            sb = new StringBuffer();
            // 缓冲区至少 1 字节，否则空流时 read 一直返回 0
            byte[] buffer = new byte[Math.max(input.available(), 1)];
            int len;
            while ((len = input.read(buffer)) != -1) {
                // Each chunk is turned into text with the platform default charset, the same
                // charset writeString uses.
                sb.append(new String(buffer, 0, len));
            }
        } catch (IOException e) {
            // ignore
        }
        return sb.toString();
    }

    // ===== 设置过滤器 =====
    public void setFilter(StreamFilter filter) {
        // One filter is shared by every instance read and write, so set it before any call that
        // passes useFilter.
        this.filter = filter;
    }

    // ===== 写入输入流到文件 =====
    public synchronized void writeStream(InputStream in, String path, boolean useFilter) {
        // encode runs before copying, so the file holds the filtered bytes.
        InputStream input = (useFilter && filter != null) ? filter.encode(in) : in;
        try {
            copyStream(input, new BufferedOutputStream(new FileOutputStream(path)));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    // ===== 写入字节流到文件 =====
    public synchronized void writeBuffer(OutputStream out, String path, boolean useFilter) {
        // out must be a ByteArrayOutputStream, because the cast fails for any other type; its
        // bytes are copied into a fresh input stream.
        InputStream in = new ByteArrayInputStream(((ByteArrayOutputStream)out).toByteArray());
        writeStream(in, path, useFilter);
    }

    // ===== 写入字符串到文件 =====
    public synchronized void writeString(String str, String path, boolean useFilter) {
        InputStream in = new ByteArrayInputStream(str.getBytes());
        writeStream(in, path, useFilter);
    }

    // ===== 输入流转过滤流接口 =====
    public  interface StreamFilter {
        /** 写入文件前处理流 */
        InputStream encode(InputStream in);
        /** 读取文件后处理流 */
        InputStream decode(InputStream in);
    }

}
