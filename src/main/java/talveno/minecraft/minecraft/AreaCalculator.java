/*
 * Breadth-first flood fill over an elevation grid from a start cell, collecting 4-connected cells
 * whose elevation is strictly above a minimum. It returns the cell count and records the region in
 * a mask read through getInarea. It can also copy region elevations into newData. Each call
 * replaces the previous mask.
 */
package talveno.minecraft.minecraft;

import java.util.LinkedList;
import java.util.Queue;

import talveno.minecraft.core.XY;

/**
 * Flood fills from a start point to mark the connected area whose elevation is above a minimum elevation.
 */

public class AreaCalculator {
	private boolean inarea[][];
	
	public int findArea(int x, int y, float[][] data, double minimumElevation, float[][] newData) {
		// Each cell is marked searched the first time it is dequeued, so neighbours queued more
		// than once are dropped cheaply.
		boolean[][] searched = new boolean[data.length][data[0].length];
		this.inarea = new boolean[data.length][data[0].length];
		
		XY startPoint = new XY(x, y);
		Queue<XY> queue = new LinkedList<>();
		queue.add(startPoint);
		
		int result = 0;
		
    	// Starting at 0 means a region with only negative elevations reports 0.
    	double maxElevation = 0.0;
    	
		while (!queue.isEmpty()) {
		    XY p = queue.remove();		    
		    
		    // A start cell at or below the minimum yields a count of 0 and an all-false mask.
		    if (markVisitedAndCheckHeight(data, searched, p, minimumElevation)) {		    	
		    	//Check all axially adjacent pixels
		        queue.add(new XY(p.getX(), p.getY() - 1));
		        queue.add(new XY(p.getX(), p.getY() + 1));		        
		        queue.add(new XY(p.getX() - 1, p.getY()));
		        queue.add(new XY(p.getX() + 1, p.getY()));
		        
		        result++;
		        inarea[p.getX()][p.getY()] = true;
		        if (newData != null) {
			        newData[p.getX()][p.getY()] = data[p.getX()][p.getY()];
		        }
		        maxElevation = Math.max(maxElevation, data[p.getX()][p.getY()]);
		    }
		}
		
		System.out.println("Maximum elevation found is " + maxElevation);
		
		return result;
	}
	
	public boolean[][] getInarea() {
		return inarea;
	}

	private static boolean markVisitedAndCheckHeight(float[][] data, boolean[][] hits, XY point, double minimumElevation) {
		if (point.getX() < 0 || point.getX() >= data.length) {
			return false;
		}				
		if (point.getY() < 0 || point.getY() >= data[point.getX()].length) {
			return false;
		}				
		if (hits[point.getX()][point.getY()]) {
			return false;
		}
				
		hits[point.getX()][point.getY()] = true;
		
		// The cell is marked before the height test, so a cell that is too low is never tested
		// again.
		return (data[point.getX()][point.getY()] > minimumElevation);
	}	
}
