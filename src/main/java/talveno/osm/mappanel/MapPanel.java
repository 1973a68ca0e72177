package talveno.osm.mappanel;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.slippymaps.DiskSlippyFileCache;
import talveno.osm.slippymaps.InternetSlippyTileFetcher;
import talveno.osm.slippymaps.MemorySlippyFileCache;
import talveno.osm.slippymaps.SlippyFileCache;
import talveno.osm.slippymaps.SlippyTileDownloadListener;
import talveno.osm.slippymaps.SlippyTileNumber;
import talveno.osm.slippymaps.SlippyTileSource;
import talveno.osm.slippymaps.StringPatternInternetTileFetcher;

/**
 * Embed this in your layout to have a nice interactive map!
 *
 */
public class MapPanel extends JPanel {

    static final int MAX_ZOOM = 18;

    /**
     * Maximum number of tiles to keep in RAM cache
     */
    private static final int RAM_CACHE_SIZE_IN_TILES = 200;

    public static final String MAPNAME_MAPNIK = "Mapnik";
    public static final String MAPNAME_CYCLEMAP = "Cyclemap";

    private static final int MAPNIK_MAX_ZOOM = 17;

    private static final boolean printFrameRate = false;

    static final String MAPNIK_TILE_URL = System.getenv().getOrDefault("TALVENO_OSM_TILE_URL", "http://tile.openstreetmap.org");
    public static final String THUNDERFOREST_TILE_URL = System.getenv().getOrDefault("TALVENO_CYCLEMAP_TILE_URL", "http://tile.thunderforest.com/cycle");

    private NavigationLocation navigationLocation;
    private SlippyTileNumber slippyTileNumber;
    private Map<String, MapSource> mapSources;
    private List<MapPanelPainter> mapPanelPainters;
    private List<MapPanelMouseListener> mapPanelMouseListeners;
    private TileGeometry tileGeometry;
    private List<NavigationListener> navigationListeners;
    private List<TileDownloadListener> tileDownloadListeners;
    private List<GeoRectangle> highlightedAreas;
    private File tileCacheLocation;
    private List<String> paintOrder;
    private List<Long> paintTimes = new LinkedList<Long>();
    private JPopupMenu popupMenu;
    private Coordinate popupMenuTriggerCoordinate;

    public MapPanel(NavigationLocation navigationLocation) {
        this(navigationLocation, null);
    }

    /**
     * @param navigationLocation the initial location of the map.
     * @param tileCacheLocation   MapPanel saves the map as tiny images to the specified directory, for rapid re-use next time this locations is viewed.
     *                            By specifying null, RAM will be used. (not recommended)
     */
    public MapPanel(NavigationLocation navigationLocation, File tileCacheLocation) {
        if ((tileCacheLocation != null) && (!tileCacheLocation.isDirectory())) {
            throw new IllegalArgumentException("Not a directory: " + tileCacheLocation);
        }
        this.tileCacheLocation = tileCacheLocation;

        navigationListeners = new ArrayList<NavigationListener>();
        tileDownloadListeners = new ArrayList<TileDownloadListener>();

        tileGeometry = new TileGeometry();

        mapPanelPainters = new ArrayList<MapPanelPainter>();
        mapPanelMouseListeners = new CopyOnWriteArrayList<MapPanelMouseListener>();

        mapSources = new HashMap<String, MapSource>();

        popupMenu = new JPopupMenu();

        paintOrder = Collections.singletonList(MAPNAME_MAPNIK);

        // add the default: mapnik tiles
        SlippyTileSource mapnikTileSource = getTileSource(tileCacheLocation, "slippytiles",
                                                          new InternetSlippyTileFetcher(MAPNIK_TILE_URL), MAPNIK_MAX_ZOOM);

        addTileSource(MAPNAME_MAPNIK, mapnikTileSource);

        setNavigationLocation(navigationLocation);

        PanMouseListener panMouseListener = new PanMouseListener(this);
        this.addMouseListener(panMouseListener);
        this.addMouseMotionListener(panMouseListener);
        this.addMouseWheelListener(new ZoomMouseWheelListener(this));

        MouseAdapter mouseAdapter = new PanelMouseAdapter();
        this.addMouseMotionListener(mouseAdapter);
        this.addMouseListener(mouseAdapter);
    }

    public void addCustomMapSource(String sourceName, SlippyTileSource tileSource) {
        addTileSource(sourceName, tileSource);
    }

    /**
     * Download tiles from anywhere online. Pattern must contain /<zoom>/<x>/<y> tags and no file extension.
     *
     * @param sourceName a name for this map source, so it can be enabled later.
     * @param urlPattern the pattern for the URL using placeholders /<zoom>/<x>/<y> .
     */
    public void addCustomMapSource(String sourceName, String urlPattern) {
        addCustomMapSource(sourceName, urlPattern, MAPNIK_MAX_ZOOM);
    }

    /**
     * Download tiles from anywhere online. Pattern must contain /<zoom>/<x>/<y> tags and no file extension.
     *
     * @param sourceName a name for this map source, so it can be enabled later.
     * @param maximumZoom the maximum zoom from this source.
     * @param urlPattern the pattern for the URL using placeholders /<zoom>/<x>/<y> .
     */
    public void addCustomMapSource(String sourceName, String urlPattern, int maximumZoom) {
        addTileSource(sourceName, getTileSource(tileCacheLocation,
                                                sourceName,
                                                new StringPatternInternetTileFetcher(urlPattern),
                                                maximumZoom));
    }

    public void enableCycleMap(String apiKey) {
        // add cyclemap from thunderforest
        SlippyTileSource cyclemapTileSource = getTileSource(tileCacheLocation, "cyclemaptiles",
                                                            new InternetSlippyTileFetcher(THUNDERFOREST_TILE_URL, "?apikey=" + apiKey), MAPNIK_MAX_ZOOM);

        addTileSource(MAPNAME_CYCLEMAP, cyclemapTileSource);
    }

    private void addTileSource(String name, SlippyTileSource slippyTileSource) {
        slippyTileSource.setListener(new SlippyTileDownloadListener() {
            @Override
            public void tileDownloaded(SlippyTileNumber tile) {
                for (TileDownloadListener tileDownloadListener : tileDownloadListeners) {
                    tileDownloadListener.tileDownloaded(tile);
                }
            }

            @Override
            public void downloadFailed(SlippyTileNumber tile) {
                for (TileDownloadListener tileDownloadListener : tileDownloadListeners) {
                    tileDownloadListener.downloadFailed(tile);
                }
            }

            @Override
            public void tileAvailable(SlippyTileNumber tile) {
                repaint();
            }
        });
        slippyTileSource.setName(name);
        mapSources.put(name, new MapSource(slippyTileSource, name));
    }

    private SlippyTileSource getTileSource(File tileCacheLocation, String tileSubdirectory,
                                           InternetSlippyTileFetcher slippyTileFetcher,
                                           int maximumZoom) {
        SlippyFileCache slippyFileCache;
        if (tileCacheLocation == null) {
            slippyFileCache = new MemorySlippyFileCache(RAM_CACHE_SIZE_IN_TILES);
        } else {
            File mapTilesDirectory = new File(tileCacheLocation, tileSubdirectory);
            if (!mapTilesDirectory.isDirectory()) {
                mapTilesDirectory.mkdir();
            }

            slippyFileCache = new DiskSlippyFileCache(mapTilesDirectory);
        }

        return new SlippyTileSource(slippyFileCache, RAM_CACHE_SIZE_IN_TILES,
                                    slippyTileFetcher,
                                    getTileFetchPriority(), maximumZoom);
    }

    /**
     * Used to prioritize downloading of tiles: tiles nearest the current zoom level first,
     * then tiles closest to the centre of the view.
     */
    private Comparator<SlippyTileNumber> getTileFetchPriority() {
        return new Comparator<SlippyTileNumber>() {
            @Override
            public int compare(SlippyTileNumber o1, SlippyTileNumber o2) {
                NavigationLocation location = navigationLocation;
                if (o1.getZoom() != o2.getZoom()) {
                    // difference from target zoom level
                    int difference = Math.abs(o1.getZoom() - location.getZoom()) - Math.abs(o2.getZoom() - location.getZoom());

                    if (difference != 0) {
                        return difference;
                    }
                    // Equal distance from the target zoom, e.g. zoom 9 and 11 at zoom 10: the
                    // lower zoom wins, so the result stays consistent and never returns 0 for
                    // different zooms.
                    return o1.getZoom() - o2.getZoom();
                } else {
                    Coordinate mapCentre = getCentreCoordinate();

                    // the one closest to the centre is priority
                    double distance1 = o1.getBounds().asGeoRectangle().getCentreCoordinate().distanceInMetres(mapCentre);
                    double distance2 = o2.getBounds().asGeoRectangle().getCentreCoordinate().distanceInMetres(mapCentre);

                    // Truncation to int means tiles whose centre distances differ by less than one
                    // metre compare as equal; differences above Integer.MAX_VALUE metres cannot
                    // occur on Earth.
                    return (int) (distance1 - distance2);
                }
            }
        };
    }

    /**
     * Jumps to the given location.
     *
     * @param navigationLocation the new location to jump to
     */
    public void setNavigationLocation(NavigationLocation navigationLocation) {
        this.navigationLocation = navigationLocation;
        // Cached here because every pixel/coordinate conversion uses it; it must be updated
        // whenever navigationLocation changes.
        slippyTileNumber = TileGeometry.getSlippyTileFromNavigationLocation(navigationLocation);
        repaint();
        notifyNavigationListeners();
    }

    /**
     * Scroll to make the given coordinate the centre coordinate, with the given zoom. 0 is zoomed all the way out, {@link #MAX_ZOOM} is zoomed in a lot.
     *
     * @param coordinate coordinate to centre on
     * @param zoom       the new zoom level.
     */
    public void scrollToCentreCoordinate(Coordinate coordinate, int zoom) {
        NavigationLocation targetLocation = new NavigationLocation(coordinate.getLatitude(),
                                                         coordinate.getLongitude(),
                                                         zoom);
        SlippyTileNumber targetTile = TileGeometry.getSlippyTileFromNavigationLocation(targetLocation);
        double viewWidthInDegrees = TileGeometry.xPixelsToDegreesLongitude(targetTile, getWidth());
        double viewHeightInDegrees = TileGeometry.yPixelsToDegreesLatitude(targetTile, getHeight());

        // NavigationLocation holds the top-left corner of the view, so the centre is shifted up by
        // half the view height and left by half its width at the target zoom.
        NavigationLocation actual = new NavigationLocation(coordinate.getLatitude() + viewHeightInDegrees / 2,
                                                           coordinate.getLongitude() - viewWidthInDegrees / 2,
                                                           zoom);
        setNavigationLocation(actual);
    }

    private void notifyNavigationListeners() {
        for (NavigationListener navigationListener : navigationListeners) {
            navigationListener.locationChanged(navigationLocation);
        }
    }

    public NavigationLocation getNavigationLocation() {
        return navigationLocation;
    }

    /**
     * Areas which stay fully visible when drawing the map; everything outside them is drawn at half opacity.
     * This makes the selected areas stand out on the map.
     *
     * @param areas areas to highlight when drawing the map.
     */
    public void setHighlightedAreas(List<GeoRectangle> areas) {
        // A copy, so later changes to the caller's list do not alter what is highlighted. Passing
        // null throws here.
        highlightedAreas = new ArrayList<GeoRectangle>(areas);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Work on a copy so clip changes do not leak back into the Swing graphics context.
        Graphics2D g2 = (Graphics2D) g.create();

        Shape originalClip = g2.getClip();

        Area highlightedArea = calculateHighlightedArea();

        if (highlightedArea != null) {
            // First pass draws the maps at full opacity only inside the highlighted areas.
            g2.clip(highlightedArea);
        }

        for (String mapSourceName : paintOrder) {
            MapSource mapSource = mapSources.get(mapSourceName);
            if (mapSource == null) {
                // the map source might not be loaded
                continue;
            }
            mapSource.tilePainter.paintMap(navigationLocation, g2, getWidth(), getHeight(), mapSource.opacity);
        }

        if (highlightedArea != null) {
            // fade everything except the highlighted areas

            Area outside = new Area(originalClip);
            // Second pass covers the rest of the component: everything in the original clip minus
            // the highlighted areas, drawn at half the source opacity.
            outside.subtract(highlightedArea);

            g2.setClip(outside);

            for (String mapSourceName : paintOrder) {
                MapSource mapSource = mapSources.get(mapSourceName);
                if (mapSource == null) {
                    // the map source might not be loaded
                    continue;
                }
                mapSource.tilePainter.paintMap(navigationLocation, g2, getWidth(), getHeight(), mapSource.opacity / 2.0f);
            }

            g2.setClip(originalClip);
        }

        for (MapPanelPainter mapPanelPainter : mapPanelPainters) {
            // Each painter gets its own Graphics copy so its state changes cannot affect later
            // painters.
            Graphics2D painterGraphics = (Graphics2D) g2.create();
            mapPanelPainter.paintOnMap(painterGraphics, this);
            painterGraphics.dispose();
        }
        g2.dispose();
    }

    /**
     * Used to estimate the frame rate
     *
     * @return the frame rate
     */
    private int calculateFrameRate() {
        // Throws if no paint times have been recorded; the list is expected to be non-empty.
        long currentTime = paintTimes.get(paintTimes.size() - 1);
        int paints = 0;
        int cutoff = 2000;
        for (int i = paintTimes.size() - 1; i >= 0; i--) {
            if (currentTime - paintTimes.get(i) > cutoff) {
                // Drops every entry older than the 2000 ms window, so the count returned is paints
                // in the last two seconds rather than per second.
                paintTimes.subList(0, i).clear();
                break;
            }
            paints++;
        }
        return paints;
    }

    /**
     * Calculates areas which should be highlighted
     *
     * @return an {@link Area} of shapes which are highlighted
     */
    private Area calculateHighlightedArea() {
        // Null means highlighting is off; an empty list also yields null, so nothing is faded.
        if (highlightedAreas == null) {
            return null;
        }

        Area result = null;

        for (GeoRectangle bounds : highlightedAreas) {
            // Latitude increases upward but pixel y increases downward, so the top edge comes from
            // the maximum latitude.
            Point topLeft = getPixelPoint(new CoordinateImpl(bounds.getMaxY(), bounds.getLongitude()));
            Point topRight = getPixelPoint(new CoordinateImpl(bounds.getMaxY(), bounds.getMaxX()));
            Point bottomLeft = getPixelPoint(new CoordinateImpl(bounds.getLatitude(), bounds.getLongitude()));

            Rectangle rectangle = new Rectangle(topLeft.getX(), topLeft.getY(), topRight.getX() - topLeft.getX(), bottomLeft.getY() - topLeft.getY());

            Area area = new Area(rectangle);
            if (result == null) {
                result = area;
            } else {
                result.add(area);
            }
        }

        return result;
    }

    /**
     * The bounding box of the current view, as latitudes and longitudes.
     *
     * @return bounding box in geo coordinates
     */
    public GeoRectangle getBoundingBox() {
        double viewWidthInDegrees = TileGeometry.xPixelsToDegreesLongitude(slippyTileNumber, getWidth());
        double viewHeightInDegrees = TileGeometry.yPixelsToDegreesLatitude(slippyTileNumber, getHeight());
        // The bounding box grows down from the top-left navigation location, so its origin
        // latitude is the top latitude minus the view height.
        return new GeoRectangle(navigationLocation.getLat() - viewHeightInDegrees,
                                navigationLocation.getLng(),
                                viewWidthInDegrees, viewHeightInDegrees);
    }

    public Coordinate getCoordinate(int xPixel, int yPixel) {
        // Only pixels inside the panel are accepted; callers must clip first.
        if ((xPixel < 0) || (xPixel >= getWidth())) {
            throw new IllegalArgumentException("xPixel must be between 0 and width-1 (" + (getWidth() - 1) + "). value=" + xPixel);
        }
        if ((yPixel < 0) || (yPixel >= getHeight())) {
            throw new IllegalArgumentException("yPixel must be between 0 and height-1 (" + (getHeight() - 1) + "). value=" + yPixel);
        }

        double lngAdjust = TileGeometry.xPixelsToDegreesLongitude(slippyTileNumber, xPixel);
        double latAdjust = TileGeometry.yPixelsToDegreesLatitude(slippyTileNumber, yPixel);

        double latitude = navigationLocation.getLat() - latAdjust;
        double longitude = navigationLocation.getLng() + lngAdjust;

        // Returns null for pixels that map past the legal latitude or longitude range, e.g. beyond
        // the poles at low zoom; mouse handlers skip such events.
        if (!CoordinateImpl.isLegalCoordinate(latitude, longitude)) {
            return null;
        }

        return new CoordinateImpl(latitude, longitude);
    }

    public Point getPixelPoint(Coordinate coordinate) {
        return tileGeometry.getPoint(navigationLocation, slippyTileNumber,
                                     coordinate.getLongitude(), coordinate.getLatitude());
    }

    public void addPainter(MapPanelPainter mapPanelPainter) {
        mapPanelPainters.add(mapPanelPainter);
    }

    public void addMapPanelMouseListener(MapPanelMouseListener mapPanelMouseListener) {
        mapPanelMouseListeners.add(mapPanelMouseListener);
    }

    public void addNavigationListener(NavigationListener navigationListener) {
        navigationListeners.add(navigationListener);
    }

    public void addTileDownloadListener(TileDownloadListener tileDownloadListener) {
        tileDownloadListeners.add(tileDownloadListener);
    }

    /**
     * Draws a line from the given start coordinate to the end coordinate. <br/>
     * <p/>
     * Normally you should use {@link #drawLines(Graphics2D, List, int)}, to avoid performance loss,
     * and to eliminate unnecessary details from the line.
     *
     * @param g2    the graphics context
     * @param start the start coordinate of the line
     * @param end   the end coordinate of the line
     */
    public void drawLine(Graphics2D g2, Coordinate start, Coordinate end) {
        Point startPoint = tileGeometry.getPoint(
            navigationLocation,
            slippyTileNumber,
            start.getLongitude(),
            start.getLatitude());

        Point endPoint = tileGeometry.getPoint(
            navigationLocation,
            slippyTileNumber,
            end.getLongitude(),
            end.getLatitude());

        g2.drawLine(
            startPoint.getX(),
            startPoint.getY(),
            endPoint.getX(),
            endPoint.getY());
    }

    /**
     * Draw a series of lines, as quickly as possible. In a series of points which is being joined
     * up, a large amount of detail is mostly unnecessary. <br/>
     * <p/>
     * This drawing function eliminates points which are too close. Too close is
     * defined by the sensitivity.
     *
     * @param g2          the graphics context
     * @param coordinates the points which define the line
     * @param sensitivity if two consecutive points are drawn less than this many pixels apart,
     *                    then the second point is removed.
     */
    public void drawLines(Graphics2D g2, List<? extends Coordinate> coordinates, int sensitivity) {
        // Comparing squared distances avoids a square root per point; with sensitivity 3, points
        // closer than 9 squared pixels apart are dropped.
        int sensitivitySquared = sensitivity * sensitivity;
        Collection<Point> points = new ArrayList<Point>();
        Point previousPoint = null;
        // The list must be non-empty. The last coordinate is always kept, compared by identity, so
        // the line ends exactly at the final point.
        Coordinate lastCoordinate = coordinates.get(coordinates.size() - 1);
        for (Coordinate coordinate : coordinates) {
            Point point = tileGeometry.getPoint(
                navigationLocation,
                slippyTileNumber,
                coordinate.getLongitude(),
                coordinate.getLatitude());

            if ((previousPoint != null)
                && (coordinate != lastCoordinate)
                && (!(point.distanceSquared(previousPoint) > sensitivitySquared))) {
                continue;
            }
            points.add(point);
            previousPoint = point;
        }

        int[] xPoints = new int[points.size()];
        int[] yPoints = new int[points.size()];
        int index = 0;
        for (Point point : points) {
            xPoints[index] = point.getX();
            yPoints[index] = point.getY();
            index++;
        }

        g2.drawPolyline(xPoints, yPoints, points.size());
    }

    /**
     * Draws an image at the given coordinate. The centre of the image will be drawn at the coordinate.
     *
     * @param g2          the graphics context to draw the image onto
     * @param image       the image to draw
     * @param coordinate the coordinate to draw the image
     */
    public void drawImage(Graphics2D g2,
                          BufferedImage image, Coordinate coordinate) {
        Point point = tileGeometry.getPoint(
            navigationLocation,
            slippyTileNumber,
            coordinate.getLongitude(),
            coordinate.getLatitude());

        g2.drawImage(image, point.getX() - image.getWidth() / 2,
                     point.getY() - image.getHeight() / 2, null);
    }

    public void scrollToBoundingBox(GeoRectangle geoRectangle) {
        scrollToBoundingBox(geoRectangle, false);
    }

    public void scrollToBoundingBox(GeoRectangle geoRectangle, boolean preserveZoom) {
        // Tiles are 256 pixels square, so a 512 by 384 panel is 2 by 1.5 tiles.
        double numberOfTilesWide = (double) getWidth() / TileGeometry.TILE_WIDTH;
        double numberOfTilesHigh = (double) getHeight() / TileGeometry.TILE_HEIGHT;

        // A panel not laid out yet has no size to fit the box into.
        if (numberOfTilesHigh <= 0 || numberOfTilesWide <= 0) {
            return;
        }

        int newZoom = getNavigationLocation().getZoom();
        if (!preserveZoom) {
            newZoom = 1;
            // Searches from the deepest zoom outward and takes the first zoom whose visible span
            // exceeds the rectangle in both directions; if none fits, zoom 1 is used.
            for (int zoom = MAX_ZOOM; zoom > 0; zoom--) {
                SlippyTileNumber.BoundingBox bounds = SlippyTileNumber.getSlippyTileFromLatLng(geoRectangle.getLatitude(), geoRectangle.getLongitude(), zoom).getBounds();
                double totalWidth = bounds.getWidth() * numberOfTilesWide;
                double totalHeight = bounds.getHeight() * numberOfTilesHigh;
                if (totalWidth > geoRectangle.getWidth() && totalHeight > geoRectangle.getHeight()) {
                    // found a good zoom level
                    newZoom = zoom;
                    break;
                }
            }
        }

        SlippyTileNumber.BoundingBox bounds = SlippyTileNumber.getSlippyTileFromLatLng(geoRectangle.getLatitude(), geoRectangle.getLongitude(), newZoom).getBounds();

        double totalWidth = bounds.getWidth() * numberOfTilesWide;
        double totalHeight = bounds.getHeight() * numberOfTilesHigh;

        //find the centre
        double longitude = geoRectangle.getLongitude() - ((totalWidth - geoRectangle.getWidth()) / 2.0d);
        double latitude = geoRectangle.getMaxY() + ((totalHeight - geoRectangle.getHeight()) / 2.0d);

        setNavigationLocation(new NavigationLocation(latitude, longitude, newZoom));
    }

    public Coordinate getCentreCoordinate() {
        return getBoundingBox().getCentreCoordinate();
    }

    public Coordinate getPopupMenuTriggerCoordinate() {
        return popupMenuTriggerCoordinate;
    }

    private static class MapSource {
        String name;
        SlippyTileSource tileSource;
        TilePainter tilePainter;
        float opacity;

        private MapSource(SlippyTileSource tileSource, String name) {
            this.tileSource = tileSource;
            this.name = name;
            opacity = 1.0f;
            // Tiles are painted as 256 by 256 pixel images.
            tilePainter = new TilePainter(TileGeometry.TILE_WIDTH, TileGeometry.TILE_HEIGHT, tileSource);
        }
    }

    public void refreshMaps() {
        List<SlippyTileNumber> tiles = tileGeometry.getTiles(getNavigationLocation(), getWidth(), getHeight());

        for (String mapSourceName : paintOrder) {
            MapSource mapSource = mapSources.get(mapSourceName);
            if (mapSource != null) {
                mapSource.tileSource.refreshTiles(tiles);
            }
        }
    }

    /**
     * Forwards mouse events to MapPanelMouseListeners as latitude and longitude; events at illegal
     * coordinates are dropped.
     */
    private class PanelMouseAdapter extends MouseAdapter {
        @Override
        public void mouseMoved(MouseEvent e) {
            Coordinate coordinate = getCoordinate(e.getX(), e.getY());
            if (coordinate == null) {
                return;
            }

            for (MapPanelMouseListener mapPanelMouseListener : mapPanelMouseListeners) {
                mapPanelMouseListener.mouseMoved(coordinate.getLatitude(), coordinate.getLongitude(), e);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            Coordinate coordinate = getCoordinate(e.getX(), e.getY());
            if (coordinate == null) {
                return;
            }

            // Right button opens the popup menu instead of notifying listeners of the click.
            if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
                popupTriggered(e, coordinate);
            } else {
                for (MapPanelMouseListener mapPanelMouseListener : mapPanelMouseListeners) {
                    mapPanelMouseListener.mouseClicked(coordinate.getLatitude(), coordinate.getLongitude(), e);
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            Coordinate coordinate = getCoordinate(e.getX(), e.getY());
            if (coordinate == null) {
                return;
            }

            for (MapPanelMouseListener mapPanelMouseListener : mapPanelMouseListeners) {
                mapPanelMouseListener.mousePressed(coordinate.getLatitude(), coordinate.getLongitude(), e);
            }
        }
    }

    private void popupTriggered(MouseEvent e, Coordinate coordinate) {
        // Stored before the menu shows so menu actions can read where the user clicked.
        popupMenuTriggerCoordinate = coordinate;
        popupMenu.show(this, e.getX(), e.getY());
    }

    ////////////////////////////////////////////////////////////////////
    //              DIFFERENT MAP VIEWS
    ////////////////////////////////////////////////////////////////////

    private void changeZoom(int amount) {
        NavigationLocation navigationLocation = getNavigationLocation();
        int newZoom = navigationLocation.getZoom();
        newZoom += amount;
        // Zoom is clamped to 0..MAX_ZOOM; at a limit the view is recentred at the same zoom.
        newZoom = Math.min(newZoom, MAX_ZOOM);
        newZoom = Math.max(newZoom, 0);

        NavigationLocation zoomedLocation = new NavigationLocation(
            navigationLocation.getLat(),
            navigationLocation.getLng(),
            newZoom);
        SlippyTileNumber zoomedSlippyTileNumber = TileGeometry.getSlippyTileFromNavigationLocation(zoomedLocation);
        double viewWidthInDegrees = TileGeometry.xPixelsToDegreesLongitude(zoomedSlippyTileNumber, getWidth());
        double viewHeightInDegrees = TileGeometry.yPixelsToDegreesLatitude(zoomedSlippyTileNumber, getHeight());

        // Centre is taken from the current view before the change, so zooming keeps the same point
        // in the middle.
        Coordinate centreCoordinate = getCentreCoordinate();
        NavigationLocation newLocation = new NavigationLocation(
            centreCoordinate.getLatitude() + viewHeightInDegrees / 2,
            centreCoordinate.getLongitude() - viewWidthInDegrees / 2,
            newZoom);
        setNavigationLocation(newLocation);
    }

    public void zoomIn() {
        changeZoom(1);
    }

    public void zoomOut() {
        changeZoom(-1);
    }

    public void displayCycleMap() {
        setMapEnabled(MAPNAME_CYCLEMAP);
    }

    private void setMapEnabled(String mapname) {
        // Shows only this map; names that are not registered paint nothing.
        paintOrder = Collections.singletonList(mapname);
        MapSource source = mapSources.get(mapname);
        if (source != null) {
            source.opacity = 1.0f;
        }
    }

    public void setMapPaintOrder(List<String> mapNames) {
        // Copied so the painting loop is not affected by later changes to the caller's list.
        paintOrder = new CopyOnWriteArrayList<String>(mapNames);
    }

    public void setMapOpacity(String mapname, float opacity) {
        MapSource mapSource = mapSources.get(mapname);
        if (mapSource != null) {
            mapSource.opacity = opacity;
        }
    }

    public void displayDefaultMap() {
        setMapEnabled(MAPNAME_MAPNIK);
    }

    public void displayMap(String mapName) {
        setMapEnabled(mapName);
    }

    public void drawRectangle(Graphics2D g2, GeoRectangle rectangle) {
        drawLine(g2, rectangle.getTopLeft(), rectangle.getTopRight());
        drawLine(g2, rectangle.getTopRight(), rectangle.getBottomRight());
        drawLine(g2, rectangle.getBottomRight(), rectangle.getBottomLeft());
        drawLine(g2, rectangle.getBottomLeft(), rectangle.getTopLeft());
    }

    public Collection<SlippyTileSource> getEnabledTileSources() {
        Collection<SlippyTileSource> result = new ArrayList<SlippyTileSource>();

        for (String key : paintOrder) {
            MapSource mapSource = mapSources.get(key);
            if (mapSource != null) {
                result.add(mapSource.tileSource);
            }
        }

        return result;
    }

    /**
     * Menu items will appear in a popup menu when the user right clicks on the map.
     *
     * @param action the action to perform. {@link #getPopupMenuTriggerCoordinate()} will tell you where the user clicked.
     */
    public void addMenuAction(Action action) {
        popupMenu.add(action);
    }
}
