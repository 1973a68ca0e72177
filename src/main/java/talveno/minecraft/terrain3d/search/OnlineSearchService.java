/*
 * Runs one blocking HTTP GET per search and turns each place element of the reply into a
 * SearchResult made of its display name and bounding rectangle. Network and parse failures are
 * thrown to the caller, and no results are returned for them.
 */
package talveno.minecraft.terrain3d.search;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import talveno.minecraft.terrain3d.GPXReader;
import talveno.osm.GeoRectangle;

/**
 * Finds places by name with an OpenStreetMap geocoder's XML search (Nominatim's form). The
 * address is the setting TALVENO_SEARCH_URL.
 */
public class OnlineSearchService {
	/**
	 * Read once, when the class loads; a change to the environment afterwards has no effect.
	 */
	private static final String SEARCH_URL = System.getenv().getOrDefault("TALVENO_SEARCH_URL", "https://nominatim.openstreetmap.org/search");
	private static final int TIMEOUT_MILLIS = 20_000;

	public List<SearchResult> search(String query) throws IOException, ParsingException {
		// The query is URL-encoded as UTF-8, so spaces, '&' and non-ASCII names cannot break the
		// query string.
		URLConnection connection = URI.create(SEARCH_URL + "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&format=xml").toURL().openConnection();
		connection.setRequestProperty("User-Agent", "AdventurePlan");
		// A server that does not connect or reply within 20 s causes a SocketTimeoutException,
		// which is an IOException.
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		List<SearchResult> result = new ArrayList<>();
		try (InputStream input = connection.getInputStream()) {
			Elements places = new Builder(GPXReader.createSafeReader()).build(input).getRootElement().getChildElements("place");
			for (Element place : places) {
				// boundingbox is "minLat,maxLat,minLon,maxLon".
				String[] box = place.getAttributeValue("boundingbox").split(",");
				double minLatitude = Double.parseDouble(box[0]);
				double minLongitude = Double.parseDouble(box[2]);
				// The rectangle takes its corner and then its spans: the box
				// "-33.8,-33.7,150.2,150.4" gives the corner -33.8, 150.2, a width of 0.2° of
				// longitude and a height of 0.1° of latitude.
				result.add(new SearchResult(place.getAttributeValue("display_name"),
						new GeoRectangle(minLatitude, minLongitude, Double.parseDouble(box[3]) - minLongitude, Double.parseDouble(box[1]) - minLatitude)));
			}
		}
		return result;
	}
}
