/*
 * Fixed set of route kinds, each pairing a full block, a slab block, a width in metres and a
 * one-based byte index. lookupHighwayType maps an index back through highwayTypes, so array
 * position plus one must equal each instance's index. ElvisWorldGenerator divides the width by the
 * cell size to get a brush size; e.g. PAVED_ROAD at 2 m cells paints 5 cells square.
 */
package talveno.minecraft.minecraft;

import net.morbz.minecraft.blocks.CustomBlock;
import net.morbz.minecraft.blocks.IBlock;
import net.morbz.minecraft.blocks.Material;
import net.morbz.minecraft.blocks.SandstoneBlock;
import net.morbz.minecraft.blocks.SimpleBlock;
import net.morbz.minecraft.blocks.StoneBrickBlock;

public class HighwayType {
	private IBlock block;
	private IBlock slabBlock;
	private int widthInMetres;
	private byte index;
	
	private HighwayType(IBlock block, IBlock slabBlock, int widthInMetres, byte index) {
		this.block = block;
		this.slabBlock = slabBlock;
		this.widthInMetres = widthInMetres;
		this.index = index;
	}
	
	public IBlock getBlock() {
		return block;
	}
	
	public IBlock getSlabBlock() {
		return slabBlock;
	}
	
	public int getWidthInMetres() {
		return widthInMetres;
	}

	public byte getIndex() {
		return index;
	}
	
	public static HighwayType lookupHighwayType(byte index) {
		// Only 1 to 6 are valid; 0, negative and larger values throw.
		if (index > 0 && index <= highwayTypes.length) {
			return highwayTypes[index - 1];
		}
		
		throw new IllegalArgumentException("Highway type Index out of range: "+index);
	}
	
	
	
	private static int SLAB_SANDSTONE = 1;
	private static int SLAB_STONE_BRICKS = 5;
	private static int SLAB_COBBLESTONE = 3;
	
	private static int PURPLE_BLOCK = 201;
	private static int PURPLE_SLAB = 205;
	
	public static HighwayType FIRETRAIL = new HighwayType(SandstoneBlock.NORMAL, new CustomBlock(Material.STONE_SLAB.getValue(), SLAB_SANDSTONE, 0), 4, (byte) 1);
	public static HighwayType WALKING_TRACK = new HighwayType(StoneBrickBlock.NORMAL, new CustomBlock(Material.STONE_SLAB.getValue(), SLAB_STONE_BRICKS, 0), 2, (byte) 2);
	/**
	 * Streams and rivers use water for both block and slab, so half-height surface cells still
	 * show water.
	 */
	public static HighwayType STREAM = new HighwayType(SimpleBlock.WATER, SimpleBlock.WATER, 4, (byte) 3);
	public static HighwayType RIVER = new HighwayType(SimpleBlock.WATER, SimpleBlock.WATER, 10, (byte) 4);
	public static HighwayType GPS = new HighwayType(new CustomBlock(PURPLE_BLOCK, 0, 0), new CustomBlock(PURPLE_SLAB, 0, 0), 2, (byte) 5);
	public static HighwayType PAVED_ROAD = new HighwayType(new CustomBlock(Material.COBBLESTONE.getValue(), 0, 0), new CustomBlock(Material.STONE_SLAB.getValue(), SLAB_COBBLESTONE, 0), 10, (byte) 6);

	/**
	 * Static fields initialise in textual order, so this array must come after the constants;
	 * declared earlier, it would hold nulls.
	 */
	private static HighwayType[] highwayTypes = new HighwayType[] {
		FIRETRAIL,
		WALKING_TRACK,
		STREAM,
		RIVER,
		GPS,
		PAVED_ROAD
	};
}
