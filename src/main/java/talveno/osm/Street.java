/*
 * Models one directed street segment as a weighted edge in a jgrapht graph, holding its name, way
 * id, highway tag, length, surface flags and raw OpenStreetMap tags. Endpoints come from temporary
 * fields set by setStartAndEndLocation before the edge joins a graph, otherwise from the graph's
 * source and target. The node list always runs from getStart through any intermediate nodes to
 * getEnd, so endpoints must be known before it is built. distanceSquared and getBounds work over
 * that node list, while surface and highway tags together decide paved status and the readable
 * description.
 */
package talveno.osm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jgrapht.graph.DefaultWeightedEdge;

public class Street  extends DefaultWeightedEdge
{	
	private String id = "";
	private String name = "";
	private String highwayTag = "";
	private int lengthInMetres;
	
	private boolean unpaved;
	private boolean paved;
	private List<Location> streetNodes;
	private Map<String, String> tags;
	
	/**
	 * Endpoints used before the edge has a graph source and target; getStart and getEnd prefer
	 * these when set.
	 */
	private Location tempSource;
	private Location tempTarget;
	
	private GeoRectangle bounds;
	

	/**
	 * Minimum squared distance from the coordinate to any segment of the node polyline; the list
	 * holds at least start and end, so there is always one segment.
	 */
	public double distanceSquared(Coordinate coordinate) 
	{
		Location previous = null;
		double result = Double.MAX_VALUE;
		for (Location current : getAllLocations()) 
		{
			if (previous != null)
			{
				double nextDistance = Geography.distToSegmentSquared(coordinate, previous, current);
				result = Math.min(result, nextDistance);
			}
			
			previous = current;
		}
		
		return result;
	}
	
	/**
	 * Allowed only while neither a graph source nor target is set; otherwise throws
	 * IllegalStateException.
	 */
	public void setStartAndEndLocation(Location startLocation, Location endLocation)
	{
		if (getSource() == null && getTarget() == null)
		{
			tempSource = startLocation;
			tempTarget = endLocation;
		} 
		else
		{
			throw new IllegalStateException();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLengthInMetres(int lengthInMetres) {
		this.lengthInMetres = lengthInMetres;
	}
	
	public String toString()
	{
		// Dereferences both endpoints, so it needs them to be set.
		return getName() + " -> WayID:" + getId() + " " + getHighwayTag() + " (" + getStart().getOpenStreetMapID() + " -> " + getEnd().getOpenStreetMapID()+ ") Length=" + getLengthInMetres() + "m";
	}


	public String getHighwayTag() {
		return highwayTag;
	}

	public int getLengthInMetres() {
		return lengthInMetres;
	}

	public void setHighwayTag(String highwayTag) {
		this.highwayTag = highwayTag;
	}
	
	public Location getStart()
	{
		return tempSource != null ? tempSource : (Location)getSource();
	}
	
	public Location getEnd()
	{
		return tempTarget != null ? tempTarget : (Location)getTarget();
	}
	
	/**
	 * With no intermediate nodes set, lazily builds a list of just start and end.
	 */
	public List<Location> getAllLocations()
	{
		if (streetNodes == null)
		{
			setStreetNodes(null);
		}
		
		return streetNodes;
	}

	/**
	 * End elevation minus start; a negative elevation on either end counts as unknown and gives 0,
	 * e.g. start 120 and end 150 give 30, start -1 gives 0.
	 */
	public int getClimb() 
	{
		if (getEnd().getElevation() >= 0 && getStart().getElevation() >= 0)
		{
			return getEnd().getElevation() - getStart().getElevation();
		}
		else
		{
			return 0;
		}
	}

	
	private static final List<String> UNPAVED_SURFACE_TAGS = Arrays.asList("unpaved", "dirt", "gravel", "earth",
																			"fine_gravel", "grass", "ground",
																			"mud", "sand");
	
	private static final List<String> PAVED_SURFACE_TAGS = Arrays.asList("paved", "concrete");
	
	/**
	 * A value in neither list, or null, leaves both flags false, so a street can be neither paved
	 * nor unpaved.
	 */
	public void setSurfaceTag(String surfaceTag)
	{
		//The surface tag can be paved, concrete, dirt.  It can also be missing.  
		unpaved = UNPAVED_SURFACE_TAGS.contains(surfaceTag);
		paved = PAVED_SURFACE_TAGS.contains(surfaceTag);
	}

	/**
	 * Copies attributes only, not endpoints, nodes or bounds; the tags map reference is shared
	 * rather than duplicated.
	 */
	public void copyValues(Street originalStreet) 
	{
		setName(originalStreet.getName());
		setId(originalStreet.getId());
		setHighwayTag(originalStreet.getHighwayTag());
		setLengthInMetres(originalStreet.getLengthInMetres());
		unpaved = originalStreet.unpaved;
		paved = originalStreet.paved;
		setTags(originalStreet.getTags());
	}

	/**
	 * Tracks and paths count as paved only when explicitly tagged paved or concrete; other
	 * highways count as paved unless explicitly unpaved, so an untagged residential street is
	 * paved and an untagged track is not.
	 */
	public boolean isPaved() 
	{
		if (getHighwayTag().equals("track") || getHighwayTag().equals("path"))
		{
			return paved;
		}
		else
		{
			return !unpaved;
		}
	}
	
	public boolean isUnpaved()
	{
		return unpaved;
	}

	public void setUnpaved(boolean unpaved) 
	{
		this.unpaved = unpaved;
	}

	/**
	 * Falls back from name to highway tag to a length text such as "way of length 250".
	 */
	public String getDescription() 
	{
		if (!name.equals(""))
		{
			return name;
		}
		else if (!highwayTag.equals(""))
		{
			return highwayTag;
		}
		else
		{
			return "way of length " + lengthInMetres;
		}
	}

	/**
	 * Gradient in parts per thousand with truncating integer division, e.g. climb 30 over 600 m
	 * gives 50; a zero length throws ArithmeticException.
	 */
	public int getGradient() 
	{
		return getClimb() * 1000 / getLengthInMetres();
	}

	/**
	 * Builds start, then the given nodes in order, then end; null means no intermediate nodes, and
	 * missing endpoints throw IllegalStateException.
	 */
	public void setStreetNodes(Collection<Location> nodes) 
	{
		if (getStart() == null)
		{
			throw new IllegalStateException("getStart() is null");
		}
		
		if (getEnd() == null)
		{
			throw new IllegalStateException("getEnd() is null");
		}
		
		streetNodes = new ArrayList<Location>();
		streetNodes.add(getStart());
		
		if (nodes != null)
		{
			streetNodes.addAll(nodes);
		}
		
		streetNodes.add(getEnd());		
	}

	public Map<String, String> getTags() 
	{
		return tags;
	}

	public void setTags(Map<String, String> tags) 
	{
		this.tags = tags;
	}

	/**
	 * A null argument gives false, and the endpoints must be exactly swapped.
	 */
	public boolean isReverse(Street street) 
	{
		//The reverse street is the one on the other side of the road.  Both sides have the same id
		//but if there are several edges in between it's not a reverse edge.

		return street != null && 
				getId().equals(street.getId()) &&
				getStart().equals(street.getEnd()) &&
				getEnd().equals(street.getStart());
	}

	/**
	 * Reverses a copy, leaving the caller's list unchanged, and setStreetNodes then wraps it with
	 * this edge's own start and end.
	 */
	public void setStreetNodesReverse(List<Location> streetNodes) 
	{
		List<Location> reverseNodes = null;
		if (streetNodes != null)
		{
			reverseNodes = new ArrayList<Location>(streetNodes);
			Collections.reverse(reverseNodes);
		}
		
		setStreetNodes(reverseNodes);
	}

	/**
	 * Order matters: track and path win before the surface test, and unpaved road tags become
	 * "Dirt road" before the unclassified and capitalising cases, e.g. paved "secondary" gives
	 * "Secondary road", gravel "secondary" gives "Dirt road", "footway" stays "footway".
	 */
	public String getHighwayDescription()
	{
		String highwayTag = getHighwayTag();
		
		if (highwayTag.equals("track"))
		{
			return "Fire trail";
		}
		else if (highwayTag.equals("path"))
		{
			return "Walking track";
		}
		else if (!isPaved() && ROAD_HIGHWAY_TAGS.contains(highwayTag))
		{
			return "Dirt road";
		}
		else if (highwayTag.equals("unclassified"))
		{
			return "Road";
		}
		else if (ROAD_HIGHWAY_TAGS.contains(highwayTag))
		{
			//Capitalise it
			return Character.toUpperCase(highwayTag.charAt(0)) + highwayTag.substring(1) + " road";
		}
		else
		{
			return highwayTag;
		}
	}
	
	private static final List<String> ROAD_HIGHWAY_TAGS = Arrays.asList("motorway", "trunk", "primary",
																		"secondary", "tertiary", "unclassified",
																		"residential", "service", 
																		"motorway_link", "trunk_link", "primary_link",
																		"secondary_link", "tertiary_link");
	

	/**
	 * Adjacent means sharing at least one endpoint while being neither the same edge nor its
	 * reverse; a null argument throws at the equals call.
	 */
	public boolean isAdjacent(Street street) 
	{
		if (street.equals(this) || isReverse(street))
		{
			return false;
		}
		else
		{
			return  (getStart().equals(street.getStart()) ||
					getStart().equals(street.getEnd()) ||
					getEnd().equals(street.getStart()) ||
					getEnd().equals(street.getEnd()));
		}
	}

	/**
	 * When both ends are shared, this street's start is returned.
	 */
	public Location getCommonLocation(Street street) 
	{
		if (!isAdjacent(street))
		{
			return null;
		}
		else if (getStart().equals(street.getStart()) || getStart().equals(street.getEnd()))
		{
			return getStart();
		}
		else
		{
			return getEnd();
		}
	}
	
	public boolean isWaterway()
	{
		return getTags() != null && getTags().containsKey("waterway");
	}

	/**
	 * Only an access value of exactly "private" makes this false; a missing map or key, or values
	 * such as "no", give true.
	 */
	public boolean isPublicAccess() 
	{
		boolean result = true;
		if (getTags() != null)
		{
			if (getTags().containsKey("access"))
			{
				String access = getTags().get("access");
				if (access.equals("private"))
				{
					result = false;
				}
			}
		}
		
		return result;
	}

	/**
	 * Parses maxspeed as an integer, giving 0 when absent or not purely numeric, e.g. "60" gives
	 * 60 and "60 mph" gives 0; unlike the other tag readers this needs a non-null tags map.
	 */
	public int getMaximumDrivingSpeed() 
	{
		int result = 0;
		String speedString = getTags().get("maxspeed");
		if (speedString != null)
		{
			try
			{
				result = Integer.parseInt(speedString);
			}
			catch (NumberFormatException exception)
			{
				
			}
		}
		
		return result;
	}

	/**
	 * Empty string when the map or the key is missing.
	 */
	public String getTagValue(String tag) 
	{
		String result = "";
		if (tags != null)
		{
			String tagValue = tags.get(tag);
			if (tagValue != null)
			{
				result = tagValue;
			}
		}
		return result;
	}

	/**
	 * Computed once from the node list and cached.
	 */
	public GeoRectangle getBounds() 
	{
		if (bounds == null)
		{
			bounds = GeoRectangle.getBoundingBox(streetNodes);
		}
		
		return bounds;
	}
}
