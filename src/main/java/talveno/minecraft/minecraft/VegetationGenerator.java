/*
 * Reads the .las point clouds in a directory and places their non-ground points onto the terrain
 * grid of TerrainDataMinecraft. The points are used either to collect raw elevations per cell, or
 * to put leaf, grass, water and plank blocks into a World and then log trunks under local canopy
 * peaks. Each cell's canopy height is the highest point elevation in it, and the tree height is
 * that minus the terrain elevation. The canopy and tree height grids exist only when at least one
 * file was found, so addTrees and getTallestTreesInArea check for an empty file list first.
 * getWater and getTrees return null until addTrees has run, because that call sets the water grid
 * and, through calculateTrunks, the tree list.
 */
package talveno.minecraft.minecraft;

import com.github.mreutegg.laszip4j.LASHeader;
import com.github.mreutegg.laszip4j.LASPoint;
import com.github.mreutegg.laszip4j.LASReader;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import net.morbz.minecraft.blocks.CustomBlock;
import net.morbz.minecraft.blocks.IBlock;
import net.morbz.minecraft.blocks.Material;
import net.morbz.minecraft.blocks.PlanksBlock;
import net.morbz.minecraft.blocks.SimpleBlock;
import net.morbz.minecraft.blocks.states.WoodState;
import net.morbz.minecraft.world.World;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.Point;

public class VegetationGenerator {
    /**
     * Canopy-minus-ground differences above this are treated as outliers. calculateTreeHeights and
     * addTrees store them as 0, and calculateTrunks adds no tree for them; it is in the same units
     * as terrain elevations and scaled LAS z values.
     */
    private static final int MAXIMUM_TREE_HEIGHT = 110;

    /**
     * One reader per file; every pass below calls getPoints again and re-reads all points.
     */
    private List<LASReader> pointCloudFiles;
    /**
     * True where a WATER-class point fell in the cell; null until addTrees runs, and replaced by a
     * new grid on each call.
     */
    private boolean[][] water;
    private TerrainDataMinecraft terrainData;
    /**
     * Highest point z per cell, starting at 0, so a cell with no points, or only negative ones,
     * stays 0. Updates only raise values, so passes over the same files leave it unchanged.
     */
    private float[][] canopyHeights;
    private float[][] treeHeights;
    private List<Tree> trees;

    /**
     * Classification codes compared with LASPoint.getClassification; they follow the ASPRS LAS
     * class numbering, and points of any other class count as the default oak leaves in addTrees.
     */
    static final short GROUND = 2;
    static final short LOW_VEGETATION = 3;
    static final short MEDIUM_VEGETATION = 4;
    static final short HIGH_VEGETATION = 5;
    static final short BUILDING = 6;
    static final short WATER = 9;

    /**
     * The grids take the terrain's dimensions but stay null when the directory has no .las files;
     * any method that indexes them must not run in that case.
     */
    public VegetationGenerator(TerrainDataMinecraft terrainData, File directoryWithFiles) throws IOException {
        this.terrainData = terrainData;
        this.pointCloudFiles = readPointCloudFiles(directoryWithFiles);

        if (!pointCloudFiles.isEmpty()) {
            float[][] data = terrainData.getData();
            this.canopyHeights = new float[data.length][data[0].length];
            this.treeHeights = new float[data.length][data[0].length];
        }
    }

    public boolean[][] getWater() {
        return water;
    }

    public List<Tree> getTrees() {
        return trees;
    }

    public float[][] getTreeHeights() {
        return treeHeights;
    }

    private List<LASReader> readPointCloudFiles(File directoryWithFiles) throws IOException {
        // The suffix match is case-sensitive, so a file ending in ".LAS" is not read.
        File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".las"));
        // File.listFiles returns null when the path is not a directory or cannot be listed.
        if (files == null) {
            throw new RuntimeException("List of Lidar files is null (should not happen): " + directoryWithFiles);
        }
        List<LASReader> result = new ArrayList<>();
        try {
            for (File file : files) {
                LASReader reader = new LASReader(file);
                result.add(reader);
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * Prints JVM heap totals as of the call; free memory can change between the separate Runtime
     * calls.
     */
    private void printMem() {
        System.out.println("Total Memory = " + formatRam(Runtime.getRuntime().totalMemory()));
        System.out.println("Free Memory = " + formatRam(Runtime.getRuntime().freeMemory()));

        // Print used memory
        System.out.println(
                "Used Memory = "
                        + formatRam(Runtime.getRuntime().totalMemory()
                        - Runtime.getRuntime().freeMemory()));

        System.out.println();
    }

    private String formatRam(long bytes) {
        // Integer division truncates, e.g. 1,572,864 bytes gives "1MB" and anything under
        // 1,048,576 bytes gives "0MB".
        return (bytes / 1024 / 1024) + "MB";
    }

    /**
     * The first pass raises canopyHeights from every non-ground point, and the second turns canopy
     * into tree height per cell. getTallestTreesInArea calls it, and addTrees repeats the same
     * steps inline.
     */
    private void calculateTreeHeights() throws Exception {
        float[][] data = terrainData.getData();
        for (LASReader lasPointCloudFile : pointCloudFiles) {
            for (LASPoint cloudPoint : lasPointCloudFile.getPoints()) {
                if (cloudPoint.getClassification() == GROUND) {
                    continue;
                }
                LASHeader header = lasPointCloudFile.getHeader();
                // Stored integer coordinates become real ones as offset plus value times scale,
                // e.g. offset 500000, X 123456 and scale 0.01 give 501234.56.
                float ptX = (float) (header.getXOffset() + cloudPoint.getX() * header.getXScaleFactor());
                float ptY = (float) (header.getYOffset() + cloudPoint.getY() * header.getYScaleFactor());
                float ptZ = (float) (header.getZOffset() + cloudPoint.getZ() * header.getZScaleFactor());
                // A point is dropped when it lies on either maximum edge, since both comparisons
                // must differ for it to be kept.
                if (ptX != header.getMaxX() && ptY != header.getMaxY()) {// skip points on the max edge of the file
                    Point minecraftPoint = terrainData.translateDatumToLocalCoordinate(ptX, ptY);
                    int x = minecraftPoint.getX();
                    int y = minecraftPoint.getY();
                    // The bounds check keeps points from neighbouring area outside the grid from
                    // indexing past the arrays.
                    if (terrainData.contains(x, y)) {
                        canopyHeights[x][y] = Math.max(canopyHeights[x][y], ptZ);
                    }
                }
            }
        }

        // canopyHeights now stores the actual canopy heights, now we need tree heights
        for (int x = 0; x < data.length; x++) {
            for (int y = 0; y < data[0].length; y++) {
                // Cells with no points keep canopy 0, so they get a negative height, e.g. ground
                // 20 gives -20, which is kept.
                float treeHeight = canopyHeights[x][y] - data[x][y]; // canopy minus "ground surface"
                // E.g. canopy 150 over ground 20 gives 130, which is above 110 and becomes 0.
                if (treeHeight > MAXIMUM_TREE_HEIGHT) {// throw out outliers
                    treeHeight = 0;
                }
                treeHeights[x][y] = treeHeight;
            }
        }
    }

    /**
     * Groups point elevations by cell for all files, keyed by the row-major index y * width + x.
     * Each list keeps the points in file order and can hold repeated values.
     */
    public Long2ObjectMap<ShortList> getVegetationBlocks() throws Exception {
        Long2ObjectMap<ShortList> result = new Long2ObjectOpenHashMap<>();
        for (LASReader lasPointCloudFile : pointCloudFiles) {
            for (LASPoint cloudPoint : lasPointCloudFile.getPoints()) {
                if (cloudPoint.getClassification() == GROUND) {
                    continue;
                }
                LASHeader header = lasPointCloudFile.getHeader();
                float ptX = (float) (header.getXOffset() + cloudPoint.getX() * header.getXScaleFactor());
                float ptY = (float) (header.getYOffset() + cloudPoint.getY() * header.getYScaleFactor());
                float ptZ = (float) (header.getZOffset() + cloudPoint.getZ() * header.getZScaleFactor());
                if (ptX != header.getMaxX() && ptY != header.getMaxY()) {// skip points on the max edge of the file
                    Point minecraftPoint = terrainData.translateDatumToLocalCoordinate(ptX, ptY);
                    // skip points outside the terrain
                    if (!terrainData.contains(minecraftPoint)) {
                        continue;
                    }
                    // The long cast comes before the multiply so a large grid cannot overflow int,
                    // e.g. width 1000, x 7, y 5 gives key 5007.
                    long index = (long)minecraftPoint.getY() * terrainData.getWidth() + minecraftPoint.getX();
                    ShortList shortList = result.get(index);
                    if (shortList == null) {
                        shortList = new ShortArrayList();
                        result.put(index, shortList);
                    }
                    // The short cast drops the fraction, e.g. 12.9 is stored as 12.
                    shortList.add((short) ptZ);
                }
            }
        }
        return result;
    }

    /**
     * Variant for a single file that does not use the terrain: cells are measured from the file's
     * minimum X and Y in steps of cellSize, and areaWidth is the number of cells per row. Its keys
     * have no bounds check.
     */
    public static Int2ObjectMap<ShortList> getVegetationBlocks(LASReader lasPointCloudFile, int areaWidth, int cellSize) throws Exception {
        Int2ObjectMap<ShortList> result = new Int2ObjectOpenHashMap<>();
        for (LASPoint cloudPoint : lasPointCloudFile.getPoints()) {
            if (cloudPoint.getClassification() == GROUND) {
                continue;
            }
            LASHeader header = lasPointCloudFile.getHeader();
            float ptX = (float) (header.getXOffset() + cloudPoint.getX() * header.getXScaleFactor());
            float ptY = (float) (header.getYOffset() + cloudPoint.getY() * header.getYScaleFactor());
            float ptZ = (float) (header.getZOffset() + cloudPoint.getZ() * header.getZScaleFactor());
            if (ptX != header.getMaxX() && ptY != header.getMaxY()) {// skip points on the max edge of the file
                // The int cast applies before the division, e.g. ptX - minX = 47.8 with cellSize
                // 10 gives 47 / 10 = 4.
                int xOffset = (int) (ptX - lasPointCloudFile.getHeader().getMinX()) / cellSize;
                int yOffset = (int) (ptY - lasPointCloudFile.getHeader().getMinY()) / cellSize;
                int index = yOffset * areaWidth + xOffset;
                ShortList shortList = result.get(index);
                if (shortList == null) {
                    shortList = new ShortArrayList();
                    result.put(index, shortList);
                }
                shortList.add((short) ptZ);
            }
        }
        return result;
    }

    /**
     * Places one block per non-ground point that lands in the grid, fills the canopy, tree height
     * and water grids, and then adds trunks. It returns the trunk grid, or null when there are no
     * files.
     */
    public boolean[][] addTrees(World world, ElvisWorldGenerator elvisWorldGenerator, int cutoff) throws Exception {
        if (pointCloudFiles.isEmpty()) {
            return null;
        }
        // Each block object is made once and checked by reference below, so the grass and fern
        // tests need these exact instances.
        CustomBlock oakLeafBlock = new CustomBlock(Material.LEAVES.getValue(), 4, 0);
        CustomBlock spruceLeafBlock = new CustomBlock(Material.LEAVES.getValue(), 5, 0);
        CustomBlock tallGrass = new CustomBlock(Material.TALLGRASS.getValue(), 1, 0);
        CustomBlock ferns = new CustomBlock(Material.TALLGRASS.getValue(), 2, 0);
        SimpleBlock waterBlock = SimpleBlock.WATER;
        PlanksBlock building = new PlanksBlock(WoodState.ACACIA);
        Random random = new Random();
        float[][] data = terrainData.getData();
        // The grid is taken from the terrain dimensions, the same as the height grids.
        water = new boolean[data.length][data[0].length];
        for (LASReader lasPointCloudFile : pointCloudFiles) {
            for (LASPoint cloudPoint : lasPointCloudFile.getPoints()) {
                if (cloudPoint.getClassification() == GROUND) {
                    continue;
                }
                LASHeader header = lasPointCloudFile.getHeader();
                float ptX = (float) (header.getXOffset() + cloudPoint.getX() * header.getXScaleFactor());
                float ptY = (float) (header.getYOffset() + cloudPoint.getY() * header.getYScaleFactor());
                float ptZ = (float) (header.getZOffset() + cloudPoint.getZ() * header.getZScaleFactor());
                if (ptX != header.getMaxX() && ptY != header.getMaxY()) {// skip points on the max edge of the file
                    Point minecraftPoint = terrainData.translateDatumToLocalCoordinate(ptX, ptY);
                    int x = minecraftPoint.getX();
                    int y = minecraftPoint.getY();
                    // Points outside the terrain on any side are skipped.
                    if (terrainData.contains(x, y)) {
                        // The canopy is gathered in this same pass, so trunk placement at the end
                        // sees every point.
                        canopyHeights[x][y] = Math.max(canopyHeights[x][y], ptZ);

                        float groundElevation = data[x][y];
                        float vegetationHeight = ptZ - groundElevation;
                        float minecraftGroundElevation = elvisWorldGenerator.getMinecraftElevation(x, y, cutoff);
                        // Later checks override earlier ones: the default is oak, medium or high
                        // class gives spruce, low class or under 2 units above ground gives grass
                        // or fern, then building gives planks and water gives water. A building
                        // point 1 unit above ground therefore still becomes planks.
                        IBlock blockType = oakLeafBlock;
                        if (cloudPoint.getClassification() == MEDIUM_VEGETATION || cloudPoint.getClassification() == HIGH_VEGETATION) {
                            blockType = spruceLeafBlock;
                        }
                        if (cloudPoint.getClassification() == LOW_VEGETATION || vegetationHeight < 2) {
                            // normalize near ground vegetation
                            blockType = random.nextBoolean() ? tallGrass : ferns; // generate tall grass
                        }
                        if (cloudPoint.getClassification() == BUILDING) {
                            blockType = building;
                        }
                        if (cloudPoint.getClassification() == WATER) {
                            blockType = waterBlock;
                            water[x][y] = true;
                        }
                        // Converts the point's real elevation to a block level in the same way as
                        // the ground level above, so the two can be subtracted.
                        int minecraftLeafElevation = (int) elvisWorldGenerator.getMinecraftElevation(ptZ, cutoff);
                        // tall grass and ferns are never placed; other vegetation only above the ground
                        if (blockType != tallGrass && blockType != ferns && (minecraftLeafElevation - (int) minecraftGroundElevation > 2 || cloudPoint.getClassification() == BUILDING || cloudPoint.getClassification() == WATER)) {
                            world.setBlock(x, minecraftLeafElevation, y, blockType);
                        }
                    }
                }
            }
        }

        for (int x = 0; x < data.length; x++) {
            for (int y = 0; y < data[0].length; y++) {
                float treeHeight = canopyHeights[x][y] - data[x][y]; // canopy minus "ground surface"
                if (treeHeight > MAXIMUM_TREE_HEIGHT) {// throw out outliers
                    treeHeight = 0;
                }
                treeHeights[x][y] = treeHeight;
            }
        }
        // Must run after the point pass, since trunk positions come from the finished canopy grid.
        return addTrunks(world, elvisWorldGenerator, canopyHeights, cutoff);
    }

    private boolean[][] addTrunks(World world, ElvisWorldGenerator elvisWorldGenerator, float[][] canopyHeights, int cutoff) {
        boolean[][] trunks = calculateTrunks();
        // The same log block is used for every tree, whatever leaf type was placed around it.
        IBlock trunkBlock = new CustomBlock(Material.LOG.getValue(), 0, 0); // todo pick for tree type
        for (int x = 0; x < trunks.length; x++) {
            for (int y = 0; y < trunks[0].length; y++) {
                if (trunks[x][y]) {
                    float groundMinecraftElevation = elvisWorldGenerator.getMinecraftElevation(x, y, cutoff);
                    // Canopy in block levels is elevation divided by cell size minus cutoff, e.g.
                    // 300 / 1 - 200 = 100.
                    float canopyMinecraftElevation = (canopyHeights[x][y] / terrainData.getCellSize()) - cutoff;
                    // this normally won't be an integer
                    float vegetationHeightInBlocks = canopyMinecraftElevation - groundMinecraftElevation;
                    // With cell size 1, a span of 10.5 blocks is drawn, a span of 2 is too short,
                    // and a span of 150 or more is rejected as too large.
                    if (vegetationHeightInBlocks > 2 && vegetationHeightInBlocks * terrainData.getCellSize() < 150) {
                        // enough blocks to be a tree and not too large
                        for (int elevation = (int) (groundMinecraftElevation + 1); elevation < (int) canopyMinecraftElevation; elevation++) {
                            world.setBlock(x, elevation, y, trunkBlock);
                        }
                    }
                }
            }
        }
        return trunks;
    }

    /**
     * Splits the grid into 15x15 squares and takes the highest canopy cell of each as a tree.
     * Squares count by integer division, so for 100 columns only 6 squares (cells 0 to 89) are
     * read and cells 90 to 99 are never checked. It rebuilds the tree list and returns cells high
     * enough for a trunk.
     */
    private boolean[][] calculateTrunks() {
        int blockSize = 15;
        float[][] data = terrainData.getData();
        boolean[][] result = new boolean[data.length][data[0].length];
        trees = new ArrayList<>();
        for (int x = 0; x < this.canopyHeights.length / blockSize; x++) {
            for (int y = 0; y < this.canopyHeights[0].length / blockSize; y++) {
                float highestElevationInMetres = 0;
                int highestX = 0;
                int highestY = 0;
                for (int i = 0; i < blockSize; i++) {
                    for (int j = 0; j < blockSize; j++) {
                        int xx = x * blockSize + i;
                        int yy = y * blockSize + j;
                        float canopyHeightInMetres = this.canopyHeights[xx][yy];
                        // A block with no canopy above 0 keeps highestX/highestY at 0,0 and gives no
                        // tree below.
                        if (canopyHeightInMetres > highestElevationInMetres) {
                            highestElevationInMetres = canopyHeightInMetres;
                            highestX = xx;
                            highestY = yy;
                        }
                    }
                }
                float groundElevation = terrainData.getData()[highestX][highestY];
                // need to know the real difference as if there is a 2m tree on a hill we do want it

                float vegetationHeightInMetres = highestElevationInMetres - groundElevation;
                // Dividing by cell size turns the real height into block units for the trunk test.
                float vegetationHeightInBlocks = vegetationHeightInMetres / terrainData.getCellSize();
                if (highestElevationInMetres > 0 && vegetationHeightInMetres < MAXIMUM_TREE_HEIGHT) {
                    // weed out outliers with bogus data in the source
                    trees.add(new Tree(highestX, highestY, highestElevationInMetres, data[highestX][highestY]));
                    // E.g. cell size 2 and 5 units of height give 2.5 blocks and a trunk, while 4
                    // units give exactly 2 and none.
                    if (vegetationHeightInBlocks > 2) {// logs are 1x1x1 in minecraft could be more than this up close
                        // skip shrubbery
                        result[highestX][highestY] = true;
                    }
                }
            }
        }
        // Sorting puts the tallest tree first, so the loop below can stop at the first short one.
        Collections.sort(trees);
        // print tallest trees as CSV
        System.out.println("lat,lng,height,canopy,base");
        for (Tree tree : trees) {
            // The break is correct only because the list is sorted by height, tallest first; trees
            // of 26 or more are printed.
            if (tree.height < 26) {
                // above 80 feet only please
                break;
            }
            Coordinate gps = terrainData.translateLocalCoordinateToGPS(tree.x, tree.y);
            System.out.println(gps + "," + tree.height + "," + tree.crownElevation + "," + tree.baseElevation);
        }
        return result;
    }

    /**
     * Takes the maxima from the file headers without reading points; it starts at 0, so no files
     * or only negative maxima give 0.
     */
    public float getMaxLidarElevation() {
        float result = 0;
        for (LASReader lasPointCloudFile : pointCloudFiles) {
            result = (float) Math.max(result, lasPointCloudFile.getHeader().getMaxZ());
        }
        return result;
    }

    /**
     * inArea must be at least as large as the tree height grid. The result holds at most
     * maxResults trees, tallest first, with each base raised to the highest terrain near the
     * treetop.
     */
    public List<Tree> getTallestTreesInArea(boolean[][] inArea, int maxResults) {
        // With no LAS files there are no height grids and no trees, as in addTrees.
        if (pointCloudFiles.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // Reads all files again; since the canopy only keeps maxima, calling this after
            // addTrees gives the same grids.
            calculateTreeHeights();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        SortedSet<Tree> trees = new TreeSet<>();
        float[][] elevations = terrainData.getData();

        for (int x = 0; x < this.treeHeights.length; x++) {
            for (int y = 0; y < this.treeHeights[0].length; y++) {
                if (inArea[x][y]) {
                    float height = treeHeights[x][y];
                    // Keeps at most maxResults trees. A new cell only gets in while there is room
                    // or when it is taller than the current shortest, which is then evicted.
                    if (trees.size() < maxResults || height > trees.last().height) {
                        Tree tree = new Tree(x, y, canopyHeights[x][y], elevations[x][y]);
                        trees.add(tree);
                        if (trees.size() > maxResults) {
                            trees.remove(trees.last());
                        }
                    }
                }
            }
        }

        // for the tallest trees, finds the actual base, only check a small area around, don't want to check whole area
        List<Tree> result = new ArrayList<>();
        // Checks an 11x11 window of cells around each treetop, cut off at the grid edges.
        int buffer = 5; // 5 cell buffer from treetop
        for (Tree tree : trees) {
            float trueBase = tree.baseElevation;
            for (int i = -buffer; i <= buffer; i++) {
                for (int j = -buffer; j <= buffer; j++) {
                    int x = tree.x + i;
                    int y = tree.y + j;
                    if (x >= 0 && x < elevations.length && y >= 0 && y < elevations[x].length) {
                        // The highest elevation in the window becomes the base, so a base can only
                        // rise and a height only fall, e.g. base 20 with a neighbour at 23 loses
                        // 3.
                        trueBase = Math.max(trueBase, elevations[x][y]);
                    }
                }
            }
            // A new Tree is needed because height is computed only in the constructor.
            Tree actualTree = new Tree(tree.x, tree.y, tree.crownElevation, trueBase);
            result.add(actualTree);
            System.out.println("Adjusted base for " + tree.crownElevation + " by " + (actualTree.baseElevation - tree.baseElevation));
        }
        // Sorted again because the adjusted bases can change the height order.
        Collections.sort(result);
        return result;
    }

    /**
     * A grid cell with crown and base elevations; sets and sorts rely on compareTo alone.
     */
    public static class Tree implements Comparable<Tree> {
        public int x;
        public int y;
        public float height;
        float crownElevation;
        public float baseElevation;

        public Tree(int x, int y, float crownElevation, float baseElevation) {
            this.x = x;
            this.y = y;
            // Height is fixed here, so changing crownElevation or baseElevation later does not
            // update it.
            this.height = crownElevation - baseElevation;
            this.crownElevation = crownElevation;
            this.baseElevation = baseElevation;
        }

        @Override
        public int compareTo(Tree o) {
            // Descending by height, so the tallest tree sorts first and last() is the shortest.
            // Trees of equal height are ordered by position, so a TreeSet keeps each of them.
            int result = Float.compare(o.height, height);
            return result != 0 ? result : x != o.x ? Integer.compare(x, o.x) : Integer.compare(y, o.y);
        }
    }
}
