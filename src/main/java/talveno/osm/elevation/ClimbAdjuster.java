package talveno.osm.elevation;

/**
 * Converts a way's climb into extra equivalent distance in metres, using slope bands from separate
 * climbing and descending tables.
 */
public class ClimbAdjuster {
    // Miles of equivalent distance per 1000 feet climbed or descended, indexed by slope band
    private static final double[] CLIMBING_BLUE = new double[]{4.5, 5.8, 6.7, 7.1, 7.5, 7.7, 7.9, 8.0};
    /**
     * Each descending entry covers one whole percent of downhill slope, starting at 1%. Any slope
     * of 16% or more uses the last entry.
     */
    private static final double[] DESCENDING_BLUE = new double[]{-3.20, -2.70, -2.30, -2.10, -1.80, -1.60, -1.50, -1.40, -1.30, -1.20, -1.10, -1.00, -0.90, -0.90, -0.80, -0.80};

    /**
     * This works out to metres added per metre climbed for each mile per 1000 feet. 1.61 * 328 /
     * 1000 * 1000 / 100 = 5.2808.
     */
    private static double imperialToMetricRatio = calculateImperialToMetricRatio();

    /**
     * Returns how much distance to add due to climb.
     * The slope selects a miles per thousand feet value that says how much distance to add from climbing - which
     * is then turned into a modifier for distance in metres
     *
     * @param wayLengthInMetres the way length in metres
     * @param climbInMetres     the metres climbed (or negative if descending)
     * @return a value in metres to add on to distance to include effort of climbing (or subtract if descending)
     */
    public int getDistanceAdjustment(double wayLengthInMetres, int climbInMetres) {
        // A zero length with a nonzero climb is not rejected. It gives an infinite slope, which
        // lands in the steepest band.
        if (wayLengthInMetres < 0) {
            throw new IllegalArgumentException("Way length is negative: " + wayLengthInMetres);
        }
        // This early return also keeps 0 / 0 = NaN out of calculateSlope.
        if (climbInMetres == 0) {
            return 0;
        }
        final double slope = calculateSlope(wayLengthInMetres, climbInMetres);
        final int result;
        if (slope > 0) {
            result = getExtraClimb(slope, climbInMetres);
        } else {
            result = getDownhillHelp(slope, climbInMetres);
        }
        return result;
    }

    private int getDownhillHelp(double slope, int climbInMetres) {
        // Truncation turns a -3.7% slope into 3, and 3 - 1 gives index 2. Anything gentler than 1%
        // gives -1, so no help is given.
        int index = (int) (-(slope * 100));
        index = index - 1;
        index = Math.min(index, DESCENDING_BLUE.length - 1);
        if (index < 0) {
            return 0;
        }
        final double milesPer1000Feet = DESCENDING_BLUE[index];
        // climbInMetres is negative here, so it is negated to positive. The negative table value
        // then makes the result negative.
        return convertMilesToMetres(-climbInMetres, milesPer1000Feet);
    }

    private int getExtraClimb(double slope, int climbInMetres) {
        final int index;
        // Slopes under 2% add nothing. Each band is 2% wide, and 16% and above uses the last
        // entry.
        if (slope < 0.02) {
            index = -1;
        } else if (slope < 0.04) {
            index = 0;
        } else if (slope < 0.06) {
            index = 1;
        } else if (slope < 0.08) {
            index = 2;
        } else if (slope < 0.1) {
            index = 3;
        } else if (slope < 0.12) {
            index = 4;
        } else if (slope < 0.14) {
            index = 5;
        } else if (slope < 0.16) {
            index = 6;
        } else {
            index = 7;
        }
        if (index < 0) {
            return 0;
        }
        final double milesPer1000Feet = CLIMBING_BLUE[index];
        return convertMilesToMetres(climbInMetres, milesPer1000Feet);
    }

    private int convertMilesToMetres(int climbInMetres, double milesPer1000Feet) {
        // The cast truncates toward zero. For example, 10 m at 4.5 gives 10 * 4.5 * 5.2808 =
        // 237.6, which becomes 237.
        return (int) (climbInMetres * milesPer1000Feet * imperialToMetricRatio);
    }

    private double calculateSlope(double wayLengthInMetres, int climbInMetres) {
        return ((double) climbInMetres) / wayLengthInMetres;
    }

    private static double calculateImperialToMetricRatio() {
        final double kmPer1000Feet = 1.61;
        final double kmPer100Metres = kmPer1000Feet * 328 / 1000;
        final double metresAddedPer100MetresClimbed = kmPer100Metres * 1000;
        return metresAddedPer100MetresClimbed / 100;
    }
}
