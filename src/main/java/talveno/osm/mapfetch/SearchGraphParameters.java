package talveno.osm.mapfetch;

import talveno.osm.Coordinate;

/**
 * What MapBuilder keeps of the parsed ways. The defaults keep the whole map: no centre or size
 * limit, no cycling or night-time filtering.
 */
public class SearchGraphParameters {
    /**
     * This class has no setters, so every instance keeps the defaults: length 0, location null,
     * all flags false.
     */
    private double lengthInMetres;
    private Coordinate location;
    private boolean cycling;
    private boolean nightTime;
    private boolean includeAllHighways;
    private boolean atoB;

    public double getLengthInMetres() {
        return lengthInMetres;
    }

    public Coordinate getLocation() {
        return location;
    }

    public boolean isCycling() {
        return cycling;
    }

    public boolean isNightTime() {
        return nightTime;
    }

    public boolean isIncludeAllHighways() {
        return includeAllHighways;
    }

    public boolean isAtoB() {
        return atoB;
    }
}
