package talveno.minecraft.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.morbz.minecraft.blocks.CustomBlock;
import net.morbz.minecraft.blocks.DirtBlock;
import net.morbz.minecraft.blocks.IBlock;
import net.morbz.minecraft.blocks.Material;
import net.morbz.minecraft.blocks.SandstoneBlock;
import net.morbz.minecraft.blocks.StoneBlock;
import net.morbz.minecraft.level.FlatGenerator;
import net.morbz.minecraft.level.GameType;
import net.morbz.minecraft.level.IGenerator;
import net.morbz.minecraft.level.Level;
import net.morbz.minecraft.world.Chunk;
import net.morbz.minecraft.world.World;

import talveno.CodeTimer;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.Location;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.WaterCourseFinder;
import talveno.minecraft.core.osm.OSMFeatureAdder;
import talveno.minecraft.core.osm.OSMXMLParser;
import talveno.minecraft.terrain3d.GPXReader;
import talveno.minecraft.terrain3d.Translate;
import talveno.osm.mapfetch.OSMOverpassMapDownloader;

/**
 * Responsible for creating the Minecraft World and converting the input terrain data into the
 * correct block types.
 *
 */
public class ElvisWorldGenerator {
	private static final int GROUND_THICKNESS = 2;

	private TerrainDataMinecraft terrainData;
	private File directoryWithFiles;
	private PrintStream outputWriter = System.out;
	
	private boolean addOSMFeatures = true;
	private boolean addVegetation = true;
	private boolean addGPXTracks = true;
	
	private CodeTimer codetimer;
	
	/**
	 * Minecraft's highest build height; terrain and spawn are capped here.
	 */
	private static final int MAX_ALLOWED_ELEVATION = 255;
	
	/**
	 * Calculates the terrain from the given directory and sets up the variables to build
	 * Minecraft blocks.
	 */
	public ElvisWorldGenerator(File directoryWithFiles, int cellSizeOverride) throws IOException {
		terrainData = new TerrainDataMinecraft(directoryWithFiles, cellSizeOverride);
		this.directoryWithFiles = directoryWithFiles;
	}
	
	/**
	 * Constructor with already initialised terrain data
	 */
	public ElvisWorldGenerator(File directoryWithFiles, TerrainDataMinecraft terrainData) {
		this.terrainData = terrainData;
		this.directoryWithFiles = directoryWithFiles;		
	}

	public List<Coordinate> getWaterCourse(Coordinate startCoordinates) {
		WaterCourseFinder waterCourseFinder = new WaterCourseFinder(terrainData.getData(), terrainData.getCellSize());
		Point startPoint = terrainData.translateGPSToLocalCoordinate(startCoordinates);
		List<Point> routePoints = waterCourseFinder.findCourse(startPoint.getX(), startPoint.getY());
		
		List<Coordinate> coordinates = new ArrayList<>();
		for (Point point : routePoints) {
			coordinates.add(terrainData.translateLocalCoordinateToGPS(point.getX(), point.getY()));
		}
		
		return coordinates;
	}
	
	/**
	 * Generates a world from the provided data point cloud and terrain data.
	 * @param worldName name of the world level.
	 * @param favourSummits if true, will adjust terrain data so that the peaks are at maximum world height. This allows vegetation to fit 
	 * on the mountain as well as terrain.
	 * @return A Minecraft World object that can then be saved.
	 */
	public World createWorld(String worldName, boolean favourSummits) {
System.gc();
System.out.println("CreateWorld start");
printMem();		
		codetimer = new CodeTimer("Generate World");
	
		World world = createBaseMinecraftWorld(worldName);
		codetimer.addTime("Create Base World");

VegetationGenerator treeAdder = null;
		if (addVegetation) {
			try {
				treeAdder = new VegetationGenerator(terrainData, directoryWithFiles);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}		
			
			
			codetimer.addTime("Read Point Cloud files");
		}

System.gc();
System.out.println("Add Vegetation");
printMem();
		
		int cellSize = terrainData.getCellSize();
		//Minecraft has a maximum terrain height of 255. We want to get to the highest point (the highest position is either the highest 
		//elevation in the terrain, or the highest vegetation point, whichever is higher). If more than 255, the terrain is offset downwards.
		float maxElevation = calculateMaxElevation(treeAdder) / cellSize;
		printMessage("Max Elevation = " + maxElevation);
		
		
System.gc();
System.out.println("Calculate max elevation");
printMem();			
		codetimer.addTime("Get max elevation");
		
		//cutoff is the number of cells that we will adjust, so all elevations are offset by this amount.
		int cutoff = favourSummits ? (int) (maxElevation - MAX_ALLOWED_ELEVATION) : (int) (terrainData.getMinElevation()) / cellSize;
		cutoff = Math.max(0, cutoff);

		
		boolean[][] trunks = null;
		boolean[][] water = null;
		
		if (treeAdder != null) {
			try {
				trunks = treeAdder.addTrees(world, this, cutoff);
			} 
			catch (Exception e) {
				throw new RuntimeException(e);
			}		
			water = treeAdder.getWater();				
	
			codetimer.addTime("Add Trees");
		}

System.gc();
System.out.println("Added trees");
printMem();		
		
		Long2ObjectMap<HighwayType> osmBlocks = null;
		if (addOSMFeatures || addGPXTracks) {
			osmBlocks = new Long2ObjectOpenHashMap<>();
			try {
				if (addOSMFeatures) {
					OSMXMLParser osmxmlParser = new OSMXMLParser();
					String xml = new OSMOverpassMapDownloader(30_000).getXML(Translate.toOsm(terrainData.getBounds()));
					osmxmlParser.addToGraph(new ByteArrayInputStream(xml.getBytes()));
					for (OSMXMLParser.Way way : osmxmlParser.getAllWays()) {
						List<Location> route = new ArrayList<>();
						for (String nodeId : way.nodeIDs) {
							route.add(osmxmlParser.getLocationById(nodeId));
						}
						addRoute(osmBlocks, route, getHighwayType(way.highwayName));
					}
				}
				File[] gpxFiles = addGPXTracks ? directoryWithFiles.listFiles((dir, name) -> name.endsWith(".gpx")) : new File[0];
				for (File gpxFile : gpxFiles) {
					for (List<Location> track : GPXReader.getCoordinatesFromGPX(gpxFile)) {
						addRoute(osmBlocks, track, HighwayType.GPS);
					}
				}
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		codetimer.addTime("OSM Features");

System.gc();
System.out.println("Added OSM Features");
printMem();
		
		int maxElevationAssigned = 0;
		final int BRICK_SLAB = 4;
		CustomBlock halfBlock = new CustomBlock(Material.STONE_SLAB.getValue(), BRICK_SLAB, 0);
		IBlock trunkBlock = new CustomBlock(Material.LOG.getValue(), 0, 0);
		
		float[][] data = terrainData.getData();
		
System.gc();		
System.out.println("About to start adding data");
printMem();		
		
		for (int x=0;x<data.length;x++) {
			for (int y=0;y<data[x].length;y++) {				
				
									
				// Zero elevation is treated as no data and the column left empty.
				if (data[x][y] != 0) {
					float adjustedElevation = getMinecraftElevation(x, y, cutoff);				
					int elevation = (int) adjustedElevation;
					
					maxElevationAssigned = Math.max(maxElevationAssigned, elevation);
					int minimumAdjacentElevation = getMinimumAdjacentElevation(x, y, cutoff);
					
					//Determine how deep to dig below the surface
					int startElevation = Math.max(0, minimumAdjacentElevation - GROUND_THICKNESS);
					boolean isTrunk = trunks != null && trunks[x][y];
					
					//Fill in the blocks from the start elevation to the current point's elevation.
					//Add a special block at the highest point to help smooth the contours.
					for (int z=startElevation;z<=elevation;z++) {
						boolean isSurfaceBlock = z == elevation;
						
						// A fractional part below 0.5 gets a slab instead of a full block, halving
						// the step between columns.
						boolean isHalfBlock = isSurfaceBlock && adjustedElevation - elevation < 0.5f;
						
						
							
						//This is the block we will eventually add
						IBlock blockType = SandstoneBlock.NORMAL; 			//This is a deep block
						
						if (isSurfaceBlock) {
							//Place a dirt block as the top block of this column. 
							blockType = isHalfBlock ? halfBlock : DirtBlock.DIRT;

							//Change the dirt block into a route if one exists in this location.
							if (osmBlocks != null) {
								// Row-major index with y as the row; computed as an int before
								// widening to long, so it overflows past about 2^31 cells.
								long index = y *  terrainData.getData().length + x;
								HighwayType highwayType = osmBlocks.get(index);								
								if (highwayType != null) {
									blockType = isHalfBlock ? highwayType.getSlabBlock() : highwayType.getBlock();																				
								}
							}
							
							//Override any existing block if a tree is present at this point.
							if (isTrunk && isHalfBlock) {
								blockType = trunkBlock;
							}
							
							// The continue only skips the surface block, which is the last
							// iteration anyway.
							if (water != null && water[x][y]) {
								//Leave the surface block empty where there is water.
								continue;
							}
						}
						
						world.setBlock(x, z, y, blockType);
					}							
					
					//Add a granite block at the bottom of the column
					if (elevation > GROUND_THICKNESS) {
						world.setBlock(x, 0, y, StoneBlock.GRANITE);
					}
				}
			}
			
			printMessage("x="+x);
			if (x % 500 == 0) {
printMem();
			}
		}

		codetimer.addTime("Add Terrain blocks");
		printMessage("MaxElevationAssigned = " + maxElevationAssigned);

System.out.println("Finished generating world");
System.out.println(codetimer);
printMem();

System.out.println("Chunk instances = "+Chunk.instances);		
		return world;
	}

	/**
	 * Path, footway and steps are walking tracks, a track is a firetrail, streams and rivers are
	 * water; any other non-empty tag is a paved road, and an empty tag gives null.
	 */
	private static HighwayType getHighwayType(String highwayTag) {
		HighwayType highwayType = null;
		if (highwayTag.equals("path") || highwayTag.equals("footway") || highwayTag.equals("steps")) {
			highwayType = HighwayType.WALKING_TRACK;
		} else if (highwayTag.equals("stream")) {
			highwayType = HighwayType.STREAM;
		} else if (highwayTag.equals("river")) {
			highwayType = HighwayType.RIVER;
		} else if (highwayTag.equals("track")) {
			highwayType = HighwayType.FIRETRAIL;
		} else if (!highwayTag.isEmpty()) {
			highwayType = HighwayType.PAVED_ROAD;
		}
		return highwayType;
	}

	/**
	 * Joins consecutive points of the route by lines of cells and paints each cell with a square
	 * brush of the type's width in cells, keyed y * width + x; cells outside the grid are skipped.
	 */
	private void addRoute(Long2ObjectMap<HighwayType> osmBlocks, List<Location> route, HighwayType highwayType) {
		if (highwayType == null) {
			return;
		}
		int brushSize = Math.max(1, highwayType.getWidthInMetres() / terrainData.getCellSize());
		for (int i = 1; i < route.size(); i++) {
			Point start = terrainData.translateGPSToLocalCoordinate(route.get(i - 1));
			Point end = terrainData.translateGPSToLocalCoordinate(route.get(i));
			for (Point point : OSMFeatureAdder.getPointsBetween(start.getX(), start.getY(), end.getX(), end.getY())) {
				for (int x = point.getX() - brushSize / 2; x < point.getX() - brushSize / 2 + brushSize; x++) {
					for (int y = point.getY() - brushSize / 2; y < point.getY() - brushSize / 2 + brushSize; y++) {
						if (terrainData.contains(x, y)) {
							osmBlocks.put(y * terrainData.getWidth() + x, highwayType);
						}
					}
				}
			}
		}
	}

	public static void printMem() {
		System.out.println("Total Memory = " + formatRam(Runtime.getRuntime().totalMemory()));
		System.out.println("Free Memory = " + formatRam(Runtime.getRuntime().freeMemory()));
		System.out.println("Used Memory = " + formatRam(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
		System.out.println();
	}

	private static String formatRam(long bytes) {
		return (bytes / 1048576) + "MB"; //1024^2
	}

	private float calculateMaxElevation(VegetationGenerator treeAdder) {
		//Gets the max elevation so we can adjust by the correct amount.
		float maxElevation = terrainData.getMaxElevation();
		if (treeAdder != null) {
			float maxLidarElevation = Math.max(maxElevation, treeAdder.getMaxLidarElevation());
			if (maxLidarElevation > maxElevation) {
				float maxTreeHeightInMetres = (maxLidarElevation - maxElevation);
				// Vegetation can raise the summit estimate by at most 50 metres.
				float treeAdjustInMetres = Math.min(maxTreeHeightInMetres, 50);
				maxElevation += treeAdjustInMetres;
			}
		}
		return maxElevation;
	}

	private void printMessage(String message) {
		outputWriter.println(message);				
	}
	
	/**
	 * Returns -1 outside the grid; negative raw elevations count as 0.
	 */
	public float getMinecraftElevation(int x, int y, int cutoff) {
		float[][] data = terrainData.getData();
		
		if (x < 0 || x >= data.length) {
			return -1;
		}
		if (y < 0 || y >= data[x].length) {
			return -1;
		}
		
		float rawElevation = Math.max(data[x][y], 0);
		return getMinecraftElevation(rawElevation, cutoff);
	}
	
	/**
	 * Result is clamped to 0..255 after shifting down by cutoff cells.
	 */
	public float getMinecraftElevation(float realElevation, int cutoff) {
		float scaledElevation = realElevation / terrainData.getCellSize();
		float adjustedElevation = scaledElevation - cutoff;
		adjustedElevation = Math.max(adjustedElevation, 0);			
		adjustedElevation = Math.min(adjustedElevation, MAX_ALLOWED_ELEVATION);		
		return adjustedElevation;
	}
	
	/**
	 * Gets the minimum elevation from the given point and all squares adjacent to it.
	 * @return the lowest Minecraft elevation found
	 */
	private int getMinimumAdjacentElevation(int x, int y, int cutoff) {
		int result = Integer.MAX_VALUE;
		float[][] data = terrainData.getData();
		for (int i=-1;i<=1;i++) {
			for (int j=-1;j<=1;j++) {
				int xx = x + i;
				int yy = y + j;
				// Bounds use data[0].length, assuming all rows have the same length.
				if (xx >= 0 && yy >= 0 && xx < data.length && yy < data[0].length) {
					result = Math.min(result, (int) getMinecraftElevation(xx, yy, cutoff));
				}
			}
		}
		
		return result;
	}
	
	private World createBaseMinecraftWorld(String name) {		
		IGenerator generator = new FlatGenerator();
		Level level = new Level(name, generator);
		level.setGameType(GameType.CREATIVE);
		level.setAllowCommands(true);
		level.setMapFeatures(false);
		
		//Set spawn point 25 cells in from the bottom left corner.
		Point spawnPoint = new Point(25, terrainData.getData()[0].length - 25);
		level.setSpawnPoint(spawnPoint.getX(), MAX_ALLOWED_ELEVATION, spawnPoint.getY());
		
		return new World(level);
	}

	public void setOutputWriter(PrintStream outputWriter) {
		this.outputWriter = outputWriter;
	}
	
	public void setAddOSMFeatures(boolean value) {
		this.addOSMFeatures = value;
	}
	
	public void setAddVegetation(boolean value) {
		this.addVegetation = value;
	}
	
	/**
	 * Set to false to ignore GPX tracks and instead draw on top of the existing lidar elevation data.
	 */
	public void setAddGPXTracks(boolean value) {
		this.addGPXTracks = value;
	}
}
