/*
 * Holds a point with latitude, longitude, an elevation, a signed numeric ID and optional key/value
 * tags. Equality and hashing use only the ID, so two Locations with the default ID 0 are equal
 * whatever their positions.
 */
package talveno.minecraft.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
  Models a location, e.g. a trig point or
  a POI.
*/
public class Location implements Coordinate, Serializable
{
	private double longitude;
	private double latitude;
	private int elevation;
	private long ID;
	private List<String[]> tags;

	public int getElevation() {
		return elevation;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Location location = (Location)o;
		return ID == location.ID;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit ID into 32 bits, matching Long.hashCode.
		return (int)(ID ^ (ID >>> 32));
	}

	public Location(double latitude, double longitude) {
		this.longitude = longitude;
		this.latitude = latitude;
		ID = 0;
		// Elevation stays -1 until setElevation is called.
		elevation = -1;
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

	/**
	 * Returns distance in metres.
	 */
	public double distance(Coordinate coordinate) {
		return distance(coordinate.getLongitude(), coordinate.getLatitude());
	}

	/**
	 * Returns distance in metres.
	 */
	private double distance(double longitude, double latitude) {
		return Coordinate.distanceInMetres(this.latitude, this.longitude, latitude, longitude);
	}

	public String getOpenStreetMapID() {
		return Long.toString(this.ID);
	}

	public void setID(String openStreetMapID) {
		// A "C" prefix is stored negated: "C42" becomes -42 and getOpenStreetMapID returns "-42".
		// Non-numeric text throws NumberFormatException.
		if(openStreetMapID.startsWith("C")) {
			long id = Long.parseLong(openStreetMapID.substring(1));
			this.ID = -id;
		} else {
			this.ID = Long.parseLong(openStreetMapID);
		}
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}

	public void addTag(String key, String value) {
		if(tags == null) {
			// Created lazily, so getTags returns null until the first addTag.
			tags = new ArrayList<String[]>();
		}
		tags.add(new String[]{ key, value });
	}

	public String getTagValue(String key) {
		if(tags == null) {
			return null;
		}
		// Linear search; with duplicate keys the earliest value wins.
		for(String[] tag : tags) {
			if(tag[0].equals(key)) {
				return tag[1];
			}
		}
		return null;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	public List<String[]> getTags() {
		return tags;
	}
}
