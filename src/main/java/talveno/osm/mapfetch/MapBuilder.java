/*
 * Turns the ways held by OSMXMLParser into a directed weighted graph, with Locations as vertices
 * and Streets as edges weighted by length. Each way is walked node by node. Length and passed-over
 * nodes build up in a WayCalculations until a node that is the way's first or last node, or was
 * seen more than once, becomes a vertex. The segment back to the previous vertex is then filtered
 * by deleteWay and either added as an edge, or as an edge pair when two-way, or kept as a
 * non-graph way if it is a named non-highway. The graph lives in a field, so later calls add to
 * the same graph. initialiseRoundabouts runs first because roundabout nodes are replaced by a
 * shared roundabout Location, while roundabout ways themselves are skipped.
 */
package talveno.osm.mapfetch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;

import talveno.osm.Location;
import talveno.osm.Street;

public class MapBuilder {

    /**
     * Compared with the summed Location.distance of a segment, so it is in the same units.
     */
    private static final int MAXIMUM_CYCLING_PATH_LENGTH = 50;
    /**
     * Scales the search length down to the radius used to keep or drop vertices in
     * createNewVertex.
     */
    private static final double GRAPH_SIZE_WEIGHTING = 0.5;
    private OSMXMLParser osmXml;
    private Graph<Location, Street> graph;

    private static final boolean debug = false;

    /**
     * Filled by addNonGraphWay for named ways that are not highways. It is never part of the
     * graph.
     */
    private List<Street> nonGraphWays = new ArrayList<>();

    public MapBuilder(OSMXMLParser osmXml) {
        this.osmXml = osmXml;
    }

    /**
     * Returns all the ways that have been seen that are not used in the graph.
     * This is mostly used to draw additional features
     */
    public Collection<Street> getNonGraphWays() {
        return new ArrayList<>(nonGraphWays);
    }

    public Graph<Location, Street> createCompletedGraph() {
        return createCompletedGraph(new SearchGraphParameters());
    }

    /**
     * Build the graph from the xml with the provided parameters.
     *
     * @return a graph that can be used for the map. If there were no nodes found returns an empty graph
     */
    private Graph<Location, Street> createCompletedGraph(SearchGraphParameters searchGraphParameters) {
        // Created only once, so repeated calls extend the same graph. A pseudograph allows loops
        // and several edges between the same two Locations.
        if (graph == null) {
            // the locations are the vertexes, and the streets are the edges
            // the weighting is the length of the street
            graph = new DirectedWeightedPseudograph<>(Street.class);
        }
        osmXml.initialiseRoundabouts();

        // Seeded with the vertices present when this call starts, keyed by OpenStreetMap ID.
        Map<String, Location> existingLocations = new HashMap<>(); // faster to store locations in a map to check if it exists
        for (Location location : graph.vertexSet()) {
            existingLocations.put(location.getOpenStreetMapID(), location);
        }

        for (OSMXMLParser.Way way : osmXml.getAllWays()) {
            processWay(way, searchGraphParameters, existingLocations);
        }

        return graph;
    }

    private void processWay(OSMXMLParser.Way way, SearchGraphParameters searchGraphParameters, Map<String, Location> existingLocations) {

        if (way.roundabout) {
            return; // don't handle these at the moment
        }

        debug("Processing way " + way.wayID);
        WayCalculations wayCalculations = new WayCalculations();
        Location previousNode = null;
        int nodeNumber = 0;
        for (String ref : way.nodeIDs) {
            debug("Processing node " + ref);

            Location nextNode = osmXml.getLocationById(ref);
            if (nextNode == null) {
                // A way that refers to a node the parser does not hold aborts the whole build.
                throw new IllegalStateException("Missing node: " + ref);
            }

            wayCalculations.streetNodes.add(nextNode);

            if (previousNode != null) {
                wayCalculations.length = wayCalculations.length + previousNode.distance(nextNode);
            }

            boolean lastNodeInWay = (nodeNumber == way.nodeIDs.size() - 1);
            boolean firstNodeInWay = (nodeNumber == 0);

            // For example, in a way A,B,C,D where only C is shared with another way, A, C and D
            // become vertices. B is kept only as an intermediate node of the A to C street.
            if (osmXml.seenNodeMoreThanOnce(ref) || lastNodeInWay || firstNodeInWay) {
                createNewVertex(way, searchGraphParameters, existingLocations, wayCalculations, nextNode, lastNodeInWay);
            }
            previousNode = nextNode;
            nodeNumber++;
        }
    }

    private boolean createNewVertex(OSMXMLParser.Way way, SearchGraphParameters searchGraphParameters, Map<String, Location> existingLocations, WayCalculations wayCalculations, Location nextNode, boolean lastNodeInWay) {
        Location newVertex = nextNode;
        debug("Creating new vertex " + newVertex.getOpenStreetMapID());

        // A node belonging to a roundabout is replaced by the roundabout's Location, so every way
        // meeting it shares one vertex.
        Location roundabout = osmXml.getRoundaboutById(nextNode.getOpenStreetMapID());
        if (roundabout != null) {
            debug("Found roundabout " + roundabout.getOpenStreetMapID() + " for node " + nextNode);
            newVertex = roundabout;
        }

        // For example, a length of 2000 gives 2000 * 0.5 * 5 / 10 = 500, truncated to int.
        int maxDistance = (int) (searchGraphParameters.getLengthInMetres() * GRAPH_SIZE_WEIGHTING * 5.0 / 10.0); // chosen start point to end point of the diagonal to be one quarter of the chosen map size

        if (searchGraphParameters.getLocation() != null && searchGraphParameters.getLengthInMetres() > 0) {
            // A vertex out of range returns before touching wayCalculations, so its length and
            // nodes keep building up into the segment that ends at the next vertex in range.
            if (newVertex.distance(searchGraphParameters.getLocation()) > maxDistance) {
                return false;
            }
        }

        if (!existingLocations.containsKey(newVertex.getOpenStreetMapID())) {
            debug("Added " + newVertex.getOpenStreetMapID() + " to graph");
            graph.addVertex(newVertex);
        } else {
            debug("Not adding vertex " + newVertex.getOpenStreetMapID() + " to map as already exists");
        }

        // The first accepted vertex only becomes the segment start. Later vertices close a
        // segment, and the start moves on only when addSegment returns false. When a segment is
        // deleted, the old start and the running totals stay, so the next segment spans both.
        if ((wayCalculations.previousVertex == null && !lastNodeInWay) || (!addSegment(way, searchGraphParameters, existingLocations, wayCalculations, newVertex))) {
            wayCalculations.previousVertex = newVertex;
            return true;
        }

        return false;
    }

    private boolean addSegment(OSMXMLParser.Way way, SearchGraphParameters searchGraphParameters, Map<String, Location> existingLocations, WayCalculations wayCalculations, Location newVertex) {
        if (wayCalculations.previousVertex == null) {

            // With no earlier accepted vertex, for example when the first node was out of range,
            // or a way of one node, the segment starts from the way's first node without
            // roundabout substitution.
            wayCalculations.previousVertex = osmXml.getLocationById(way.nodeIDs.get(0));

            if (wayCalculations.previousVertex == null) {
                System.out.println("Could not find vertex " + way.nodeIDs.get(0));
                return true;
            }

            if (!existingLocations.containsKey(wayCalculations.previousVertex.getOpenStreetMapID())) {
                graph.addVertex(wayCalculations.previousVertex);
            }
        }
        // Returning true here leaves wayCalculations uncleared, so the deleted stretch is merged
        // into the next segment.
        if (deleteWay(way, searchGraphParameters, wayCalculations.length)) {
            return true;
        }

        // Unnamed non-highway ways are neither added nor cleared, so their nodes and length keep
        // building up for the rest of the way.
        if (way.isHighway()) {
            addNewStreet(graph, way, wayCalculations.length, wayCalculations.streetNodes, wayCalculations.previousVertex, newVertex, searchGraphParameters);
            wayCalculations.clear(); // clear for next street
        } else if (!way.streetName.equals("")) {
            addNonGraphWay(way, wayCalculations.length, wayCalculations.streetNodes, wayCalculations.previousVertex, newVertex);
            wayCalculations.clear(); // clear for next street
        }
        return false;
    }

    /**
     * Per-way state carried between vertices: the current segment start, the nodes passed since
     * it, and their summed distance.
     */
    private static class WayCalculations {
        Location previousVertex;
        List<Location> streetNodes = new ArrayList<>();
        double length;

        /**
         * previousVertex is left alone here because createNewVertex sets it to the vertex that
         * ended this segment.
         */
        void clear() {
            streetNodes.clear();
            length = 0.0;
        }

    }

    private void addNonGraphWay(OSMXMLParser.Way way, double length, List<Location> streetNodes, Location startLocation, Location endLocation) {
        Street street = new Street();
        street.setStartAndEndLocation(startLocation, endLocation);
        setStreetValues(street, way, length, streetNodes, startLocation, endLocation);
        nonGraphWays.add(street);
    }

    /**
     * Drops a segment when cycling on a path longer than MAXIMUM_CYCLING_PATH_LENGTH that is
     * neither tagged for cycling nor grass, or at night on an unpaved way or one open sunrise to
     * sunset. It also drops a motorway-like way unless all highways are included, the search is A
     * to B, it is a cycleway while cycling, or it is a footpath.
     */
    public static boolean deleteWay(OSMXMLParser.Way way, SearchGraphParameters searchGraphParameters, double length) {
        if (
                (searchGraphParameters.isCycling() && way.highwayName.equals("path") && (length > MAXIMUM_CYCLING_PATH_LENGTH) && !way.cyclingTag.equals("yes") && !way.surface.equals("grass"))
                        || (searchGraphParameters.isNightTime() && (way.isUnpaved() || way.openingHours.equals("sunrise-sunset")))
                        || (MapBuilder.isMotorWayTag(way.highwayName)
                        && (!searchGraphParameters.isIncludeAllHighways() && !searchGraphParameters.isAtoB() && !(searchGraphParameters.isCycling() && way.cycleway) && !way.footpath))) {
            return true;
        }
        return false;
    }

    private void addNewStreet(Graph<Location, Street> graph, OSMXMLParser.Way way, double length, List<Location> streetNodes, Location startLocation, Location endLocation, SearchGraphParameters searchGraphParameters) {
        // Matching on way ID between the same endpoints stops a repeated createCompletedGraph call
        // from adding the same street twice.
        Set<Street> existingStreets = graph.getAllEdges(startLocation, endLocation);

        for (Street street : existingStreets) {
            if (street.getId().equals(way.wayID)) {
                debug("Not created as the Street already exists");
                return;
            }
        }

        // With Street.class the graph creates the Street instance itself. Because a pseudograph
        // accepts parallel edges and loops, null is not expected.
        Street newStreet = graph.addEdge(startLocation, endLocation);
        if (newStreet == null) {
            debug("Not created as adding edge failed");

            throw new IllegalStateException("Adding edge failed between " + startLocation + " and " + endLocation + ". This should not happen.");
        }
        setStreetValues(newStreet, way, length, streetNodes, startLocation, endLocation);
        graph.setEdgeWeight(newStreet, length);

        // A reverse edge is added for two-way streets and footpaths, and for any street when all
        // highways are included.
        if (!way.oneWay || way.footpath || searchGraphParameters.isIncludeAllHighways()) {
            Street oppositeStreet = graph.addEdge(newStreet.getEnd(), newStreet.getStart());
            if (oppositeStreet != null) {
                oppositeStreet.copyValues(newStreet);
                // The copy gets the same tags and length but the node list in reverse order, so
                // both directions trace the street from their own start.
                oppositeStreet.setStreetNodesReverse(streetNodes);
                graph.setEdgeWeight(oppositeStreet, length);
            }
        }
    }

    private void setStreetValues(Street newStreet, OSMXMLParser.Way way, double length, List<Location> streetNodes, Location startLocation, Location endLocation) {
        // List.remove(Object) drops the first match of each endpoint, leaving only intermediate
        // nodes. A roundabout endpoint not in the list removes nothing.
        streetNodes.remove(endLocation);
        streetNodes.remove(startLocation);
        newStreet.setName(way.streetName);
        newStreet.setHighwayTag(way.highwayName);
        newStreet.setSurfaceTag(way.surface);
        // Length is truncated, so 12.9 is stored as 12.
        newStreet.setLengthInMetres((int) length);
        newStreet.setId(way.wayID);
        newStreet.setStreetNodes(streetNodes);
        newStreet.setTags(way.tags);
    }

    private void debug(String s) {
        if (debug) System.out.println(s);
    }

    /**
     * Primary roads count as motorway-like here, so deleteWay filters them under the same rule.
     */
    public static boolean isMotorWayTag(String highwayTagValue) {
        return (highwayTagValue.equals("primary") || highwayTagValue.equals("trunk") || highwayTagValue.equals("trunk_link") || highwayTagValue.equals("motorway") || highwayTagValue.equals("motorway_link"));
    }
}
