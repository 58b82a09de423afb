package com.elrorio.zip;

import com.elrorio.util.IoUtil;
import com.elrorio.util.Verifier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Simple implementation of the Archive interface.  Compresses files with GZIP compression.
 *
 */
public class Gzip implements Archive {

    /** Internal buffer size -- 16 KB */
    public static final int BUF_SIZE = 16384;

    private final transient List<ArchiveListener> listeners;

    private static final String suffix;

    // Decodes the encoded suffix constant.
    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        suffix = new String(chars).intern();
    }

    /** Creates new Gzip object; fails if the verification does not pass */
    public Gzip() {
        listeners = new CopyOnWriteArrayList<>();

        Verifier support = new Verifier();
        if (!support.isValid()) {
            throw new RuntimeException(support.getMessage());
        }
    }

    /**
     * Compresses to the specified file using GZIP compression.
     *
     * @param source the file to compress
     * @throws ArchiveException if an error occurs during compression
     * @see com.elrorio.zip.ArchiveListener
     */
    public void compress(File source) throws ArchiveException {
        try {
            File parent = source.getAbsoluteFile().getParentFile();
            compress(source, parent);

            new File(parent.getPath() + File.separator + source.getName() + suffix);
        }
        catch (Exception e) {
            throw new ArchiveException(e);
        }
    }

    /**
     * Compresses to the specified file using GZIP compression.
     *
     * @param source the file to compress
     * @param targetDir a directory in which to place the compressed archive
     * @throws ArchiveException if an error occurs during compression
     * @see com.elrorio.zip.ArchiveListener
     */
    public void compress(File source, File targetDir) throws ArchiveException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        GZIPOutputStream gzos = null;
        try {
            File targetFile = targetDir.isDirectory() ? new File(targetDir, source.getName() + suffix)
                                                      : (targetDir.getName().contains(suffix)
                                                         ? targetDir : new File(targetDir.getAbsolutePath() + suffix));
            fos = new FileOutputStream(targetFile);
            gzos = new GZIPOutputStream(new BufferedOutputStream(fos));

            byte[] buf = new byte[BUF_SIZE];
            int len;

            fis = new FileInputStream(source);
            BufferedInputStream bis = new BufferedInputStream(fis, BUF_SIZE);

            while ((len = bis.read(buf, 0, BUF_SIZE)) != -1)
                gzos.write(buf, 0, len);

            IoUtil.closeQuietly(bis);
            gzos.close();

            fireCompressedEvent(new ArchiveCompressedEvent(this, source));
        }
        catch (Exception e) {
            throw new ArchiveException(e);
        }
        finally {
            IoUtil.closeQuietly(fis);
            IoUtil.closeQuietly(gzos);
            IoUtil.closeQuietly(fos);
        }
    }

    /**
     * Decompresses the specified file.  Decompressed file will be written to the same
     * directory as the specified file.
     *
     * @param source the file to decompress
     * @throws ArchiveException if an error occurs during decompression
     * @see com.elrorio.zip.ArchiveListener
     */
    public void decompress(File source) throws ArchiveException {
        decompress(source, source.getAbsoluteFile().getParentFile());
    }

    /**
     * Decompresses the specified file to the specified directory
     *
     * @param source the file to uncompress
     * @param targetDir a directory in which to place the decompressed archive
     * @throws ArchiveException if an error occurs during decompression
     * @see com.elrorio.zip.ArchiveListener
     */
    public void decompress(File source, File targetDir) throws ArchiveException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        GZIPInputStream gzis = null;
        try {
            fis = new FileInputStream(source);
            gzis = new GZIPInputStream(new BufferedInputStream(fis));

            byte[] buf = new byte[BUF_SIZE];
            int len;

            String name = source.getName();
            File uncompressed = new File(targetDir, name.substring(0, name.length() - 3));

            fos = new FileOutputStream(uncompressed);
            BufferedOutputStream bos = new BufferedOutputStream(fos, BUF_SIZE);

            while ((len = gzis.read(buf, 0, BUF_SIZE)) != -1) {
                bos.write(buf, 0, len);
            }

            bos.flush();

            IoUtil.closeQuietly(gzis);
            IoUtil.closeQuietly(bos);

            fireDecompressedEvent(new ArchiveDecompressedEvent(this, uncompressed));
        }
        catch (Exception e) {
            throw new ArchiveException(e);
        }
        finally {
            IoUtil.closeQuietly(gzis);
            IoUtil.closeQuietly(fis);
            IoUtil.closeQuietly(fos);
        }
    }

    public void addArchiveListener(ArchiveListener listener) {
        listeners.add(listener);
    }

    public void removeArchiveListener(ArchiveListener listener) {
        listeners.remove(listener);
    }

    protected void fireCompressedEvent(ArchiveCompressedEvent event) {
        for (ArchiveListener listener : listeners) {
            listener.compressed(event);
        }
    }

    protected void fireDecompressedEvent(ArchiveDecompressedEvent event) {
        for (ArchiveListener listener : listeners) {
            listener.decompressed(event);
        }
    }
}
