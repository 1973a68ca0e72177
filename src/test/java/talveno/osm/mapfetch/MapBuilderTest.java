/*
 * Parses one small OSM document with OSMXMLParser, builds the street graph with MapBuilder, and
 * checks which ways become edges, their directions and tags, the coordinates read for a node, and
 * that reversing a one-edge walk swaps its ends.
 */
package talveno.osm.mapfetch;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.jgrapht.Graph;
import org.junit.Test;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;

public class MapBuilderTest {
    /**
     * Each element tests a case: node 2 lists lon before lat, way 12 is a building, way 13 a
     * waterway, and relation 20 puts highway and name tags on way 11.
     */
    static final String OSM = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<osm version='0.6'>\n"
            + " <node id='1' lat='-33.70' lon='150.30'><tag k='created_by' v='JOSM'/><tag k='name' v='Tom &amp; Jerry&apos;s'/></node>\n"
            + " <node lon='150.31' lat='-33.71' id='2'/>\n"
            + " <node id='3' lat='-33.72' lon='150.32'/>\n"
            + " <node id='4' lat='-33.73' lon='150.33'/>\n"
            + " <way id='10'><nd ref='1'/><nd ref='2'/><nd ref='3'/><tag k='highway' v='residential'/><tag k='name' v='Main Street'/></way>\n"
            + " <way id='11'><nd ref='3'/><nd ref='4'/><tag k='highway' v='footway'/></way>\n"
            + " <way id='12'><nd ref='1'/><nd ref='4'/><tag k='building' v='yes'/></way>\n"
            + " <way id='13'><nd ref='2'/><nd ref='4'/><tag k='waterway' v='stream'/></way>\n"
            + " <relation id='20'><member type='way' ref='11' role=''/><tag k='highway' v='primary'/><tag k='name' v='Relation Road'/></relation>\n"
            + "</osm>\n";

    @Test
    public void completedGraphHoldsTheStreetsOfTheHighwayWays() {
        OSMXMLParser parser = new OSMXMLParser();
        parser.addToGraph(new ByteArrayInputStream(OSM.getBytes(StandardCharsets.UTF_8)));
        Graph<Location, Street> graph = new MapBuilder(parser).createCompletedGraph();

        // Edges become sorted text keys so one assertion compares the whole graph in any order.
        Set<String> streets = new TreeSet<>();
        for (Street street : graph.edgeSet()) {
            streets.add(street.getId() + " " + street.getHighwayTag() + " '" + street.getName() + "' "
                    + street.getStart().getOpenStreetMapID() + "-" + street.getEnd().getOpenStreetMapID());
        }
        // Each neighbouring node pair gives an edge each way, so way 10 gives 1-2 and 2-3 but no
        // 1-3; way 12 gives none, way 13 takes its waterway value as highway tag, and way 11 keeps
        // footway and an empty name, so the relation's tags are not applied.
        assertEquals(Set.of(
                "10 residential 'Main Street' 1-2", "10 residential 'Main Street' 2-1",
                "10 residential 'Main Street' 2-3", "10 residential 'Main Street' 3-2",
                "11 footway '' 3-4", "11 footway '' 4-3",
                "13 stream '' 2-4", "13 stream '' 4-2"), streets);
        assertEquals(-33.71, parser.getLocationById("2").getLatitude(), 1e-9);
        assertEquals(150.31, parser.getLocationById("2").getLongitude(), 1e-9);
    }

    @Test
    public void reversedWalkRunsFromTheEndBackToTheStart() {
        OSMXMLParser parser = new OSMXMLParser();
        parser.addToGraph(new ByteArrayInputStream(OSM.getBytes(StandardCharsets.UTF_8)));
        Graph<Location, Street> graph = new MapBuilder(parser).createCompletedGraph();
        // getEdge(1, 2) picks way 10's edge from node 1 to node 2, one of the two opposite edges
        // listed above.
        Walk walk = new Walk(graph, graph.getEdge(parser.getLocationById("1"), parser.getLocationById("2")));

        Walk reversed = walk.reverse();

        assertEquals("2", reversed.getStartVertex().getOpenStreetMapID());
        assertEquals("1", reversed.getEndVertex().getOpenStreetMapID());
    }
}
