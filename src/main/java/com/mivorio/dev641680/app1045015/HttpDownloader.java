package com.mivorio.dev641680.app1045015;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP part of FileDownloader: opens the connection, checks the answer's content type and copies
 * the body into a file, reporting progress and stopping when the listener asks to.
 */
public final class HttpDownloader {

    public interface DownloadProgressListener {
        int getBufferSize();

        // Called with the bytes read so far; returns true to stop the download.
        boolean onProgress(long bytesRead);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    public static HttpURLConnection openConnection(String url, String acceptHeader,
            Map<String, String> requestProperties, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP URL: " + url);
        HttpURLConnection urlConnection = (HttpURLConnection) connection;
        urlConnection.setConnectTimeout(connectTimeoutMs);
        urlConnection.setReadTimeout(readTimeoutMs);
        urlConnection.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
            urlConnection.setRequestProperty("Accept", acceptHeader);
        if (requestProperties != null)
            for (Map.Entry<String, String> property : requestProperties.entrySet())
                urlConnection.setRequestProperty(property.getKey(), property.getValue());
        return urlConnection;
    }

    // Compares the media type of the answer, without parameters such as charset.
    public static boolean isUnacceptableContentType(HttpURLConnection urlConnection, Collection<String> mimeTypes) {
        String contentType = urlConnection.getContentType();
        if (contentType == null)
            return false;
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim();
        for (String mimeType : mimeTypes)
            if (contentType.equalsIgnoreCase(mimeType))
                return true;
        return false;
    }

    /**
     * Copies the answer into destFile and returns the number of bytes written. A download that
     * fails or is stopped by the listener leaves no file behind.
     */
    public static long download(HttpURLConnection urlConnection, File destFile,
            DownloadProgressListener listener) throws IOException {
        try {
            int code = urlConnection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + urlConnection.getResponseMessage());
            listener.setTotalBytes(urlConnection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            long bytesRead = 0;
            boolean complete = false;
            InputStream in = urlConnection.getInputStream();
            OutputStream out = new FileOutputStream(destFile);
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    if (listener.onProgress(bytesRead))
                        return bytesRead;
                }
                complete = true;
                return bytesRead;
            } finally {
                out.close();
                in.close();
                if (!complete)
                    destFile.delete();
            }
        } finally {
            urlConnection.disconnect();
        }
    }
}
