/*
 * Checks that OnlineSearchService matches place names from a local server's list regardless of
 * case. Each hit gets a view window containing its point. A name with no match gives an empty
 * list.
 */
package talveno.minecraft.terrain3d.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import standin.StandInServer;
import talveno.StandIn;
import talveno.osm.CoordinateImpl;

public class OnlineSearchServiceTest {

    @Test
    public void searchFindsPlacesByNameWithTheirViewWindows() throws Exception {
        // Each line is a name, then latitude and longitude. The first result's name shows that a
        // name may itself contain a comma.
        StandInServer server = StandIn.start(Files.createTempDirectory("search").toFile(), "<osm/>",
                "Echo Point, Katoomba,-33.7327,150.3120\nGovetts Leap, Blackheath,-33.6284,150.3117\nKatoomba Falls,-33.7226,150.3070\n");
        try {
            List<SearchResult> results = new OnlineSearchService().search("katoomba");

            // Two of the three names contain "katoomba" regardless of case, and they come back in
            // list order.
            assertEquals(2, results.size());
            assertEquals("Echo Point, Katoomba", results.get(0).toString());
            assertTrue(results.get(0).getViewWindow().contains(new CoordinateImpl(-33.7327, 150.3120)));
            assertTrue(results.get(1).getViewWindow().contains(new CoordinateImpl(-33.7226, 150.3070)));
            assertTrue(new OnlineSearchService().search("Uluru").isEmpty());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
