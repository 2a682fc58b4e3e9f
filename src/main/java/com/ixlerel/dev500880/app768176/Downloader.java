/*
 * Fetches a URL into a local file in one blocking call. It sets timeouts, rejects non-2xx HTTP
 * statuses and refused content types, and reports the announced length and then chunked progress
 * to an optional callback. The body streams into a sibling ".part" file, which is renamed over the
 * target only when the whole body has arrived. The finally block removes the part file on any
 * failure or stop and disconnects HTTP connections.
 */
package com.ixlerel.dev500880.app768176;

import java.io.BufferedInputStream;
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
 * HTTP downloads to a file.
 */
final class Downloader {

    /** Told how a file download goes. */
    interface ProgressCallback {
        /** How many bytes to read between two onProgress calls. */
        int getChunkSize();

        /** Bytes read so far; returning true stops the download. */
        boolean onProgress(long numBytes);

        /** The size the server announced, or 0 when it gave none; called before the first chunk. */
        void setTotalBytes(long totalBytes);
    }

    /** Told the outcome of a lookup download: the parsed result, or the status of a failure. */
    interface DownloadCallback {
        void onDownloadComplete(DownloadResult result);

        void onDownloadStatus(String streamUri, int statusCode);
    }

    private Downloader() {
    }

    /**
     * Downloads fromUri into toFile. accept, when given, goes out as the Accept header. A response
     * whose MIME type is in unacceptableMimeTypes (e.g. "text/html" for an error page) throws
     * IOException, and so does an HTTP error status. Progress goes to callback after every chunk
     * and at the end; when it asks to stop, the download ends without a file. Bytes go to a
     * ".part" file that becomes toFile only when complete, so no half file is ever left at toFile.
     */
    static void download(String fromUri, File toFile, String accept, Collection<String> unacceptableMimeTypes,
            ProgressCallback callback) throws IOException {
        final URLConnection connection = new URL(fromUri).openConnection();
        // 15 s to connect and 30 s between reads; a stalled server raises SocketTimeoutException,
        // an IOException, instead of blocking indefinitely.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if ((accept != null) && (accept.length() > 0)) {
            connection.setRequestProperty("Accept", accept);
        }

        final File partFile = new File(toFile.getPath() + ".part");
        // Set only after the rename succeeds, so any return or exception before that leaves it
        // false and the finally block deletes the part file.
        boolean complete = false;
        try {
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request; a 404, for example, throws here before any
                // bytes are written.
                final int code = http.getResponseCode();
                if ((code < 200) || (code >= 300)) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }

            final String mimeType = mimeTypeOf(connection.getContentType());
            // Matching ignores case and spaces: a refused " Text/HTML " matches a header of
            // "text/html; charset=utf-8". A response with no Content-Type is never refused.
            if ((unacceptableMimeTypes != null) && (mimeType != null)) {
                for (String refused : unacceptableMimeTypes) {
                    if ((refused != null) && refused.trim().toLowerCase(Locale.US).equals(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }

            if (callback != null) {
                // getContentLength gives -1 when the length is unknown, which Math.max turns into
                // the documented 0.
                callback.setTotalBytes(Math.max(0, connection.getContentLength()));
            }

            final File directory = toFile.getParentFile();
            if (directory != null) {
                // If the directory cannot be made, opening the part file below throws
                // FileNotFoundException.
                directory.mkdirs();
            }

            final InputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                final OutputStream out = new FileOutputStream(partFile);
                try {
                    final byte[] buffer = new byte[16 * 1024];
                    long numBytes = 0;
                    long reportedBytes = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        numBytes += read;
                        // Reports once at least getChunkSize bytes have arrived since the last
                        // report. With a chunk size of 65536 and full 16 KiB reads, it fires after
                        // every fourth read; a chunk size of 0 or less reports after every read.
                        if ((callback != null) && (numBytes - reportedBytes >= callback.getChunkSize())) {
                            reportedBytes = numBytes;
                            // Returning here skips the rename; the finally blocks close both
                            // streams and delete the part file, leaving toFile as it was.
                            if (callback.onProgress(numBytes)) return;
                        }
                    }
                    // One final report with the total gives the callback a last chance to discard
                    // the file, even if that count was just reported.
                    if ((callback != null) && callback.onProgress(numBytes)) return;
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // An existing target is removed first so the rename does not depend on overwriting.
            // Between the two steps, no file exists at toFile.
            if (toFile.exists() && !toFile.delete()) {
                throw new IOException("Unable to replace " + toFile.getPath());
            }
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile.getPath());
            }
            complete = true;
        } finally {
            if (!complete) {
                partFile.delete();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** "Audio/MPEG; charset=x" gives "audio/mpeg"; null stays null. */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) return null;
        final int semicolon = contentType.indexOf(';');
        final String type = (semicolon >= 0) ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.US);
    }
}
