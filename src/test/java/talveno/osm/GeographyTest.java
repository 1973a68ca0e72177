/*
 * JUnit checks that Geography.convertMetresToDegreesLongitude rejects a latitude below -90 and
 * converts 100 m at 45° correctly.
 */
package talveno.osm;

import org.junit.Assert;
import org.junit.Test;

public class GeographyTest {

    @Test(expected = IllegalArgumentException.class)
    public void convertMetresToDegreesLongitudeShouldThrowIfBadLatitude() {
        Geography.convertMetresToDegreesLongitude(-91, 10);
    }

    @Test
    public void testConvertMetresToDegreesLongitude() {
        double test = Geography.convertMetresToDegreesLongitude(45, 100);
        System.out.println(test);
        // The expected value is 100 / (6371009 × cos 45°) rad converted to degrees, checked to
        // within 1e-7.
        Assert.assertEquals("Converted to longitude correctly",0.0012718310153719693,test,0.0000001);
    }

}
