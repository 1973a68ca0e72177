/*
 * Downloads one SRTM tile's zipped file over HTTP: a pluggable URLStringGenerator turns a tile
 * position into a URL, and the whole response body is read into a byte array. getCoordinateString
 * builds a tile name such as S33E150 that generators can use in URLs.
 */
package talveno.osm.elevationsrtm;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Downloads zipped SRTM tiles.
 * To download, call getZippedElevationFile
 */
class ElevationZipFetcher {
    private final URLStringGenerator urlStringGenerator;

    public ElevationZipFetcher(URLStringGenerator urlStringGenerator) {
        this.urlStringGenerator = urlStringGenerator;
    }

    private static DecimalFormat TWO_DIGITS = new DecimalFormat("00");
    private static DecimalFormat THREE_DIGITS = new DecimalFormat("000");

    public byte[] getZippedElevationFile(TilePoint tilePoint) throws IOException {
        String urlString = urlStringGenerator.getUrlString(tilePoint);
        // A null URL skips the request and null goes back to the caller.
        if (urlString == null) {
            return null;
        }
        return getZippedBlockData(urlString);
    }

    public static String getCoordinateString(TilePoint tilePoint) {
        // Zero counts as N and E. A tile at latitude 0 gives "N00", and one at longitude 0 gives
        // "E000".
        char latChar = tilePoint.getLatitude() >= 0 ? 'N' : 'S';
        char lngChar = tilePoint.getLongitude() >= 0 ? 'E' : 'W';
        // Degrees are zero-padded to two and three digits, so tile (-33, 150) gives S33E150 and
        // (5, -7) gives N05W007.
        return latChar + TWO_DIGITS.format(Math.abs(tilePoint.getLatitude())) + lngChar + THREE_DIGITS.format(Math.abs(tilePoint.getLongitude()));
    }

    private byte[] getZippedBlockData(String urlString) throws IOException {
        System.out.println("Downloading SRTM " + urlString);
        // A new client per call; the response is closed in finally even if reading the body
        // throws.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(urlString);
        CloseableHttpResponse response = httpclient.execute(httpGet);
        byte[] result;
        try {
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            BufferedInputStream bufferedStream = new BufferedInputStream(is);
            result = ByteStreams.toByteArray(bufferedStream);
            // Consumes any rest of the entity after the body has been read.
            EntityUtils.consume(entity);
            System.out.println("Finished downloading " + urlString);

        } finally {
            response.close();
        }
        return result;
    }

    /**
     * Maps a tile to its download URL; null skips the download.
     */
    public static interface URLStringGenerator {
        String getUrlString(TilePoint tilePoint);
    }
}
