/*
 * Downloads OpenStreetMap XML for a bounding rectangle from an Overpass API endpoint, and returns
 * it as one string. getXML(GeoRectangle) builds a query URL with the box in latitude-first order,
 * and getXML(String) sends a GET asking for gzip, then decodes the body and reads it line by line.
 * While reading, an optional Cancellable is polled and an optional DownloadProgressListener gets
 * estimated percentages from ProgressTracker, so both must be set before the download starts.
 * Cancellation and a missing body both give null instead of XML.
 */
package talveno.osm.mapfetch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.GZIPInputStream;

import talveno.osm.GeoRectangle;

public class OSMOverpassMapDownloader {

    /**
     * Used as both the connect timeout and the whole-request timeout. The constructor takes
     * milliseconds.
     */
    private Duration timeoutDuration;
    private Cancellable cancellable;
    private DownloadProgressListener progressListener;

    public OSMOverpassMapDownloader(int timeout) {
        this.timeoutDuration = Duration.ofMillis(timeout);
    }

    public String getXML(GeoRectangle rectangle) throws IOException {
        return getXML(
                getMapfetchURLString(
                        rectangle.getLongitude(),
                        rectangle.getLatitude(),
                        rectangle.getMaxX(),
                        rectangle.getMaxY()));
    }

    private static String getMapfetchURLString(double longitude, double latitude, double maxX, double maxY) {
        // Overpass expects south,west,north,east. For example, longitude -1.5, latitude 52.0, maxX
        // -1.4, maxY 52.1 give "52.0,-1.5,52.1,-1.4".
        String bbox = latitude + "," + longitude + "," + maxY + "," + maxX;
        // The TALVENO_OVERPASS_URL environment variable overrides the endpoint. The query asks for
        // nodes and ways in the box, plus every node those ways use, so ways are not cut off at
        // the edge.
        return System.getenv().getOrDefault("TALVENO_OVERPASS_URL", "http://overpass-api.de/api/interpreter") + "?data="
                + URLEncoder.encode("(node(" + bbox + ");way("
                + bbox + ");node(w)->.x;);out;", StandardCharsets.UTF_8);
    }

    /**
     * Retrieve the a block of map data from the openstreet map server.
     *
     * @throws IOException
     */
    public String getXML(String url) throws IOException {
        long start = System.currentTimeMillis();

        // A new client is built per call, so there is no shared connection state between
        // downloads.
        final var client = HttpClient.newBuilder()
                .connectTimeout(timeoutDuration)
                .version(HttpClient.Version.HTTP_2)
                .build();

        var request = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeoutDuration)
                .header("Accept-Encoding", "gzip")
                .GET()
                .build();

        try {
            var response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            var streamBody = response.body(); // may be null if no body is determined (e.g. exception)
            if (streamBody != null) {
                // the response body's InputStream won't be null for certain expected responses,
                // even if the response body is empty. E.g. 401, 404, etc.
                var bodyStream = getDecodedInputStream(response);

                BufferedReader br = new BufferedReader(new InputStreamReader(bodyStream, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String lineInput;
                ProgressTracker progress = new ProgressTracker(this.progressListener);
                // readLine drops line separators, so the returned XML has no newlines.
                while ((lineInput = br.readLine()) != null) {
                    // Cancellation is checked once per line and returns null, never a partial
                    // document.
                    if (cancellable != null && cancellable.isCancelled()) {
                        br.close();
                        return null;
                    }
                    sb.append(lineInput);
                    progress.reportProgress(lineInput);
                }
                br.close();

                return sb.toString();
            } else {
                return null;
            }
        }
        catch (InterruptedException e) {
            // Interruption is reported as an IOException, so callers handle a single checked
            // exception.
            throw new IOException(e);
        }
    }

    public void setCancelChecker(Cancellable cancellable) {
        this.cancellable = cancellable;
    }

    public void setProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = progressListener;
    }


    public interface Cancellable {
        boolean isCancelled();
    }


    public interface DownloadProgressListener {
        public void progress(double progressPercentage);
    }


    /**
     * Estimates progress without knowing the total size. Before the first line starting with "
     * <way", nodes fill 0 to 50% against an assumed 64000-line file. After it, the way section is
     * assumed to be about as long as the node section and fills 50 to 100%.
     */
    private static class ProgressTracker {
        private static final int AVERAGE_LINES_IN_FILE = 64000;
        private static final double PROGRESS_HALF = 50.0;
        private static final double PROGRESS_FULL = 100.0;

        private long linesDownloaded;
        private long nodeLines;
        private boolean waySectionFound;
        private DownloadProgressListener listener;

        private ProgressTracker(DownloadProgressListener listener) {
            this.listener = listener;
        }

        void reportProgress(String nextLine) {
            linesDownloaded ++;
            if (!waySectionFound && nextLine.startsWith("  <way")) {
                waySectionFound = true;
                // Remembers how many lines the node section took, which is the divisor for the
                // second half.
                nodeLines = linesDownloaded;
            }
            // The listener is only called on every hundredth line.
            if (linesDownloaded % 100 != 0) {
                return;
            }
            double progressPercentage;
            if (!waySectionFound) {
                progressPercentage = Math.min(PROGRESS_FULL * linesDownloaded / AVERAGE_LINES_IN_FILE, PROGRESS_HALF);
            } else {
                progressPercentage = Math.min(PROGRESS_HALF + PROGRESS_HALF * (linesDownloaded-nodeLines) / nodeLines, PROGRESS_FULL);
            }

            if (listener != null) {
                listener.progress(progressPercentage);
            }
        }
    }

    private static InputStream getDecodedInputStream(HttpResponse<InputStream> httpResponse) {
        String contentEncoding = determineContentEncoding(httpResponse);

        try {
            return switch (contentEncoding) {
                // An empty value means the server sent no Content-Encoding header, so the body is
                // used as-is. Any encoding other than gzip is rejected.
                case ""     -> httpResponse.body();
                case "gzip" -> new GZIPInputStream(httpResponse.body());
                default     -> throw new UnsupportedOperationException("Unexpected Content-Encoding: " + contentEncoding);
            };
        }
        catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    private static String determineContentEncoding(HttpResponse<?> httpResponse) {
        // Only the first Content-Encoding value is used, and a missing header becomes "".
        return httpResponse.headers()
                .firstValue("Content-Encoding")
                .orElse("");
    }
}
