package talveno.minecraft.core.osm;

import com.thebuzzmedia.sjxp.XMLParser;
import com.thebuzzmedia.sjxp.rule.DefaultRule;
import com.thebuzzmedia.sjxp.rule.IRule;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import talveno.minecraft.core.Location;

/**
 * This class is responsible for building a graph representation, including nodes and
 * ways, of Open Street Map Data provided in XML form.
 */
public class OSMXMLParser {
    //
    //
    // The graph data structures (nodes and ways)
    //
    //

    // The data structures holding the graph
    
    /**
     * All ways we have already seen, any parsed ways whose id is already in this map will not be added
     * to the map.
     * 
     * Map of string wayID to Way
     */
    private Map<String, Way> wayCache;

    /**
     * All locations we have already seen, any parsed locations whose id is already in this map will not be
     * added to the map. The map is also used by getLocationById.
     * 
     * Map of string nodeID to Location
     */
    private Map<String, Location> nodeCache;

    /**
     * A cache of strings which have been seen while parsing. To avoid storing multiple strings for the same values
     * the parser will consult this map while parsing to see if any strings already exist with the same value.
     */
    private Map<String, String> stringCache;

    /**
     * A set of node ids which have been referenced by parsed ways.
     */
    private Set<String> nodesSeen;

    /**
     * A set of nodes which have been seen more than once. Nodes will
     * always be in this set if they have been seen twice, but they may possibly also be in this set if they have been
     * seen more than twice.
     */
    private Set<String> nodesSeenTwice;

    /**
     * The roundabouts, each represented as a single Location. Map of string node id to the Location of the
     * roundabout that node belongs to.
     */
    private Map<String, Location> roundabouts;


    //
    //
    // Parsing data structures
    //
    //

    /** The node currently being constructed */
    private Location currentNode;

    /** The way currently being constructed */
    private Way currentWay;

    /** flag used when skipping duplicate ways */
    private boolean skipWay;

    /** flag which enables debug information */
    private boolean debug;

    /**
     * This constructor creates an OSMXMLParser which will store the graph of OpenStreetMaps data in memory. Data
     * can be added to the parser using the addToGraph method. The graph can be queried using the getAllWays and
     * getAllLocations methods.
     */
    public OSMXMLParser() {
        // Create and initialise all of the required data structures
        nodesSeen = new ObjectOpenHashSet<String>();
        nodesSeenTwice = new ObjectOpenHashSet<String>();
        nodeCache = new Object2ObjectOpenHashMap<String, Location>();
        wayCache = new Object2ObjectOpenHashMap<String, Way>();
        stringCache = new Object2ObjectOpenHashMap<String, String>();
        roundabouts = new Object2ObjectOpenHashMap<String, Location>();
    }

    /**
     * Use this method to parse OpenStreetMaps data into the graph of the parser. Ways and locations (nodes) whose
     * ids are already in the graph are kept as they are; only new ones are added.
     * 
     * @param inputStream
     *            An input stream representing valid OpenStreetMaps XML data.
     */
    public void addToGraph(InputStream inputStream) {
        parseTileXML(inputStream);
    }

    /**
     * Retrieve all of the ways in the graph.
     */
    public Collection<Way> getAllWays() {
        return wayCache.values();
    }

    /**
     * Retrieve all of the locations in the graph.
     */
    public Collection<Location> getAllLocations() {
        return nodeCache.values();
    }

    /**
     * Retrieve the location with the specified id. If no location exists, null will be returned.
     */
    public Location getLocationById(String nodeId) {
        return nodeCache.get(nodeId);
    }

    /**
     * Retrive the roundabout with the specified id. If no roundabout exists matching the specified id, null will be
     * returned.
     */
    public Location getRoundaboutById(String nodeId) {
        return roundabouts.get(nodeId);
    }

    /**
     * Helper method that allows custom locations to be added to the OSM graph.
     */
    public void addCustomLocations(Collection<Location> customLocations) {
        for (Location location : customLocations) {
            nodeCache.put(location.getOpenStreetMapID(), location);
        }
    }

    /**
     * Calculate and add all of the roundabouts within the specified collection of ways.
     * Every node of a roundabout way is mapped to a single Location representing the roundabout.
     * The id of a new roundabout is the id of its way prefixed with "-", and its position is
     * that of the way's first node.
     */
    private void addRoundabouts(Collection<Way> ways) {
        for (Way way : ways) {
            // Roundabout locations live in their own map; initialiseRoundabouts clears and
            // rebuilds it from all ways.
            if (way.roundabout) {
                debug("Processing roundabout " + way.wayID);
                Location roundabout = new Location(0, 0);
                roundabout.setID("-" + way.wayID);

                // use this to catch resetting the point properly
                boolean firstLocation = true;

                List<String> wayNodesIds = way.nodeIDs;
                // When either end node already belongs to a roundabout, that Location is reused,
                // so roundabouts sharing an end node merge into one.
                Location roundaboutLocation = roundabouts.get(wayNodesIds.get(0));
                if (roundaboutLocation == null) {
                    roundaboutLocation = roundabouts.get(wayNodesIds.get(wayNodesIds.size() - 1));
                }
                if (roundaboutLocation != null) {
                    debug("Reset roundabout to " + roundaboutLocation);
                    roundabout = roundaboutLocation;
                    firstLocation = false;
                }

                for (String ref : wayNodesIds) {
                    // Each node ref is expected to be in nodeCache; a missing node throws a
                    // NullPointerException on the next line.
                    Location nextNode = nodeCache.get(ref);
                    roundabouts.put(nextNode.getOpenStreetMapID(), roundabout);

                    if (firstLocation) {
                        // We need to set the lat/lon of the roundabout, we just take the lat and lon
                        // of the first node we encounter.
                        roundabout.setLocation(nextNode.getLongitude(), nextNode.getLatitude());
                        firstLocation = false;
                    }
                }
            }
        }
    }

    /** Use this method to parse xml into the graph */
    private void parseTileXML(InputStream xml) {
        // Create our parser with the data handling rules
        final XMLParser<String> parser = new XMLParser<String>(
                nodeRule, nodeTagsRule, wayNodeRule, wayTagRule, wayRule, wayEndRule);

        // Parse some XML
        parser.parse(xml);
    }

    /** A convenience method for conditional logging purposes */
    private void debug(String s) {
        if (debug)
            System.out.println(s);
    }

    /**
     * A method which builds a cache of Strings to be used while
     * parsing.
     */
    private String getCachedString(String s) {
        String result = stringCache.get(s);
        if (result == null) {
            stringCache.put(s, s);
            result = s;
        }

        return result;
    }

    /**
     * A method which keeps track of all of the nodeIds which have been seen. Nodes which have been seen
     * twice will be added to an additional data structure for recording lookups.
     */
    private void nodeSeen(String nodeId) {
        if (nodesSeen.contains(nodeId)) {
            nodesSeenTwice.add(nodeId);
        } else {
            nodesSeen.add(nodeId);
        }
    }

    //
    //
    // The SJXP parsing rules
    //
    //

    private final IRule nodeRule = new DefaultRule(IRule.Type.ATTRIBUTE, "/osm/node", "id", "lat", "lon") {

        private String nodeID;

        private String lat;

        // The node is built when lon, index 2, arrives, using the id and lat stored from the
        // earlier indices. If the node id is already cached, the cached node becomes currentNode
        // and keeps its old data.
        @Override
        public void handleParsedAttribute(XMLParser parser, int index, String value, Object userObject) {
            if (index == 0)
                nodeID = value;
            if (index == 1)
                lat = value;

            if (index == 2) {
                currentNode = nodeCache.get(nodeID);

                if (currentNode != null)
                    return;

                // Create the node and keep a reference to it in the
                // currentNode variable.
                Location location = new Location(
                        Double.parseDouble(lat), Double.parseDouble(value));

                location.setID(nodeID);

                nodeCache.put(nodeID, location);

                currentNode = location;
            }
        }
    };

    // index - indicates which one of the above attribute names matched the value
    // value - the value of that attribute
    private final IRule nodeTagsRule = new DefaultRule(IRule.Type.ATTRIBUTE, "/osm/node/tag", "k", "v") {
        private String key;

        @Override
        public void handleParsedAttribute(XMLParser parser, int index, String value, Object userObject) {
            value = getCachedString(value);

            if (index == 0)
                this.key = value;

            // Tags attach to whatever node was parsed last, including a node that was already
            // cached.
            if (index == 1 && !this.key.equals("created_by")) {
                currentNode.addTag(this.key, value);
            }
        }
    };

    private final IRule wayRule = new DefaultRule(IRule.Type.ATTRIBUTE, "/osm/way", "id") {

        public void handleParsedAttribute(XMLParser parser, int index, String wayID, Object userObject) {
            if (index != 0)
                throw new IllegalArgumentException("index > 0: " + index);

            // only add new ways
            skipWay = false;
            if (wayCache.containsKey(wayID)) {
                currentWay = null;
                skipWay = true;
            } else {
                //
                // Create and begin constructing our new way
                //
                currentWay = new Way(wayID);
            }
        }
    };

    private final IRule wayNodeRule = new DefaultRule(IRule.Type.ATTRIBUTE, "/osm/way/nd", "ref") {
        public void handleParsedAttribute(XMLParser parser, int index, String nodeID, Object userObject) {
            if (skipWay)
                return;

            // The first and only attribute will be the id of a node. Add it to the way.
            if (index != 0)
                throw new IllegalArgumentException("index > 0: " + index);

            currentWay.addNode(nodeID);

            // Keep track of all of the nodes we have seen.
            nodeSeen(nodeID);
        }
    };

    private final IRule wayTagRule = new DefaultRule(IRule.Type.ATTRIBUTE, "/osm/way/tag", "k", "v") {
        private String key;

        @Override
        public void handleParsedAttribute(XMLParser parser, int index, String value, Object userObject) {
            if (skipWay)
                return;

            if (index > 1)
                throw new IllegalArgumentException("index > 1: " + index);

            value = getCachedString(value);
            if (index == 0)
                this.key = value;

            if (index == 1) {
                // Waterway, ferry and pier tags all overwrite highwayName; the last matching tag
                // in the document wins.
                currentWay.tags.put(this.key, value);

                switch (this.key) {
                    case "name":
                        currentWay.streetName = value;
                        break;
                    case "highway":
                        currentWay.highwayName = value;
                        break;
                    case "waterway":
                        currentWay.highwayName = value;
                        break;
                    case "surface":
                        currentWay.surface = value;
                        break;
                    case "junction":
                        if (value.equals("roundabout")) {
                            currentWay.roundabout = true;
                        }
                        break;
                    case "route":
                        if (value.equals("ferry")) {
                            currentWay.highwayName = "ferry";
                        }
                        break;
                    case "man_made":
                        if (value.equals("pier")) {
                            currentWay.highwayName = "pier";
                        }
                        break;
                }
            }
        }
    };

    /**
     * The way is kept at its end tag only when it has a highway name or a non-empty street name;
     * other ways are dropped.
     */
    private final IRule wayEndRule = new DefaultRule(IRule.Type.TAG, "/osm/way", "ref") {
        /**
         * Handle the end of a way. Only ways with a name, or with a highway type, are added.
         */
        public void handleTag(XMLParser parser, boolean isStartTag, Object userObject) {
            if (!isStartTag && (skipWay == false) && (currentWay.isHighway() || !currentWay.streetName.equals(""))) {
                wayCache.put(currentWay.wayID, currentWay);
            }
        }
    };

    public boolean seenNodeMoreThanOnce(String nodeRef) {
        return this.nodesSeenTwice.contains(nodeRef);
    }

    public void initialiseRoundabouts() {
        this.roundabouts.clear();
        addRoundabouts(getAllWays());
    }

    
    /**
     * A way represents a connected path of locations. Such as a street, a walking path, etc.
     */
    public static class Way {
        String wayID;
        String streetName;
        public String highwayName;
        boolean roundabout;
        public List<String> nodeIDs;
        String surface;
        Map<String, String> tags;

        public Way(String wayID) {
            this.wayID = wayID;
            this.nodeIDs = new ArrayList<String>();
            this.streetName = "";
            this.highwayName = "";
            this.surface = "";
            this.tags = new HashMap<String, String>();
        }

        /**
         * Add a new node to the way.
         */
        public void addNode(String nodeID) {
            this.nodeIDs.add(nodeID);
        }

        /**
         * Indicates whether this way is a highway. This is based on
         * evidence contained within OSM data.
         */
        public boolean isHighway() {
            return !this.highwayName.equals("");
        }

        /**
         * Indicates whether this way is unpaved, this is based on evidence in
         * the OSM data.
         */
        public boolean isUnpaved() {
            return highwayName.equals("track") ||
                    surface.equals("unpaved") ||
                    surface.equals("dirt");
        }
    }
}
