/*
 * A mutable map point, seemingly for OpenStreetMap nodes, that carries coordinates, an elevation,
 * an id, free-form key/value tags and an optional Street. Identity rests only on the id: two
 * Locations are equal when they share a non-zero id, whatever their coordinates. Tags are created
 * lazily, so getTags is null until the first addTag, while getTagValue and getTagString handle
 * that case themselves. Distances go through CoordinateImpl's haversine formula.
 */
package talveno.osm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Location implements Coordinate, Serializable {
    private double longitude;
    private double latitude;
    /**
     * Set to -1 by the constructor until setElevation is called.
     */
    private int elevation;
    /**
     * 0 means no id has been assigned; negative values come from ids with a "C" prefix in setID.
     */
    private long ID;

    /**
     * Each entry holds a key at index 0 and its value at index 1.
     */
    private List<String[]> tags;

    private Street street;

    public int getElevation() {
        return elevation;
    }
    /**
     * A Location with id 0 is equal only to itself, so unassigned points are never merged with one
     * another.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location location = (Location) o;

        return ID != 0 && ID == location.ID;
    }

    /**
     * Folds the 64-bit id into an int; equal ids give equal hashes, which matches equals.
     */
    @Override
    public int hashCode() {
        return (int)(ID ^ (ID >>> 32));
    }

    public Location(double latitude, double longitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.ID = 0;
        this.elevation = -1;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude + " " + ID;
    }

    /**
     * Takes longitude first, the reverse of the constructor's order.
     */
    public void setLocation(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double distance(Coordinate coordinate) {
        return distance(coordinate.getLongitude(),coordinate.getLatitude());
    }

    private double distance(double longitude, double latitude) {
        return CoordinateImpl.distanceInMetres(this.latitude,this.longitude,latitude,longitude);
    }

    public String getOpenStreetMapID() {
        return Long.toString(ID);
    }

    /**
     * For example, "C123" is stored as -123, and getOpenStreetMapID then returns "-123". Other
     * strings must parse as a long, or Long.parseLong throws.
     */
    public void setID(String ID) {
        if (ID.startsWith("C")) { //e.g. C3599134691
            long id = Long.parseLong(ID.substring(1));
            this.ID = -id;
        } else {
            this.ID = Long.parseLong(ID);
        }
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    /**
     * Duplicate keys are kept as separate entries.
     */
    public void addTag(String key, String value) {
        if (key == null) {
            throw new NullPointerException("key");
        }
        if (value == null) {
            throw new NullPointerException("value");
        }

        if (tags == null) {
            tags = new ArrayList<String[]>();
        }
        tags.add(new String[] {key, value});
    }

    /**
     * Returns the value of the first entry with this key, so a later duplicate never shadows an
     * earlier one; returns null if the key is absent.
     */
    public String getTagValue(String key) {
        if (tags == null) {
            return null;
        }
        for(String[] tag : tags) {
            if (tag[0].equals(key)) {
                return tag[1];
            }
        }
        return null;
    }

    /**
     * Gives an empty string where getTagValue would return null.
     */
    public String getTagString(String key) {
        String result = getTagValue(key);
        return (result == null) ? "" : result;
    }

    @Override
    public double getLatitude() {
        return this.latitude;
    }

    @Override
    public double getLongitude() {
        return this.longitude;
    }

    /**
     * Get the tags of this location or {@code null} if the location has no tags.
     *
     * @return the tags of this location or {@code null}
     */
    public List<String[]> getTags() {
        return this.tags;
    }

    public Street getStreet() {
        return street;
    }

    public void setStreet(Street street) {
        this.street = street;
    }


}
