/*
 * Renders an elevation grid as an ARGB image reduced by scale, sampling every tenth cell in each
 * direction. Cells with elevation 0 stay transparent.
 */
package talveno.minecraft.minecraft;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class ElevationImage {
	public static final int scale = 10;
	
	public BufferedImage createImage(float[][] data, int minValue, 
			int maxValue) {
		
		System.out.println("MinElevation=" + minValue + " MaxElevation = " + maxValue);
				
		// Integer division drops partial blocks: 1005 cells give 100 pixels, and the sample at
		// 1000 is skipped by the bounds check.
		BufferedImage result = new BufferedImage(data.length / scale, data[0].length / scale, BufferedImage.TYPE_INT_ARGB);							
		for (int x=0;x<data.length;x+=scale) {
			for (int y=0;y<data[x].length;y+=scale) { 
				int xx = x / scale;
				int yy = y / scale;
				if (xx >=0 && xx < result.getWidth() && yy >=0 && yy < result.getHeight()) {
					if (data[x][y] != 0) {
						result.setRGB(x/scale, y/scale, getColor(data[x][y], minValue,  maxValue));
					}
				}
			}
		}
		
		return result;
	}
	
	private int getColor(double elevation, int minElevation, int maxElevation) {
		elevation = Math.floor(elevation);
		elevation = Math.max(elevation, minElevation);
		elevation = Math.min(elevation, maxElevation);
		double intensity = (elevation - minElevation) / (maxElevation - minElevation);
		
		// The ramp runs from blue to green to red: intensity 0 gives blue 255, 0.5 gives raw 255
		// and pure green, and 1 gives raw 511 and pure red.
		int rawValue = (int) (intensity * 511);
		int red = Math.max(rawValue - 256, 0);
		
		int greenMax = Math.min(255 - red, 255);
		int green = Math.min(greenMax, rawValue);
		
		int blueMax = Math.min(255 - (red + green), 255);
		int blue = Math.max(blueMax, 0);
		
		return new Color(red, green, blue, 255).getRGB();
	}

	

	

}
