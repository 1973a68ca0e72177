/*
 * Wraps the raw bytes of one square SRTM tile, a grid of rowLengthInPoints by rowLengthInPoints
 * 16-bit samples stored row by row from the north edge, and maps coordinates inside the tile's
 * one-degree square to grid indices and elevations. getIndex turns a coordinate into an x column
 * from the longitude fraction and a y row from the latitude fraction, flipped so row 0 is the
 * north edge; getElevationAtIndex then reads the two bytes at that cell. Equality and hash use
 * only the tile's south-west corner, not the data.
 */
package talveno.osm.elevationsrtm;

import com.google.common.base.Preconditions;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;

/**
 * Provides access to SRTM data from a single tile
 */
public class ElevationBlock {
    private int tilelat, tilelng;
    private byte[] data;
    private int rowLengthInPoints;

    public ElevationBlock(byte[] data, TilePoint tilePoint, int rowLengthInPoints) {
        this.rowLengthInPoints = rowLengthInPoints;
        // The byte array must hold exactly two bytes per point, e.g. 1201 points per row needs
        // 1201 * 2 * 1201 = 2,884,802 bytes.
        if (data.length != getDataSizeInBytes()) {
            throw new IllegalArgumentException("Data is wrong length: " + data.length);
        }
        this.data = data;
        this.tilelat = tilePoint.getLatitude();
        this.tilelng = tilePoint.getLongitude();
    }

    private int getRowlengthInBytes() {
        return rowLengthInPoints * 2;
    }

    private int getDataSizeInBytes() {
        return getRowlengthInBytes() * rowLengthInPoints;
    }

    public int getElevationAtIndex(int x, int y) {
        Preconditions.checkArgument(x >= 0, "x cannot be negative: " + x);
        Preconditions.checkArgument(x < rowLengthInPoints);
        Preconditions.checkArgument(y >= 0, "y cannot be negative: " + y);
        Preconditions.checkArgument(y < rowLengthInPoints);

        final int firstByteIndex = y * getRowlengthInBytes() + x * 2;
        final byte secondByte = data[firstByteIndex + 1];
        final int secondByteInt = secondByte & 0xff;
        // Big-endian: the first byte keeps its sign and the second is masked to unsigned, so bytes
        // 0x01,0x2C give 1*256+44 = 300 and 0xFF,0xFE give -256+254 = -2.
        return data[firstByteIndex] * 256 + secondByteInt;
    }

    public Point getIndex(Coordinate coordinate) {
        double lat = coordinate.getLatitude();
        int intLat = (int) Math.floor(lat);
        // The coordinate's floor must equal the tile's corner, so the tile covers [tilelat,
        // tilelat+1) and a coordinate exactly on the north or east edge belongs to the next tile.
        if (intLat != tilelat) {
            throw new IllegalArgumentException("Latitude " + lat + " does not match tile latitude: " + tilelat);
        }
        double lng = coordinate.getLongitude();
        int intLng = (int) Math.floor(lng);
        if (intLng != tilelng) {
            throw new IllegalArgumentException("Longitude " + lng + " does not match tile longitude: " + tilelng);
        }

        Point result = new Point();
        result.x = calculateIndex(coordinate.getLongitude());
        if (result.x >= rowLengthInPoints) {
            throw new IllegalStateException("x=" + result.x);
        }
        int inverseY = calculateIndex(coordinate.getLatitude());
        // Rows count down from the north, so with 1201 points latitude -32.0 in tile -32 gives
        // inverseY 0 and y 1200, the bottom row.
        result.y = rowLengthInPoints - 1 - inverseY;
        if (result.y >= rowLengthInPoints) {
            throw new IllegalStateException("y=" + result.y + " Coordinate = " + coordinate);
        }
        return result;
    }

    private int calculateIndex(double coordinateValue) {
        double intValue = Math.floor(coordinateValue);
        double fractional = coordinateValue - intValue;
        // Points sit on both edges, so the spacing is 1/(rowLengthInPoints-1) degree and the
        // nearest point wins, e.g. fraction 0.5 with 1201 points gives 600.
        double fractionalIndex = (fractional) * (rowLengthInPoints - 1);
        return (int) Math.round(fractionalIndex);
    }

    public int getElevation(Coordinate coordinate) {
        final Point point = getIndex(coordinate);
        return getElevationAtIndex(point.x, point.y);
    }

    public byte[] getData() {
        return data;
    }

    public int getRowLengthInPoints() {
        return rowLengthInPoints;
    }

    public static class Point {
        int x;
        int y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ElevationBlock that = (ElevationBlock) o;

        if (tilelat != that.tilelat) return false;
        if (tilelng != that.tilelng) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = tilelat;
        result = 31 * result + tilelng;
        return result;
    }

    @Override
    public String toString() {
        return "Elevation Block " + tilelat + "," + tilelng;
    }

    public int getTilelat() {
        return tilelat;
    }

    public int getTilelng() {
        return tilelng;
    }

    /**
     * Gets the coordinate at an index, where the top left is index 0,0.
     */
    public Coordinate getCoordinateAtIndex(int x, int y) {
        // The edges are rowLengthInPoints - 1 cells apart, as in getIndex, so the last row and
        // column lie on the tile's edges.
        return new CoordinateImpl(tilelat + 1.0 * (this.rowLengthInPoints - 1 - y) / (this.rowLengthInPoints - 1), tilelng + 1.0 * x / (this.rowLengthInPoints - 1));
    }
}
