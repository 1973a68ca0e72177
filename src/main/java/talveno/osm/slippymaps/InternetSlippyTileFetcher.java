package talveno.osm.slippymaps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Fetches a slippy tile from the Internet.
 */
public class InternetSlippyTileFetcher {
    private String urlPrefix;

    private String urlSuffix;

    public InternetSlippyTileFetcher(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public InternetSlippyTileFetcher(String urlPrefix, String urlSuffix) {
        this.urlPrefix = urlPrefix;
        this.urlSuffix = urlSuffix;
    }

    /**
     * Each call builds a new client with 10 s connect and socket timeouts, and closes it with the
     * response once the body is read into memory. It returns the body as a stream, or null when
     * the response has no body.
     */
    InputStream getTile(String url) throws ClientProtocolException, UnknownHostException, IOException {

        int timeoutSeconds = 10;

        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeoutSeconds * 1000)
                .setSocketTimeout(timeoutSeconds * 1000).build();

        HttpGet httpget = new HttpGet(url);
        // identify the application to the tile server
        httpget.setHeader("User-Agent", "AdventurePlan");

        CloseableHttpClient httpclient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();

        try (CloseableHttpResponse response = httpclient.execute(httpget)) {
            int statusCode = response.getStatusLine().getStatusCode();

            // a refused request can come with a status line ending in "Forbidden" but an unusual status code
            if (response.getStatusLine().toString().endsWith("Forbidden") || statusCode >= 300) {
                throw new IOException(response.getStatusLine().toString());
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    return new ByteArrayInputStream(EntityUtils.toByteArray(entity));
                } catch (RuntimeException ex) {
                    // In case of an unexpected exception you may want to abort
                    // the HTTP request in order to shut down the underlying
                    // connection immediately.
                    httpget.abort();
                    throw ex;
                }
            }
            return null;
        } finally {
            httpclient.close();
        }
    }

    public InputStream getTile(SlippyTileNumber tile) throws ClientProtocolException, IOException {
        // For example, prefix P with zoom 4, x 3 and y 5 gives P/4/3/5.png. Any suffix is appended
        // verbatim after ".png".
        String url = urlPrefix + "/" + tile.getZoom() + "/" + tile.getX() + "/" + tile.getY() + ".png";

        if (urlSuffix != null) {
            url += urlSuffix;
        }

        return getTile(url);
    }

    /**
     * Accepts every tile, so BackgroundSlippyFetcher.queueTileToFetch never filters anything out.
     */
    boolean isLegalTileCoordinate(SlippyTileNumber tile) {
        return true;

    }

}
