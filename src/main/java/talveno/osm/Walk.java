/*
 * Represents a path through the street graph as its edges, the matching locations (first edge's
 * start, then each edge's end) and a total weight. addToWalk and add return new Walk objects
 * instead of changing this one. reverse looks up, for each edge, the opposite-direction graph edge
 * with the same way id. Total climb is computed on first request and cached, with -1 meaning not
 * yet computed.
 */
package talveno.osm;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jgrapht.Graph;

public class Walk
{
	private final List<Street> edgeList;
 	private final double weight;
 	private Graph<Location, Street> graph;
 	private int climb;
 	private final List<Location> locations;


	/**
	 * A walk of one street, its weight read from the graph.
	 */
	public Walk(Graph<Location, Street> graph, Street street)
	{
		init(graph);
		
		if (street == null)
		{
			throw new NullPointerException("street");
		}
		
		edgeList = new ArrayList<Street>();
		edgeList.add(street);
		locations = calculateLocations(edgeList);
		weight = graph.getEdgeWeight(street);
	}	
	
	
	/**
	 * Null locations are derived from the edges; a given locations list is stored as is while the
	 * edge list is copied.
	 */
	public Walk(Graph<Location, Street> graph, List<Street> edgeList, List<Location> locations, double weight) 
	{
		init(graph);
		
		this.locations = (locations != null ? locations : calculateLocations(edgeList));
		this.weight = weight;
		this.edgeList = new ArrayList<Street>(edgeList);
	}

	/**
	 * Shares the graph and recomputes locations from the edges.
	 */
	public static Walk copyWalk(Walk walk)
	{
		return new Walk(walk.graph, walk.getEdgeList(), null, walk.getWeight());
	}

	private void init(Graph<Location, Street> graph) 
	{
		this.graph = graph;
		climb = -1;
	}


	/**
	 * The street must end at nextLocation; weight accumulates, e.g. 120.5 plus 30 gives 150.5.
	 */
	public Walk addToWalk(Graph<Location, Street> graph, Location nextLocation, Street street, double edgeWeight) 
	{
		if (street == null)
		{
			throw new NullPointerException("street");
		}
		
		if (!nextLocation.equals(street.getEnd()))
		{
			throw new IllegalArgumentException("BUG! Next location should be at end of street. ");
		}
		
		List<Street> edges = new ArrayList<Street>(getEdgeList());
		edges.add(street);
		
		List<Location> locations = new ArrayList<Location>(this.locations);
		locations.add(nextLocation);
		
		return new Walk(graph, edges, locations, getWeight() + edgeWeight);
	}
	
	public double getWeight() 
  	{
  		return weight;
  	}

	/**
	 * Throws when the walk has no locations, which happens for an empty edge list.
	 */
	public Location getStartVertex()
	{
		return locations.get(0);
	}


	public List<Street> getEdgeList()
	{
		return edgeList;
	}


	public boolean visits(Location location) 
	{
		return locations.contains(location);
	}
	
	/**
	 * Linear scan matching by OpenStreetMap id string.
	 */
	private boolean visits(String openStreetMapID) 
	{
		for (Location location : getLocations())
		{
			if (location.getOpenStreetMapID().equals(openStreetMapID))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Each id in the collection is counted when visited, so duplicates count more than once.
	 */
	public int commonVertices(Collection<String> walk)
	{
		int result = 0;
		for (String openStreetMapID : walk)
		{
			if (visits(openStreetMapID))
			{
				result++;
			}
		}
		
		return result;
	}
	
	/**
	 * Sums rises between successive positive elevations, skipping zero or negative ones without
	 * moving the baseline; elevations 100, 0, 130, 120, 150 give 30 plus 30, so 60.
	 */
	public int getTotalClimb()
	{
		if (climb < 0)
		{
			int result = 0;
			int previousElevation = getStartVertex().getElevation();
			for (Location location : getLocations())
			{
				int nextElevation = location.getElevation();
				if (nextElevation > 0)
				{
					int climb = Math.max(0, nextElevation - previousElevation);
					result += climb;
					previousElevation = nextElevation;
				}
			}
			
			climb = result;
		}
		
		return climb;
	}


	/**
	 * Recomputed on every call from the street lengths.
	 */
	public int getLengthInMetres()
	{
		int result = 0;
		for (Street street : getEdgeList())
		{
			result += street.getLengthInMetres();
		}
	
		return result;
	}


	private List<Location> getLocations() 
	{
		return locations;
	}


	/**
	 * Assumes each street starts where the previous one ends.
	 */
	private List<Location> calculateLocations(List<Street> streets) 
	{
		List<Location> result = new ArrayList<Location>();
		if (streets.isEmpty())
		{
			return result;
		}
		
		result.add(streets.get(0).getStart());
		for (Street street : streets)
		{
			result.add(street.getEnd());
		}
		
		return result;
	}


	/**
	 * The new weight sums graph weights of the found edges, so it can differ from this walk's
	 * weight; a missing match throws IllegalStateException.
	 */
	public Walk reverse() 
	{
		List<Street> edges = new ArrayList<Street>();
		double length = 0;
		
		for (Street street : Lists.reverse(getEdgeList()))
		{
			Set<Street> allReverseEdges = graph.getAllEdges(street.getEnd(), street.getStart());
			if (allReverseEdges.isEmpty())
			{
				throw new IllegalStateException("No edges found from " + street.getEnd() + " to " + street.getStart());
			}
			
			boolean found = false;
			for(Street possibleStreet : allReverseEdges)
			{
				//There can be more than one edge between two locations if locations share a common edge.
				if (possibleStreet.getId().equals(street.getId()))
				{
					edges.add(possibleStreet);
					length += graph.getEdgeWeight(possibleStreet);
					found = true;
					break;
				}
			}
			
			if (!found)
			{
				throw new IllegalStateException("No edge found from " + street.getEnd() + " to " + street.getStart() +  " with id " + street.getId() + ". " + allReverseEdges.size() + " edges WERE found but none had correct id");
			}
		}
		
		// Locations are copied in reverse order, matching the reversed edges.
		return new Walk(graph, edges, new ArrayList<>(Lists.reverse(locations)), length);
	}


	/**
	 * An empty other walk returns this object; otherwise each street is appended with its graph
	 * weight, not the other walk's stored weight.
	 */
	public Walk add(Walk walk) 
	{
		if (walk.getLocations().isEmpty())
		{
			return this;
		}
		else if (!walk.getStartVertex().equals(getEndVertex()))
		{
			throw new IllegalArgumentException("Walk start location " + walk.getStartVertex() + " does not equal end location of this walk: " + getEndVertex());
		}
		
		Walk result = this;
		for (Street street : walk.getEdgeList())
		{
			result = result.addToWalk(graph, street.getEnd(), street, graph.getEdgeWeight(street));
		}
		
		return result;
	}


	public Location getEndVertex() 
	{
		return locations.get(locations.size() - 1);
	}


	public List<String> getOpenStreetMapIDs() 
	{
		List<String> result = new ArrayList<String>();
		for(Location location : getLocations())
		{
			result.add(location.getOpenStreetMapID());
		}
		
		return result;
	}


	/**
	 * Throws IndexOutOfBoundsException on an empty edge list.
	 */
	public Street getLastStreet()
	{
		return getEdgeList().get(getEdgeList().size() - 1);
	}


	/**
	 * Only each edge's start, so the final end vertex is left out, e.g. A to B to C gives A, B.
	 */
	public List<Location> getAllLocations() 
	{
		List<Location> result = new ArrayList<Location>();
		for (Street street : getEdgeList())
		{
			result.add(street.getStart());
		}
		
		return result;
	}

	public String toString()
	{
		return edgeList.toString();
	}


	/**
	 * Covers walk locations only, not intermediate street nodes.
	 */
	public GeoRectangle getBoundingBox() 
	{
		return GeoRectangle.getBoundingBox(locations);
	}
}
