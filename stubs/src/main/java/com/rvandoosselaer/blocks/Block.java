/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks;

/**
 * An immutable kind of block. Its shape and type are names, looked up in the registries when a
 * chunk is meshed.
 */
public class Block {
    private final String name;
    private final String shape;
    private final String type;
    private final boolean usingMultipleImages;
    private final boolean transparent;
    private final boolean solid;

    private Block(Builder builder) {
        this.name = builder.name;
        this.shape = builder.shape;
        this.type = builder.type;
        this.usingMultipleImages = builder.usingMultipleImages;
        this.transparent = builder.transparent;
        this.solid = builder.solid;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getShape() {
        return shape;
    }

    public String getType() {
        return type;
    }

    /**
     * Always one image on every face here; the flag is kept as given.
     */
    public boolean isUsingMultipleImages() {
        return usingMultipleImages;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public boolean isSolid() {
        return solid;
    }

    public static class Builder {
        private String name;
        private String shape;
        private String type;
        private boolean usingMultipleImages;
        private boolean transparent;
        private boolean solid = true;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder shape(String shape) {
            this.shape = shape;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder usingMultipleImages(boolean usingMultipleImages) {
            this.usingMultipleImages = usingMultipleImages;
            return this;
        }

        public Builder transparent(boolean transparent) {
            this.transparent = transparent;
            return this;
        }

        public Builder solid(boolean solid) {
            this.solid = solid;
            return this;
        }

        public Block build() {
            return new Block(this);
        }
    }
}
