package talveno.minecraft.terrain3d.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import talveno.minecraft.core.ArcAsciiFileHeader;
import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.terrain3d.Translate;
import talveno.osm.Coordinate;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

/**
 * Outlines on the map the footprint of each data tile of a world. The corners are worked out once,
 * from the tile names, since the projection is slow.
 */
public class MapOutliner implements MapPanelPainter {
	private final Color colour;
	private final List<Coordinate[]> tiles = new ArrayList<>();

	public MapOutliner(Color colour, Predicate<String> fileFilter, Collection<String> files, CoordinateTranslator translator) {
		this.colour = colour;
		// Without a translator there is no projection to GPS, so this outliner paints nothing.
		if (translator == null) {
			return;
		}
		for (String file : files) {
			if (!fileFilter.test(file)) {
				continue;
			}
			ArcAsciiFileHeader header;
			try {
				header = ArcAsciiFileHeader.getHeaderFromPng(file);
			}
			catch (RuntimeException e) {
				System.out.println("Not a tile name: " + file);
				continue;
			}
			int minX = header.getXllcorner();
			int minY = header.getYllcorner();
			// The extent is in projected units: 1000 columns of 2 m from x 250000 ends at 252000.
			int maxX = minX + header.getNumberOfColumns() * header.getCellSize();
			int maxY = minY + header.getNumberOfRows() * header.getCellSize();
			// Projected tiles are not aligned with latitude and longitude, so all four corners.
			tiles.add(new Coordinate[] { Translate.toOsm(translator.convertAscToGps(minX, minY)), Translate.toOsm(translator.convertAscToGps(maxX, minY)),
					Translate.toOsm(translator.convertAscToGps(maxX, maxY)), Translate.toOsm(translator.convertAscToGps(minX, maxY)) });
		}
	}

	@Override
	public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
		g2.setColor(colour);
		for (Coordinate[] corners : tiles) {
			for (int i = 0; i < corners.length; i++) {
				// The modulo closes the outline: with four corners, the last line runs from corner
				// 3 back to corner 0.
				mapPanel.drawLine(g2, corners[i], corners[(i + 1) % corners.length]);
			}
		}
	}
}
