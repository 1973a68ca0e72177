/*
 * Checks that OSMXMLParser turns an OSM XML stream into kept ways and node locations. Parsing
 * happens once in addToGraph. The parser's stored results are then read through getAllWays,
 * getLocationById and seenNodeMoreThanOnce. initialiseRoundabouts is called only after parsing,
 * and getRoundaboutById is read after it.
 */
package talveno.minecraft.core.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import talveno.minecraft.core.Location;

public class OSMXMLParserTest {
    /**
     * Covers attributes in any order (node 2), escaped entities, a tag to be dropped, a
     * roundabout, a way tagged only as a building, and a relation carrying highway tags for that
     * building way.
     */
    static final String OSM = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<osm version='0.6'>\n"
            + " <node id='1' lat='-33.70' lon='150.30'><tag k='created_by' v='JOSM'/><tag k='name' v='Tom &amp; Jerry&apos;s'/></node>\n"
            + " <node lon='150.31' lat='-33.71' id='2'/>\n"
            + " <node id='3' lat='-33.72' lon='150.32'/>\n"
            + " <way id='10'><nd ref='1'/><nd ref='2'/><nd ref='3'/><tag k='highway' v='residential'/><tag k='name' v='Main Street'/></way>\n"
            + " <way id='11'><nd ref='3'/><nd ref='1'/><tag k='junction' v='roundabout'/><tag k='highway' v='tertiary'/></way>\n"
            + " <way id='12'><nd ref='1'/><nd ref='2'/><tag k='building' v='yes'/></way>\n"
            + " <way id='13'><nd ref='2'/><nd ref='3'/><tag k='waterway' v='stream'/></way>\n"
            + " <relation id='20'><member type='way' ref='12' role=''/><tag k='highway' v='primary'/><tag k='name' v='Relation Road'/></relation>\n"
            + "</osm>\n";

    @Test
    public void parserKeepsNamedAndHighwayWaysWithTheirNodes() {
        OSMXMLParser parser = new OSMXMLParser();
        parser.addToGraph(new ByteArrayInputStream(OSM.getBytes(StandardCharsets.UTF_8)));

        Map<String, String> ways = new TreeMap<>();
        for (OSMXMLParser.Way way : parser.getAllWays()) {
            // Each way becomes one comparable string: its highway value, its quoted street name
            // and its node id list.
            ways.put(way.wayID, way.highwayName + " '" + way.streetName + "' " + way.nodeIDs);
        }
        // Way 12 is absent, so the relation's highway tag is not applied to its member. Way 11 has
        // no name, so its street name is empty. Way 13 shows that a waterway value also lands in
        // highwayName.
        assertEquals(Map.of(
                "10", "residential 'Main Street' [1, 2, 3]",
                "11", "tertiary '' [3, 1]",
                "13", "stream '' [2, 3]"), ways);

        Location node1 = parser.getLocationById("1");
        assertEquals(-33.70, node1.getLatitude(), 1e-9);
        assertEquals(150.30, node1.getLongitude(), 1e-9);
        assertEquals("Tom & Jerry's", node1.getTagValue("name"));
        // Tags other than the name are not kept on the location, so created_by reads as null.
        assertNull(node1.getTagValue("created_by"));
        assertEquals(-33.71, parser.getLocationById("2").getLatitude(), 1e-9);
        // Node 3 is referenced by ways 10, 11 and 13, while node 4 appears nowhere in the data.
        assertTrue(parser.seenNodeMoreThanOnce("3"));
        assertFalse(parser.seenNodeMoreThanOnce("4"));

        parser.initialiseRoundabouts();
        // The roundabout found through node 3, the first node of way 11, carries that way's id
        // negated: -11.
        assertEquals("-11", parser.getRoundaboutById("3").getOpenStreetMapID());
    }
}
