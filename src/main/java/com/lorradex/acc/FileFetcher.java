package com.lorradex.acc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies a URL's content into a file, telling its progress to a TransferCallback that can stop it.
 */
public final class FileFetcher {
    public interface TransferCallback {
        // Bytes to copy between two progress reports.
        int getChunkSize();

        // Returns true to stop the transfer.
        boolean onProgress(long bytesCopied);

        // Called before copying; 0 when the size is unknown.
        void setTotalBytes(long totalBytes);
    }

    /**
     * Fetches url into the file to. The content goes to a temporary file first, so a stopped or
     * failed transfer leaves no file at to.
     * @param acceptHeader Accept header of the request, or null.
     * @param unacceptableMimeTypes content types refused with an IOException, or null.
     */
    public static void fetch(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
            TransferCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(url + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim()))
                throw new IOException(url + ": unacceptable content type " + type);
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File temp = new File(to.getPath() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long copied = 0, reported = 0;
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    copied += count;
                    if (copied - reported >= callback.getChunkSize()) {
                        reported = copied;
                        stopped = callback.onProgress(copied);
                    }
                }
                // The last report also tells whether the transfer was stopped meanwhile.
                complete = !stopped && !callback.onProgress(copied);
            } finally {
                in.close();
                out.close();
                if (!complete)
                    temp.delete();
            }
            if (complete && !temp.renameTo(to))
                throw new IOException("Unable to write " + to);
        } finally {
            connection.disconnect();
        }
    }
}
