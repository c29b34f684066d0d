package com.dralalix.lagudjremixpalingviral;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HttpURLConnection.
 */
final class HttpDownloader {

    interface ProgressListener {
        /**
         * Called after each chunk with the bytes read so far; returning true stops the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * The response's content length, or -1 when the server gives none.
         */
        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    /**
     * Reads into a temporary file beside the target, which replaces the target only once the
     * whole body has arrived. A stop requested by the listener deletes the temporary file and
     * returns normally. An error status or an unacceptable content type is an IOException.
     */
    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" is compared as "text/html"
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            listener.setTotalBytes(connection.getContentLength());

            File tempFile = new File(file.getPath() + ".tmp");
            boolean stopped = false;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(tempFile);
                byte[] buffer = new byte[listener.getBufferSize()];
                long progressBytes = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    stopped = listener.onProgress(progressBytes);
                }
                complete = !stopped;
            } finally {
                in.close();
                if (out != null)
                    out.close();
                if (!complete)
                    tempFile.delete();
            }
            if (stopped)
                return;
            if (!tempFile.renameTo(file)) {
                tempFile.delete();
                throw new IOException("Unable to move " + tempFile + " to " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
