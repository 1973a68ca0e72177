/*
 * Turns a coordinate inside one 1x1 degree tile into an index on a grid three times finer than the
 * wrapped ElevationBlock. It then returns the mean of the 3x3 fine points around that index. Each
 * fine point reads the source cell at (x/3, y/3), so near a cell border the result blends
 * neighbouring source cells.
 */
package talveno.osm.elevationsrtm;

import talveno.osm.Coordinate;

public class RoundedElevationBlock {

    private ElevationBlock elevationBlock;

    private int rowLengthInPoints;

    public RoundedElevationBlock(ElevationBlock elevationBlock) {
        this.elevationBlock = elevationBlock;
        // each source cell is expanded into 3 points per row for rounding.
        this.rowLengthInPoints = elevationBlock.getRowLengthInPoints() * 3;
    }

    public int getElevation(Coordinate coordinate) {
        Point centre = getIndex(coordinate);

        return averageCell(centre.x, centre.y);
    }

    public Point getIndex(Coordinate coordinate) {
        double lat = coordinate.getLatitude();
        int intLat = (int) Math.floor(lat);
        // Both axes must floor to the tile's own corner, so a coordinate on the next whole degree
        // is rejected.
        if (intLat != getTilelat()) {
            throw new IllegalArgumentException("Latitude " + lat + " does not match tile latitude: " + getTilelat());
        }
        double lng = coordinate.getLongitude();
        int intLng = (int) Math.floor(lng);
        if (intLng != getTilelng()) {
            throw new IllegalArgumentException("Longitude " + lng + " does not match tile longitude: " + getTilelng());
        }

        Point result = new Point();

        result.x = calculateIndex(coordinate.getLongitude());
        if (result.x >= rowLengthInPoints) {
            throw new IllegalStateException("x=" + result.x);
        }

        int inverseY = calculateIndex(coordinate.getLatitude());
        // Row indices grow as latitude falls. With 3603 points per row, the southern edge
        // (inverseY 1) maps to y = 3601.
        result.y = (rowLengthInPoints - 1) - inverseY;
        if (result.y >= rowLengthInPoints) {
            throw new IllegalStateException("y=" + result.y + " Coordinate = " + coordinate);
        }
        return result;
    }

    private int averageCell(int x, int y) {
        int total = 0;
        // The centre's value is used for any neighbour that falls off the grid.
        int defaultValue = getElevationBlockValue(x,y);

        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                total += getValue(x + i, y + j, defaultValue);
            }
        }

        // Integer division truncates. For example, a centre of 100 with three neighbours of 103
        // gives 909 / 9 = 101.
        return total / 9;
    }

    private int getValue(int x, int y, int defaultValue) {
        if (x < 0 || y < 0) {
            return defaultValue;
        }

        // When the centre reads 0, every sample becomes 0, so the average is 0.
        if (defaultValue == 0) { return 0; }

        if (x >= rowLengthInPoints || y >= rowLengthInPoints) {
            return defaultValue;
        }

        return getElevationBlockValue(x, y);
    }

    private int getElevationBlockValue(int x, int y) {
        // Fine indices 0 to 2 map to source cell 0, 3 to 5 to cell 1, and so on.
        return elevationBlock.getElevationAtIndex(x / 3, y / 3);
    }

    int calculateIndex(double coordinateValue) {
        double intValue = Math.floor(coordinateValue);
        double fractional = coordinateValue - intValue;

        // Scales by rowLength - 3 and adds 1 below, so indices run from 1 to rowLength - 2. This
        // leaves a margin of one point for the 3x3 window on each side.
        double fractionalIndex = fractional * (rowLengthInPoints - 3);
        return ((int)Math.round(fractionalIndex)) + 1;
    }

    private int getTilelat() {
        return elevationBlock.getTilelat();
    }

    private int getTilelng() {
        return elevationBlock.getTilelng();
    }

    /**
     * Mutable holder; its package-private fields are read directly by tests.
     */
    public static class Point {
        int x;
        int y;
    }

}
