/*
 * Registers the materials, shapes and blocks the terrain uses in the shared BlocksConfig
 * registries, then hands blocks out through getters or by rebuilding a registry key from a highway
 * type, a layer index and a resolution. The constructor does all registration once, in this order:
 * the sand and dirt materials, then the leaves material and block, the vegetation slabs, the
 * stepped partial slabs for each ground type, and the dirt slabs. Later lookups rebuild keys with
 * getSlabKey, so registerPartialBlocks and the lookup methods must keep the same key scheme.
 */
package talveno.minecraft.core;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.texture.Texture;
import com.rvandoosselaer.blocks.Block;
import com.rvandoosselaer.blocks.BlockRegistry;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.ShapeRegistry;
import com.rvandoosselaer.blocks.TypeRegistry;
import com.rvandoosselaer.blocks.shapes.Slab;

class BlockTypes {

    /**
     * Registry keys for the solid dirt slab and double slab; both use the shapes named "slab_up"
     * and "double_slab_up", which this class does not register, so only a block goes in under each
     * key.
     */
    private static final String SLAB_KEY = "TalvenoSlab";
    private static final String DOUBLE_SLAB_KEY = "TalvenoDoubleSlab";

    private static final String VEGETATION_SLAB_KEY = "TalvenoVegetationSlab";
    private static final String VEGETATION_DOUBLE_SLAB_KEY = "TalvenoVegetationDoubleSlab";
    /**
     * The middle and top keys name both a shape registered in registerVegetationSlabs and the
     * block that uses that shape.
     */
    private static final String VEGETATION_MIDDLE_SLAB_KEY = "TalvenoVegetationMiddleSlab";
    private static final String VEGETATION_TOP_SLAB_KEY = "TalvenoVegetationTopSlab";

    /**
     * Serves as the type id and block id of leaves, and as the type of all four vegetation slabs.
     */
    private static final String ID_LEAVES = "leaves";
    //Exported
    private Block dirt;
    private Block leaves;
    private Block sandstone;
    private Block slab;
    private Block doubleSlab;
    private Block water;

    // vegetation slabs
    private Block vegetationSlab;
    private Block vegetationDoubleSlab;
    private Block vegetationMiddleSlab;
    private Block vegetationTopSlab;

    /**
     * addCustomBlockTypes runs first so that the sand and dirt materials are in the type registry
     * before any blocks of those types are registered. Registration writes to the process-wide
     * BlocksConfig singleton, so building a second instance calls register again for every key.
     */
    public BlockTypes(AssetManager assetManager, int[] validResolutions) {
        addCustomBlockTypes(assetManager);
        initialiseBlockTypes(assetManager, validResolutions);
    }

    public Block getDirt() {
        return dirt;
    }

    public Block getLeaves() {
        return leaves;
    }

    public Block getSandstone() {
        return sandstone;
    }

    public Block getSlab() {
        return slab;
    }

    public Block getDoubleSlab() {
        return doubleSlab;
    }

    public Block getVegetationSlab() {
        return vegetationSlab;
    }

    public Block getVegetationDoubleSlab() {
        return vegetationDoubleSlab;
    }

    public Block getVegetationMiddleSlab() {
        return vegetationMiddleSlab;
    }

    public Block getVegetationTopSlab() {
        return vegetationTopSlab;
    }

    public Block getWater() {
        return water;
    }

    private void addCustomBlockTypes(AssetManager assetManager) {
        TypeRegistry typeRegistry = BlocksConfig.getInstance().getTypeRegistry();
        // Both materials use the unshaded material definition with the texture as ColorMap, so
        // scene lighting does not change their colour.
        Material sandstoneMaterial = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        final Texture texture = assetManager.loadTexture("sandstone_64.png");
        sandstoneMaterial.setTexture("ColorMap", texture);
        typeRegistry.register("sand", sandstoneMaterial);

        Material dirtMaterial = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        final Texture dirtTexture = assetManager.loadTexture("dirt_64.jpg");
        // Only the dirt texture is set to repeat; the sandstone and leaf textures keep whatever
        // wrap mode they load with.
        dirtTexture.setWrap(Texture.WrapMode.Repeat);
        dirtMaterial.setTexture("ColorMap", dirtTexture);
        typeRegistry.register("dirt", dirtMaterial);
    }

    private void initialiseBlockTypes(AssetManager assetManager, int[] validResolutions) {
        TypeRegistry typeRegistry = BlocksConfig.getInstance().getTypeRegistry();
        Material leafMaterial = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        final Texture leafTexture = assetManager.loadTexture("leaves.png");
        leafMaterial.setTexture("ColorMap", leafTexture);
        typeRegistry.register(ID_LEAVES, leafMaterial);

        BlockRegistry blockRegistry = BlocksConfig.getInstance().getBlockRegistry();
        final Block leafBlock = Block.builder().name(ID_LEAVES).shape("cube_up").type(ID_LEAVES).usingMultipleImages(false).transparent(false).solid(false).build();
        blockRegistry.register(ID_LEAVES, leafBlock);

        ShapeRegistry shapeRegistry = BlocksConfig.getInstance().getShapeRegistry();
        // The vegetation slabs reuse the leaves type registered just above, so they must be
        // registered after it.
        registerVegetationSlabs(blockRegistry, shapeRegistry);

        // Every id here gets partial slabs at every resolution; apart from dirt, these are the ids
        // getHighwayTypePrefix can return.
        String[] blockTypes = {"dirt", "sand", "gravel", "birch_log", "cobblestone", "water"};
        for (String blockType : blockTypes) {
            registerPartialBlocks(blockRegistry, shapeRegistry, blockType, validResolutions);
        }

        slab = Block.builder().name(SLAB_KEY).shape("slab_up").type("dirt").usingMultipleImages(false).transparent(false).solid(true).build();
        blockRegistry.register(SLAB_KEY, slab);
        doubleSlab = Block.builder().name(DOUBLE_SLAB_KEY).shape("double_slab_up").type("dirt").usingMultipleImages(false).transparent(false).solid(true).build();
        blockRegistry.register(DOUBLE_SLAB_KEY, doubleSlab);

        // The exported fields are looked up by name after all registration is done; dirt, sand and
        // water come from whatever the block registry holds under those ids, which this method
        // does not register itself.
        dirt = blockRegistry.get("dirt");
        leaves = blockRegistry.get(ID_LEAVES);
        sandstone = blockRegistry.get("sand");
        slab = blockRegistry.get(SLAB_KEY);
        doubleSlab = blockRegistry.get(DOUBLE_SLAB_KEY);
        water = blockRegistry.get("water");
    }

    /**
     * Builds four non-solid leaf blocks for stacked vegetation: one on the shared "slab_up" shape,
     * one on "double_slab_up", and two on custom thirds of the cell height, 1/3 to 2/3 for the
     * middle and 2/3 to 1 for the top.
     */
    private void registerVegetationSlabs(BlockRegistry blockRegistry, ShapeRegistry shapeRegistry) {
        // Partial blocks of vegetation.
        vegetationSlab = Block.builder().name(VEGETATION_SLAB_KEY).shape("slab_up").type(ID_LEAVES).usingMultipleImages(false).transparent(false).solid(false).build();
        blockRegistry.register(VEGETATION_SLAB_KEY, vegetationSlab);
        vegetationDoubleSlab = Block.builder().name(VEGETATION_DOUBLE_SLAB_KEY).shape("double_slab_up").type(ID_LEAVES).usingMultipleImages(false).transparent(false).solid(false).build();
        blockRegistry.register(VEGETATION_DOUBLE_SLAB_KEY, vegetationDoubleSlab);

        // Each custom shape is registered before the block that refers to it by key.
        Slab middleSlab = new Slab(1.0f / 3, 2.0f / 3);
        shapeRegistry.register(VEGETATION_MIDDLE_SLAB_KEY, middleSlab);
        vegetationMiddleSlab = Block.builder().name(VEGETATION_MIDDLE_SLAB_KEY).shape(VEGETATION_MIDDLE_SLAB_KEY).type(ID_LEAVES).usingMultipleImages(false).transparent(false).solid(false).build();
        blockRegistry.register(VEGETATION_MIDDLE_SLAB_KEY, vegetationMiddleSlab);

        Slab topSlab = new Slab(2.0f / 3, 1.0f);
        shapeRegistry.register(VEGETATION_TOP_SLAB_KEY, topSlab);
        vegetationTopSlab = Block.builder().name(VEGETATION_TOP_SLAB_KEY).shape(VEGETATION_TOP_SLAB_KEY).type(ID_LEAVES).usingMultipleImages(false).transparent(false).solid(false).build();
        blockRegistry.register(VEGETATION_TOP_SLAB_KEY, vegetationTopSlab);
    }

    /**
     * For each resolution r, registers r - 1 slabs that start at the bottom and reach heights i/r
     * for i from 1 to r - 1. The full height is left out because lookups return the full block for
     * that case. With validResolutions {4} and "dirt" this gives "dirt1res_4", "dirt2res_4" and
     * "dirt3res_4" at heights 0.25, 0.5 and 0.75, with each key naming both the shape and the
     * block. A resolution of 1 or less registers nothing.
     */
    private void registerPartialBlocks(BlockRegistry blockRegistry, ShapeRegistry shapeRegistry, String blockTypeId, int[] validResolutions) {
        for (int validResolution : validResolutions) {
            float slabLayerSize = (1.0f / validResolution);
            for (int i = 1; i < validResolution; i++) {
                Slab slab = new Slab(0.0f, slabLayerSize * i);
                final String slabKey = getSlabKey(blockTypeId, i, validResolution);
                shapeRegistry.register(slabKey, slab);

                final Block block = Block.builder().name(slabKey).shape(slabKey).type(blockTypeId).usingMultipleImages(false).transparent(false).solid(true).build();
                blockRegistry.register(slabKey, block);
            }
        }
    }

    /**
     * Joins prefix, index, "res_" and resolution with no separator before the index, so ("gravel",
     * 2, 8) gives "gravel2res_8". An index below 1 or above resolution throws.
     */
    private static String getSlabKey(String prefix, int i, int resolution) {
        if (i < 1 || i > resolution) {
            throw new IllegalArgumentException("Slab Key must be between 1 and " + (resolution - 1) + ": " + i);
        }
        return prefix + i + "res_" + resolution;
    }

    /**
     * Returns the slab that registerPartialBlocks registered for blockId at index/resolution of a
     * full block's height; getSlabKey checks the index.
     */
    public Block getPartialSlab(String blockId, int index, int resolution) {
        return BlocksConfig.getInstance().getBlockRegistry().get(getSlabKey(blockId, index, resolution));
    }

    /**
     * Rounds partialElevation, which must be in 0..1, to the nearest layer. For example, 0.3 at
     * resolution 4 gives round(1.2) = 1 and key "sand1res_4" for a fire trail. Index 0 and index
     * resolution return the full block.
     */
    public Block getBlockFromHighwayType(HighwayType highwayType, float partialElevation, int resolution) {
        // NaN fails both comparisons and passes this check; Math.round then turns it into index 0,
        // which gives the full block.
        if (partialElevation < 0 || partialElevation > 1) {
            throw new IllegalArgumentException("Partial elevation must be between 0 and 1: " + partialElevation);
        }

        BlockRegistry blockRegistry = BlocksConfig.getInstance().getBlockRegistry();

        // The prefix is resolved before the river and stream checks, so an unrecognised type
        // throws IllegalStateException here.
        String prefix = getHighwayTypePrefix(highwayType);
        // Math.round rounds halves up: at resolution 4, 0.125 gives 0.5 and index 1, while 0.1
        // gives 0.4 and index 0.
        int index = Math.round(partialElevation * resolution);

        // Rivers are always full blocks.
        if (highwayType == HighwayType.RIVER) {
            index = 0;
        }
        // Streams return null instead of a block, and this comes before the full-block case, so a
        // stream never yields water; callers must handle null.
        if (highwayType == HighwayType.STREAM) {
            return null;
        }

        // A partial elevation that rounds up to the resolution is a whole block.
        if (index == 0 || index == resolution) {
            // Index 0 also lands here, so any elevation below 0.5/resolution gives the full block,
            // as does every river.
            return getFullOSMBlock(highwayType);
        }

        // The index is now between 1 and resolution - 1, and it matches a registered key only if
        // this resolution was in the validResolutions passed to the constructor.
        final String key = getSlabKey(prefix, index, resolution);
        return blockRegistry.get(key);
    }

    /**
     * Returns the same ids that getHighwayTypePrefix returns, so a path's full block and its
     * partial slabs share one type.
     */
    private Block getFullOSMBlock(HighwayType highwayType) {
        BlockRegistry blockRegistry = BlocksConfig.getInstance().getBlockRegistry();
        if (highwayType == HighwayType.FIRETRAIL) {
            return blockRegistry.get("sand");
        } else if (highwayType == HighwayType.PAVED_ROAD) {
            return blockRegistry.get("gravel");
        } else if (highwayType == HighwayType.RIVER || highwayType == HighwayType.STREAM) {
            return blockRegistry.get("water");
        } else if (highwayType == HighwayType.WALKING_TRACK) {
            return blockRegistry.get("cobblestone");
        } else if (highwayType == HighwayType.GPS) {
            return blockRegistry.get("birch_log");
        } else {
            throw new IllegalStateException("HighwayType not recognised: " + highwayType);
        }
    }

    /**
     * Used for look up of slab keys, corresponds to the Block Name.
     *
     * @param highwayType Potential type of the HighwayType.
     *
     * @return The Prefix corresponding to the type.
     */
    private String getHighwayTypePrefix(HighwayType highwayType) {
        // Each prefix here is one of the ids initialiseBlockTypes registers partial slabs for; a
        // new highway type needs its id added in both places.
        if (highwayType == HighwayType.FIRETRAIL) {
            return "sand";
        } else if (highwayType == HighwayType.PAVED_ROAD) {
            return "gravel";
        } else if (highwayType == HighwayType.RIVER || highwayType == HighwayType.STREAM) {
            return "water";
        } else if (highwayType == HighwayType.WALKING_TRACK) {
            return "cobblestone";
        } else if (highwayType == HighwayType.GPS) {
            return "birch_log";
        } else {
            throw new IllegalStateException("HighwayType not recognised: " + highwayType);
        }
    }
}
