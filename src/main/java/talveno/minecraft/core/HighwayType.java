/*
 * Defines a fixed set of highway kinds, each with a description, a width in metres and a one-based
 * byte index stored in world block data; lookupHighwayType maps an index back to its instance.
 */
package talveno.minecraft.core;

public class HighwayType
{
	private int widthInMetres;

	//Used as the data value for this HighwayType in the World Block data.  Starts from 1.
	private byte index;

	private String description;

	private HighwayType(String description, int widthInMetres, byte index) {
		this.description = description;
		this.widthInMetres = widthInMetres;
		this.index = index;
	}

	public int getWidthInMetres() { return widthInMetres; }

	public byte getIndex() { return index; }

	public static HighwayType lookupHighwayType(byte index)
	{
		// Zero and negative indices are rejected; e.g. index 3 reads highwayTypes[2], which is
		// STREAM.
		if(index > 0 && index <= highwayTypes.length) {
			return highwayTypes[index-1];
		}
		throw new IllegalArgumentException("Highway type Index out of range: " + index);
	}

	@Override
	public String toString()
	{
		return description;
	}

	public static HighwayType FIRETRAIL = new HighwayType("Fire Trail", 4, (byte)1);
	public static HighwayType WALKING_TRACK = new HighwayType("Walking Track", 2, (byte)2);
	public static HighwayType STREAM = new HighwayType("Stream", 4, (byte)3);
	public static HighwayType RIVER = new HighwayType("River", 10, (byte)4);
	public static HighwayType GPS = new HighwayType("GPS", 2, (byte)5);
	public static HighwayType PAVED_ROAD = new HighwayType("Paved Road", 10, (byte)6);

	/**
	 * Order must match the indices because lookup uses index-1. It is declared after the constants
	 * so they are already set when the array is built.
	 */
	private static HighwayType[] highwayTypes = new HighwayType[]{FIRETRAIL, WALKING_TRACK, STREAM,
			RIVER, GPS, PAVED_ROAD};
}
