/*
 * download sends the request, rejects a bad status or type before creating the file, and then
 * streams the body through a buffer whose size the callback sets. Full buffers are written as they
 * fill, and the remainder is written at the end. The file stream, the input and the connection are
 * closed on every exit, including a stop or an exception.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file with an HTTP GET. An error status or an unacceptable content type is
 * an IOException. The callback hears of progress each time the buffer has been filled and written,
 * and once more at the end.
 */
public final class FileDownloadHelper {

    public interface Callback {
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long bytes);
    }

    private FileDownloadHelper() {
    }

    public static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped before the case-insensitive compare:
                // "text/html; charset=utf-8" is compared as "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + contentType + ": " + url);
                    }
                }
            }
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // The callback's size sets both how often progress is reported and how much is written
            // per write.
            byte[] buffer = new byte[callback.getBufferSize()];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            try {
                long total = 0;
                int filled = 0;
                int count;
                // Each read asks only for the rest of the buffer. With 4096 bytes and reads of
                // 1000, the fill reaches 4000, then the next read asks for 96 and completes the
                // buffer.
                while ((count = in.read(buffer, filled, buffer.length - filled)) != -1) {
                    filled += count;
                    if (filled == buffer.length) {
                        out.write(buffer, 0, filled);
                        total += filled;
                        filled = 0;
                        // Returning true ends the download early: the bytes written so far stay in
                        // dest, the tail still in the buffer is dropped, and the finally blocks
                        // close everything.
                        if (callback.onProgress(total)) {
                            return;
                        }
                    }
                }
                // The tail is written even when empty, and the final total is reported; the return
                // value of this last onProgress call is ignored.
                out.write(buffer, 0, filled);
                callback.onProgress(total + filled);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
