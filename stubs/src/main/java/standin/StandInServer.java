/*
 * Stand-in for the servers the programs fetch from, which no machine here can reach: the terrain
 * data server, the OpenStreetMap and cycle map tile servers, the Overpass API and the place search
 * (geocoder). It is not those services: it serves a local data folder, blank map tiles, the part
 * of one OpenStreetMap file inside a bounding box, and the places of a text file. Written for this
 * project from its own callers; bound to the loopback address only.
 *
 * Start: java standin.StandInServer <port> <data folder> <OSM XML file> <places file>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers HTTP requests on the loopback address in place of the tile, Overpass and place-search
 * services. handle routes each request by its path to one of four answers: a blank tile, a box
 * filter over one loaded OpenStreetMap file, a name search over a places list, or a file from the
 * data folder. The constructor reads the map document and the places once, and every request
 * shares them.
 */
public class StandInServer {
    private static final Pattern BOUNDING_BOX = Pattern.compile("\\((-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+)\\)");

    private final HttpServer server;
    private final File dataFolder;
    private final Document osm;
    private final List<String> places;

    /**
     * Serves on the loopback address at the port until stop is called.
     */
    public StandInServer(int port, File dataFolder, File osmFile, File placesFile) throws Exception {
        this.dataFolder = dataFolder.getCanonicalFile();
        this.osm = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(osmFile);
        this.places = Files.readAllLines(placesFile.toPath(), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), new File(args[3]));
        System.out.println("Stand-in server on http://127.0.0.1:" + args[0] + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            // Every zoom, column and row gets the same plain tile here, whereas the real tile
            // servers send a rendered map image.
            if (path.matches("/(tiles|cycle)/\\d+/\\d+/\\d+\\.png")) {
                BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = tile.createGraphics();
                graphics.setColor(new Color(0xEEEEE4));
                graphics.fillRect(0, 0, 256, 256);
                graphics.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(tile, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if (path.equals("/api/interpreter")) {
                send(exchange, 200, "application/xml", overpass(parameter(query, "data")));
            } else if (path.equals("/search")) {
                send(exchange, 200, "application/xml", search(parameter(query, "q")));
            } else {
                File file = new File(dataFolder, path).getCanonicalFile();
                if (file.isFile() && file.toPath().startsWith(dataFolder.toPath())) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String parameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The nodes inside the query's first (south,west,north,east) box, the ways that use any of
     * them, and every node those ways reference.
     */
    private byte[] overpass(String query) throws Exception {
        // Only the first (south,west,north,east) box in the query is read, and the rest of the
        // query is ignored, whereas the real Overpass API runs the whole query.
        Matcher box = BOUNDING_BOX.matcher(query);
        if (!box.find()) {
            throw new IllegalArgumentException("No bounding box in " + query);
        }
        double south = Double.parseDouble(box.group(1));
        double west = Double.parseDouble(box.group(2));
        double north = Double.parseDouble(box.group(3));
        double east = Double.parseDouble(box.group(4));
        Set<String> inside = new HashSet<>();
        NodeList nodes = osm.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            double lat = Double.parseDouble(node.getAttribute("lat"));
            double lon = Double.parseDouble(node.getAttribute("lon"));
            if (lat >= south && lat <= north && lon >= west && lon <= east) {
                inside.add(node.getAttribute("id"));
            }
        }
        Document result = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) result.appendChild(result.createElement("osm"));
        root.setAttribute("version", "0.6");
        Set<String> referenced = new HashSet<>(inside);
        NodeList ways = osm.getElementsByTagName("way");
        for (int i = 0; i < ways.getLength(); i++) {
            Element way = (Element) ways.item(i);
            Set<String> wayNodes = new HashSet<>();
            NodeList nds = way.getElementsByTagName("nd");
            for (int j = 0; j < nds.getLength(); j++) {
                wayNodes.add(((Element) nds.item(j)).getAttribute("ref"));
            }
            if (wayNodes.stream().anyMatch(inside::contains)) {
                referenced.addAll(wayNodes);
                root.appendChild(result.importNode(way, true));
            }
        }
        Node firstWay = root.getFirstChild();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (referenced.contains(((Element) nodes.item(i)).getAttribute("id"))) {
                root.insertBefore(result.importNode(nodes.item(i), true), firstWay);
            }
        }
        return serialise(result);
    }

    /**
     * The places (lines "name,latitude,longitude") whose name holds the text, ignoring case, as
     * geocoder results with a box of 0.01 degrees around each.
     */
    private byte[] search(String text) throws Exception {
        Document result = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) result.appendChild(result.createElement("searchresults"));
        for (String line : places) {
            int lonComma = line.lastIndexOf(',');
            int latComma = line.lastIndexOf(',', lonComma - 1);
            // A place matches when its name contains the text, ignoring case, unlike the real
            // geocoder's ranked search; an empty q matches every line with two commas.
            if (latComma < 0 || !line.toLowerCase(Locale.ROOT).substring(0, latComma).contains(text.toLowerCase(Locale.ROOT))) {
                continue;
            }
            double lat = Double.parseDouble(line.substring(latComma + 1, lonComma).trim());
            double lon = Double.parseDouble(line.substring(lonComma + 1).trim());
            Element place = (Element) root.appendChild(result.createElement("place"));
            place.setAttribute("display_name", line.substring(0, latComma).trim());
            place.setAttribute("lat", Double.toString(lat));
            place.setAttribute("lon", Double.toString(lon));
            place.setAttribute("boundingbox", (lat - 0.005) + "," + (lat + 0.005) + "," + (lon - 0.005) + "," + (lon + 0.005));
        }
        return serialise(result);
    }

    private static byte[] serialise(Document document) throws Exception {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(xml));
        return xml.toByteArray();
    }
}
