/*
 * Fetches the status page of a live stream's server in the background, parses it into
 * ShoutcastMetadata and reports to the listener on the UI thread. doInBackground leaves the stream
 * URL and a result code in fields that onPostExecute reads, so each task serves one fetch. A code
 * of 0 means success. Any other code is first passed to onFetchStatus, and onMetadata is then
 * always called, with empty metadata on failure.
 */
package com.mivorio.dev711926.app765024;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast v1 status page (7.html) of a live stream's server.
 */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastMetadata> {
    interface TrackLookupListener {
        void onMetadata(ShoutcastMetadata metadata);

        void onFetchStatus(String url, int code);
    }

    /**
     * The error codes are negative, so they can't clash with the HTTP status codes that code also
     * holds (for example 404).
     */
    static final int ERROR_BAD_HTML = -1;
    static final int ERROR_NETWORK = -3;

    private final TrackLookupListener listener;
    private String url;
    private int code;

    MetadataFetchTask(TrackLookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // A Shoutcast v1 server answers 7.html only to a browser; otherwise it sends the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // On cancel the loop stops early and the text read so far is still parsed.
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                out.write(buffer, 0, count);
            }
            in.close();
            ShoutcastMetadata metadata = ShoutcastMetadata.parse(out.toString("UTF-8"));
            // A 200 answer that doesn't parse is reported as ERROR_BAD_HTML rather than 0.
            code = metadata != null ? 0 : ERROR_BAD_HTML;
            return metadata;
        } catch (IOException e) {
            code = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (code != 0) {
            // The screens remember the stream URL whose status page was bad, so it is not asked again.
            listener.onFetchStatus(url, code);
        }
        listener.onMetadata(metadata != null ? metadata : ShoutcastMetadata.empty());
    }
}
