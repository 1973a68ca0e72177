/*
 * Pairs a node id string with an integer elevation, for use in sets of downloaded elevations;
 * equality and hash use only the node id, so two entries for the same node with different
 * elevations count as one.
 */
package talveno.osm.elevation;

public class ElevationData {
    private String nodeid;
    private int elevation;

    public ElevationData(String nodeid, int elevation) {
        this.nodeid = nodeid;
        this.elevation = elevation;
    }

    public String getNodeID() {
        return nodeid;
    }

    public int getElevation() {
        return elevation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ElevationData)) return false;

        ElevationData that = (ElevationData) o;

        return nodeid.equals(that.nodeid);
    }

    @Override
    public int hashCode() {
        return nodeid.hashCode();
    }

    @Override
    public String toString() {
        return "id=" + nodeid + " elevation = " + elevation;
    }
}
