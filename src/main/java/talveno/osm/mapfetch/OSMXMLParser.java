/*
 * Streams OpenStreetMap XML through sjxp attribute and tag rules, turning node elements into
 * Location objects and way elements into Way objects held in ID-keyed caches that grow with each
 * addToGraph call. The rule callbacks share the mutable currentNode, currentWay and skipWay
 * fields, so tags and node refs are attached to whichever node or way element was opened last. A
 * way is kept at its end tag only if it has a type or a name, and every node ref read from a way
 * is counted so that nodes used more than once can be found. After all ways are loaded,
 * initialiseRoundabouts maps each roundabout node to one shared Location.
 */
package talveno.osm.mapfetch;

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

import talveno.osm.Location;

/**
 * Parse OSM XML data to get roads and their nodes.
 */
public class OSMXMLParser {

  /**
   * Keyed by way ID; because wayRule checks this map, a way ID already stored is ignored on later
   * parses.
   */
  private Map<String, Way> wayCache;
  private Map<String, Location> nodeCache;
  /**
   * Interns tag keys and values so repeated text such as "highway" shares one String instance
   * across all tags.
   */
  private Map<String, String> stringCache;
  /**
   * Every node ref met in a way lands here first; a second sighting moves it into nodesSeenTwice.
   * That includes a node shared by two ways or repeated within one closed way.
   */
  private Set<String> nodesSeen;
  private Set<String> nodesSeenTwice;
  /**
   * Maps each node ID of a roundabout way to the Location standing for the whole roundabout, whose
   * ID is "-" followed by the way ID.
   */
  private Map<String, Location> roundabouts;

  /**
   * Parse context written by one rule callback and read by the following ones; skipWay tells the
   * way child rules to ignore a way that is already cached.
   */
  private Location currentNode;
  private Way currentWay;
  private boolean skipWay;

  private boolean debug = false;

  public OSMXMLParser() {
    nodesSeen = new ObjectOpenHashSet<String>();
    nodesSeenTwice = new ObjectOpenHashSet<String>();
    nodeCache = new Object2ObjectOpenHashMap<String, Location>();
    wayCache = new Object2ObjectOpenHashMap<String, Way>();
    stringCache = new Object2ObjectOpenHashMap<String, String>();
    roundabouts = new Object2ObjectOpenHashMap<String, Location>();
  }

  /**
   * May be called repeatedly; each call adds to the same caches rather than replacing them.
   */
  public void addToGraph(InputStream inputStream) {
    parseTileXML(inputStream);
  }

  public Collection<Way> getAllWays() {
    return wayCache.values();
  }

  public Collection<Location> getAllLocations() {
    return nodeCache.values();
  }

  public Location getLocationById(String nodeId) {
    return nodeCache.get(nodeId);
  }

  public Location getRoundaboutById(String nodeId) {
    return roundabouts.get(nodeId);
  }

  /**
   * The locations are cached before the way is stored so that its node refs resolve in nodeCache.
   * Setting highwayName to "path" makes isHighway true. Marking the start and end IDs means a
   * custom endpoint that is also seen in a parsed way counts as seen twice.
   */
  public void addCustomStreet(CustomStreet customStreet) {
    Way way = new Way(customStreet.getId());
    way.highwayName = "path";
    this.addCustomLocations(customStreet.getLocations());
    for (Location location : customStreet.getLocations()) {
      way.addNode(location.getOpenStreetMapID());
    }
    nodeSeen(customStreet.getStartId());
    nodeSeen(customStreet.getEndId());
    wayCache.put(customStreet.getId(), way);
  }

  public void addCustomLocations(Collection<Location> customLocations) {
    for (Location location : customLocations) {
      nodeCache.put(location.getOpenStreetMapID(), location);
    }
  }

  /**
   * Precondition: each roundabout way has at least one node, and all its refs are in nodeCache. If
   * the way's first or last node already belongs to a roundabout from an earlier way, that
   * Location is reused, so two segments sharing an endpoint collapse into one roundabout.
   * Otherwise a new Location takes the coordinates of the way's first node.
   */
  private void addRoundabouts(Collection<Way> ways) {
    for (Way way : ways) {
      if (way.roundabout) {
        debug("Processing roundabout " + way.wayID);
        Location roundabout = new Location(0.0, 0.0);
        roundabout.setID("-" + way.wayID);
        boolean firstLocation = true;
        List<String> wayNodesIds = way.nodeIDs;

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
          Location nextNode = nodeCache.get(ref);
          roundabouts.put(nextNode.getOpenStreetMapID(), roundabout);
          if (firstLocation) {
            roundabout.setLocation(nextNode.getLongitude(), nextNode.getLatitude());
            firstLocation = false;
          }
        }
      }
    }
  }

  private void parseTileXML(InputStream xml) {
    // sjxp dispatches each element to the rules whose path matches, so one pass over the stream
    // fills both caches.
    XMLParser<Object> parser = new XMLParser<Object>(nodeRule, nodeTagsRule, wayNodeRule, wayTagRule, wayRule, wayEndRule);

    parser.parse(xml);
  }

  private void debug(String message) {
    if (this.debug)
      System.out.println(message);
  }

  private String getCachedString(String value) {
    String result = stringCache.get(value);
    if (result == null) {
      stringCache.put(value, value);
      result = value;
    }
    return result;
  }

  /**
   * A node ref seen once stays only in nodesSeen; from the second sighting on it is also in
   * nodesSeenTwice.
   */
  private void nodeSeen(String nodeId) {
    if (nodesSeen.contains(nodeId)) {
      nodesSeenTwice.add(nodeId);
    } else {
      nodesSeen.add(nodeId);
    }
  }

  /**
   * sjxp passes the attribute's position in ("id", "lat", "lon") as index; the Location is built
   * on lon, which relies on id and lat having arrived first.
   */
  private final IRule<Object> nodeRule = new DefaultRule<Object>(
      IRule.Type.ATTRIBUTE, "/osm/node", "id", "lat", "lon") {
    private String nodeID;
    private String lat;

    @Override
    public void handleParsedAttribute(XMLParser parser, int index,
                                      String value, Object object) {
      if (index == 0) //id
        nodeID = value;
      if (index == 1) // lat
        lat = value;

      if (index == 2) // lon
      {
        // A node already cached keeps its first Location, but it still becomes currentNode so that
        // the tags following it are added to it.
        currentNode = nodeCache.get(nodeID);
        if (currentNode != null) // node exists already
          return;

        Location newLocation = new Location(Double.parseDouble(lat),
            Double.parseDouble(value));
        newLocation.setID(nodeID);
        nodeCache.put(nodeID, newLocation);
        currentNode = newLocation;
      }
    }
  };

  /**
   * The key (index 0) must arrive before its value (index 1); created_by tags are dropped, and all
   * others go onto currentNode.
   */
  private final IRule<Object> nodeTagsRule = new DefaultRule<Object>(
      IRule.Type.ATTRIBUTE, "/osm/node/tag", "k", "v") {
    private String key;

    @Override
    public void handleParsedAttribute(XMLParser parser, int index,
                                      String value, Object object) {
      value = getCachedString(value);
      if (index == 0) // key
        key = value;
      if (index == 1 && !key.equals("created_by")) // value
          currentNode.addTag(key, value);
    }
  };

  private final IRule<Object> wayRule = new DefaultRule<Object>(
      IRule.Type.ATTRIBUTE, "/osm/way", "id") {
    @Override
    public void handleParsedAttribute(XMLParser parser, int index,
                                      String wayID, Object userObject) {
      if (index != 0)
        throw new IllegalArgumentException("index > 0: " + index);

      // Reset for every way so that a skipped way does not cause the next one to be skipped too.
      skipWay = false;
      if (wayCache.containsKey(wayID)) {
        currentWay = null;
        skipWay = true;
      } else {
        currentWay = new Way(wayID);
      }
    }
  };

  private final IRule<Object> wayNodeRule = new DefaultRule<Object>(
      IRule.Type.ATTRIBUTE, "/osm/way/nd", "ref") {
    @Override
    public void handleParsedAttribute(XMLParser parser, int index,
                                      String nodeID, Object object) {
      if (skipWay) return;
      if (index != 0)
        throw new IllegalArgumentException("index > 0: " + index);

      // Refs are appended in document order, which gives the way's node sequence.
      currentWay.addNode(nodeID);

      nodeSeen(nodeID);
    }
  };

  private final IRule<Object> wayTagRule = new DefaultRule<Object>(
      IRule.Type.ATTRIBUTE, "/osm/way/tag", "k", "v") {
    private String key;

    @Override
    public void handleParsedAttribute(XMLParser parser, int index,
                                      String value, Object object) {
      if (skipWay) return;
      if (index > 1)
        throw new IllegalArgumentException("index > 1: " + index);
      value = getCachedString(value);
      if (index == 0) // key
        this.key = value;
      if (index == 1) // value
      {
        // Every tag is kept raw in tags; the switch below also copies some of them into typed
        // fields. Later tags overwrite highwayName, e.g. highway=footway followed by route=ferry
        // leaves "ferry".
        currentWay.tags.put(key, value);
        switch (key) {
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
          case "opening_hours":
            currentWay.openingHours = value;
            break;
          // Any cycleway value, including "no", sets the flag.
          case "cycleway":
            currentWay.cycleway = true;
            break;
          case "bicycle":
            currentWay.cyclingTag = value;
            break;
          case "junction":
            if (value.equals("roundabout"))
              currentWay.roundabout = true;
            break;
          case "oneway":
            if (value.equals("yes"))
              currentWay.oneWay = true;
            break;
          // Any value other than "no", such as "both" or "left", marks a footpath.
          case "sidewalk":
            if (!value.equals("no"))
              currentWay.footpath = true;
            break;
          case "route":
            if (value.equals("ferry"))
              currentWay.highwayName = "ferry";
            break;
          case "man_made":
            if (value.equals("pier"))
              currentWay.highwayName = "pier";
            break;
        }
      }
    }
  };

  private final IRule<Object> wayEndRule = new DefaultRule<Object>(
      IRule.Type.TAG, "/osm/way", "ref") {
    @Override
    public void handleTag(XMLParser parser, boolean isStartTag,
                          Object object) {
      // On the closing way tag, a way with neither a type nor a name is dropped, though its node
      // refs have already been counted in nodesSeen.
      if (!isStartTag && !skipWay) {
        if (currentWay.isHighway() || !currentWay.streetName.equals(""))
          wayCache.put(currentWay.wayID, currentWay);
      }
    }
  };

  public boolean seenNodeMoreThanOnce(String nodeRef) {
    return nodesSeenTwice.contains(nodeRef);
  }

  /**
   * Clearing first rebuilds the mapping from the current ways only; call this after all ways and
   * custom streets have been added.
   */
  public void initialiseRoundabouts() {
    roundabouts.clear();
    addRoundabouts(this.getAllWays());
  }

  /**
   * String fields start as "" rather than null so that the equals checks in isHighway, isUnpaved
   * and wayEndRule can run on ways that lack those tags.
   */
  public static class Way {
    String wayID;
    String streetName;
    public String highwayName;
    boolean roundabout;
    public List<String> nodeIDs;
    String surface;
    String openingHours;
    String cyclingTag;
    boolean cycleway;
    boolean footpath;
    boolean oneWay;
    Map<String, String> tags;

    public Way(String wayID) {
      this.wayID = wayID;
      nodeIDs = new ArrayList<String>();
      streetName = "";
      highwayName = "";
      surface = "";
      openingHours = "";
      cyclingTag = "";
      tags = new HashMap<String, String>();
    }

    public void addNode(String nodeID) {
      nodeIDs.add(nodeID);
    }

    public boolean isHighway() {
      return !highwayName.equals("");
    }

    /**
     * True for highway=track or a surface of "unpaved" or "dirt"; other surfaces such as "gravel"
     * count as paved.
     */
    public boolean isUnpaved() {
      return highwayName.equals("track") || surface.equals("unpaved") || surface.equals("dirt");
    }

  }
}
