/*
 * Reads a GPX 1.1 file into lists of Location values: first one list per track, then one per
 * route. getRootElement reads the file as UTF-8, drops stray characters before the first tag and
 * parses it with XOM over a SAX reader with external entities and external DTD loading turned off.
 * Track points take latitude, longitude, an index ID and, when a time child exists, the raw time
 * plus the time elapsed since the first timed point. Route points take only latitude, longitude
 * and ID.
 */
package talveno.minecraft.terrain3d;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import talveno.minecraft.core.Location;

public class GPXReader {
    private final static String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";
    public static List<List<Location>> getCoordinatesFromGPX(File file) throws IOException, ParsingException {
        List<List<Location>> result = new ArrayList<>();
        Element rootElement = getRootElement(file);
        // Only direct children in the GPX 1.1 namespace match, so elements without that namespace
        // give no lists.
        Elements trackElements = rootElement.getChildElements("trk", GPX_NAMESPACE);
        for (int i = 0; i < trackElements.size(); i++) {
            result.add(getCoordinatesFromGPXTrack(trackElements.get(i)));
        }
        Elements routeElements = rootElement.getChildElements("rte", GPX_NAMESPACE);
        for (int i = 0; i < routeElements.size(); i++) {
            result.add(getCoordinatesFromGPXRoute(routeElements.get(i)));
        }
        return result;
    }

    private static Element getRootElement(File gpxFile) throws IOException, ParsingException {
        String content = Files.asCharSource(gpxFile, StandardCharsets.UTF_8).read();
        // Strip leading non-word characters before the first tag
        content = content.trim().replaceFirst("^([\\W]+)<","<");
        Builder builder = new Builder(createSafeReader());
        // The base URI is null because the document comes from a string rather than a location.
        Document document = builder.build(content, null);
        return document.getRootElement();
    }

    // Parser that does not resolve external entities or DTDs
    public static XMLReader createSafeReader() throws ParsingException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return reader;
        } catch (ParserConfigurationException | SAXException e) {
            throw new ParsingException(e.getMessage(), e);
        }
    }

    private static List<Location> getCoordinatesFromGPXRoute(Element routeElement) {
        List<Location> result = new ArrayList<>();
        Elements coordinateElements = routeElement.getChildElements("rtept", GPX_NAMESPACE);
        for (int i = 0; i < coordinateElements.size(); i++) {
            Element element = coordinateElements.get(i);
            // Double.parseDouble throws NullPointerException when the attribute is missing and
            // NumberFormatException when its text is not a number.
            double lat = Double.parseDouble(element.getAttributeValue("lat"));
            double lng = Double.parseDouble(element.getAttributeValue("lon"));
            Location location = new Location(lat, lng);
            // The ID is the point's position inside this route, starting at "0", so IDs repeat
            // across routes.
            location.setID(Integer.toString(i));
            result.add(location);
        }
        return result;
    }

    private static List<Location> getCoordinatesFromGPXTrack(Element trackElement) {
        List<Location> result = new ArrayList<>();
        // Only the first trkseg of a track is read, and points in later segments are ignored.
        Element trkseg = trackElement.getFirstChildElement("trkseg", GPX_NAMESPACE);
        Elements coordinateElements = trkseg.getChildElements("trkpt", GPX_NAMESPACE);
        OffsetDateTime startTime = null;
        for (int i = 0; i < coordinateElements.size(); i++) {
            Element element = coordinateElements.get(i);
            double lat = Double.parseDouble(element.getAttributeValue("lat"));
            double lng = Double.parseDouble(element.getAttributeValue("lon"));
            Location location = new Location(lat, lng);
            Element timeElement = element.getFirstChildElement("time", GPX_NAMESPACE);
            if (timeElement != null) {
                String timeValue = timeElement.getValue();
                location.addTag("time", timeValue);
                // The start is the first point that has a time, not necessarily the first point,
                // and that point gets "0:0 mins".
                if (startTime == null) {
                    startTime = parseDateTime(timeValue);
                }
                location.addTag("elapsedTime", calculateElapsedTime(startTime, timeValue));
            }
            location.setID(Integer.toString(i));
            result.add(location);
        }
        return result;
    }

    private static String calculateElapsedTime(OffsetDateTime startTime, String timeValue) {
        OffsetDateTime endTime = parseDateTime(timeValue);
        // Counts whole seconds only, so any fraction of a second is dropped.
        long differenceInSeconds = ChronoUnit.SECONDS.between(startTime, endTime);
        int differenceInMinutes = (int) (differenceInSeconds / 60);
        int seconds = (int) (differenceInSeconds % 60);
        // Seconds are not zero-padded, so 125 seconds gives "2:5 mins".
        return differenceInMinutes + ":" + seconds + " mins";
    }

    private static OffsetDateTime parseDateTime(String timeValue) {
        // Needs an ISO offset date-time, and a value without an offset throws
        // DateTimeParseException.
        return OffsetDateTime.parse(timeValue);
    }
}
