/*
 * Streams one HTTP GET response into a file. The status and content type are checked first, then
 * the body is copied in buffer-sized reads while the callback sees the running byte count and can
 * stop the copy.
 */
package com.mivorio.dev603083.app924877;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP download of one URL into a file.
 */
public final class DownloadUtils {

    /** Told the size, then the bytes so far; onProgress returning true stops the download. */
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);

        int getBufferSize();
    }

    private DownloadUtils() {
    }

    /**
     * Writes the body into a ".part" file beside the target and renames it once whole, so a
     * stopped or failed download leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String accept, Collection<String> unacceptableMimeTypes,
            ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails before a file is opened, so error pages are
            // never saved.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable MIME type " + type + " for " + fromUri);
            }
            // getContentLength gives -1 when the server sends no length, and the callback receives
            // that value as is.
            callback.setTotalBytes(connection.getContentLength());
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long total = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // With a 4096-byte buffer and a 10000-byte body read in full chunks, the
                    // callback sees 4096, 8192, then 10000.
                    stopped = callback.onProgress(total);
                }
            } finally {
                out.close();
                in.close();
            }
            // A stopped download returns without an exception and without a target file.
            if (!stopped && !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            // After a successful rename the part file no longer exists, so this delete only
            // removes a stopped or failed copy.
            partFile.delete();
            connection.disconnect();
        }
    }
}
