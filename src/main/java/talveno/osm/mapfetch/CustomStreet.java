package talveno.osm.mapfetch;

import java.util.List;

import talveno.osm.Location;

/**
 * A street that is not in the OpenStreetMap data: its way ID, its locations in order and the IDs
 * of the nodes it starts and ends at.
 */
public class CustomStreet {
    /**
     * The IDs are strings, so they must be compared with equals, not ==.
     */
    private final String id;
    private final List<Location> locations;
    private final String startId;
    private final String endId;

    public CustomStreet(String id, List<Location> locations, String startId, String endId) {
        this.id = id;
        // The list is stored as given, not copied, so the caller's later changes show here.
        this.locations = locations;
        this.startId = startId;
        this.endId = endId;
    }

    public String getId() {
        return id;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public String getStartId() {
        return startId;
    }

    public String getEndId() {
        return endId;
    }
}
