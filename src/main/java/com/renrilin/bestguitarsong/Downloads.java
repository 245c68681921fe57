package com.renrilin.bestguitarsong;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a file over HTTP(S) into a local file.
 */
public final class Downloads {

    private static final int TIMEOUT_MILLIS = 30 * 1000;

    /**
     * Told of the size and progress of a download.
     */
    public interface ProgressListener {

        /**
         * Bytes read between two progress reports.
         */
        int getBufferSize();

        /**
         * The size the server gives for the body, or 0 when it gives none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytesSoFar);
    }

    private Downloads() {
    }

    /**
     * GETs fromUri with the given Accept header and writes the body to the file. A response other
     * than 2xx, or a content type in unacceptableMimeTypes, is an IOException. A download the
     * listener stops, or one that fails, leaves no file behind.
     */
    public static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection urlConnection = new URL(fromUri).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URI: " + fromUri);
        }

        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }

            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean stopped = false;
            boolean complete = false;

            try {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                    long bytesSoFar = 0;
                    int count;
                    while (!stopped && (count = fill(in, buffer)) > 0) {
                        out.write(buffer, 0, count);
                        bytesSoFar += count;
                        stopped = listener.onProgress(bytesSoFar);
                    }
                }
                complete = !stopped;
            } finally {
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends, and returns the bytes read.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int count;
        while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) >= 0) {
            total += count;
        }
        return total;
    }
}
