package com.telrazo.worldplanner.client;

import com.telrazo.worldplanner.WorldPlanner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Averaged colors of terrain blocks, so the planner shows what a swatch is
 * instead of a flat guess.
 *
 * <p>Averaging a block's texture is slow the first time, so each result is kept
 * by the texture's identity - remaking the atlas (a resource reload) starts
 * fresh on its own.
 */
public final class BiomeTextures {
    /** Vanilla's fallback water tint, for water that has no biome to color it. */
    private static final int DEFAULT_WATER_COLOR = 0xFF3F76E4;

    /**
     * Sampling grid size: a texture is read at about 16 points per side. A 64-pixel-wide sprite is
     * read every 4th column, and one narrower than 16 is read at every pixel.
     */
    private static final int SAMPLE = 16;

    private BiomeTextures() {
    }

    /**
     * Keyed by sprite object, so a rebuilt atlas brings new keys. Emptied all at once once it
     * passes 512 entries.
     */
    private static final Map<TextureAtlasSprite, Average> AVERAGES = new HashMap<>();
    /**
     * Blocks whose texture read threw once. of() returns null for them from then on, and nothing
     * here ever clears this set.
     */
    private static final Set<Block> BROKEN = new HashSet<>();

    /** Which part of the terrain atlas a block's texture lives in - what a textured brush paints. */
    public record Tile(long atlas, float u0, float v0, float u1, float v1,
            int tint, int color, float coverage) {
        /** Whether the block fills its whole cell with this one texture. */
        public boolean opaque() {
            // Just under 1 so float rounding in covered / (255 * samples) still counts a fully
            // covered sprite as opaque.
            return coverage >= 0.999f;
        }

        /** {@code background} with this texture painted over it. */
        public int over(int background) {
            // Linear blend by coverage. For example, a red channel of 200 at coverage 0.5 over 100
            // gives 150. The result carries no alpha byte.
            int r = Math.round(((color >> 16) & 0xFF) * coverage + ((background >> 16) & 0xFF) * (1 - coverage));
            int g = Math.round(((color >> 8) & 0xFF) * coverage + ((background >> 8) & 0xFF) * (1 - coverage));
            int b = Math.round((color & 0xFF) * coverage + (background & 0xFF) * (1 - coverage));
            return (r << 16) | (g << 8) | b;
        }
    }

    /**
     * A one-biome view for colour resolvers: every position reports the same biome, and the world
     * is empty air. Asking it for lighting throws, which of() catches by marking the block broken.
     */
    private record TintLevel(Biome biome) implements BlockAndTintGetter {
        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            return resolver.getColor(biome, pos.getX(), pos.getZ());
        }

        @Override public float getShade(Direction direction, boolean shade) { return 1.0f; }
        @Override public LevelLightEngine getLightEngine() { throw new UnsupportedOperationException("the planner has no lighting to read"); }
        @Override public BlockEntity getBlockEntity(BlockPos pos) { return null; }
        @Override public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
        @Override public FluidState getFluidState(BlockPos pos) { return Fluids.EMPTY.defaultFluidState(); }
        @Override public int getHeight() { return 384; }
        @Override public int getMinBuildHeight() { return -64; }
    }

    /** The texture a block shows, tinted without a biome. */
    @Nullable
    public static Tile of(ResourceKey<Block> block) {
        return of(block, null);
    }

    /** The texture a block shows, tinted with the colours {@code biome} gives it. */
    @Nullable
    public static Tile of(ResourceKey<Block> block, @Nullable Biome biome) {
        // An unregistered key gives null rather than an exception.
        Block found = BuiltInRegistries.BLOCK.getOptional(block.location()).orElse(null);
        if (found == null || BROKEN.contains(found)) {
            return null;
        }
        try {
            Face face = face(found, biome);
            if (face == null) {
                return null;
            }
            TextureAtlasSprite sprite = face.sprite();
            AbstractTexture atlas = Minecraft.getInstance().getTextureManager().getTexture(sprite.atlasLocation());
            Average average = average(sprite);
            return new Tile(atlas.getId(), sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1(),
                    face.tint(), multiply(average.color(), face.tint()), average.coverage());
        } catch (RuntimeException e) {
            // Any failure is remembered, so the warning is logged once per block and later calls
            // skip the work.
            BROKEN.add(found);
            WorldPlanner.LOGGER.warn("Could not read the texture of {}; it cannot be used on the map",
                    block.location(), e);
            return null;
        }
    }

    /**
     * The colour a block shows on the map as an RGB value.
     *
     * <p>Returns {@code background} itself when the block's texture cannot be
     * made out, so callers still have a flat colour to draw with.
     */
    public static int color(ResourceKey<Block> block, int background, @Nullable Biome biome) {
        Tile tile = of(block, biome);
        return tile == null ? background : tile.over(background);
    }

    /** The sprite a block shows, and the ARGB tint the biome gives that sprite. */
    private record Face(TextureAtlasSprite sprite, int tint) {
    }

    @Nullable
    private static Face face(Block block, @Nullable Biome biome) {
        Minecraft minecraft = Minecraft.getInstance();
        BlockState state = block.defaultBlockState();

        // With no biome, tint providers get no level and no position.
        BlockAndTintGetter level = biome == null ? null : new TintLevel(biome);
        if (block instanceof LiquidBlock) {
            // Fluids are read from their still texture and fluid tint rather than a block model.
            IClientFluidTypeExtensions fluid = IClientFluidTypeExtensions.of(state.getFluidState());
            TextureAtlasSprite sprite = minecraft.getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                    .apply(fluid.getStillTexture());
            // -1 means no tint. The fallback order is biome tint, then the fluid type's own tint,
            // then the default water colour for water.
            int tint = level == null ? -1 : minecraft.getBlockColors().getColor(state, level, BlockPos.ZERO, 0);
            if (tint == -1) {
                tint = fluid.getTintColor();
            }
            if (tint == -1 && state.getFluidState().is(FluidTags.WATER)) {
                tint = DEFAULT_WATER_COLOR;
            }
            // Alpha forced to full so the stored tint is always a complete ARGB value.
            return new Face(sprite, 0xFF000000 | tint);
        }

        BakedModel model = minecraft.getBlockRenderer().getBlockModelShaper().getBlockModel(state);
        // Fixed seed so models with random variants give the same quads, and so the same colour,
        // on every call.
        List<BakedQuad> quads = model.getQuads(state, Direction.UP, RandomSource.create(42L), ModelData.EMPTY, null);
        if (quads.isEmpty()) {
            // Plants and other thin models keep their quads unculled, not on the top face.
            quads = model.getQuads(state, null, RandomSource.create(42L), ModelData.EMPTY, null);
        }
        if (quads.isEmpty()) {
            // A model with no quads at all falls back to its particle sprite, untinted.
            return new Face(model.getParticleIcon(ModelData.EMPTY), -1);
        }
        // Only the first quad decides the sprite and tint.
        BakedQuad quad = quads.get(0);
        if (!quad.isTinted()) {
            // Untinted faces keep their texture's own colour.
            return new Face(quad.getSprite(), -1);
        }
        int tint = minecraft.getBlockColors().getColor(state, level, level == null ? null : BlockPos.ZERO,
                quad.getTintIndex());
        return new Face(quad.getSprite(), 0xFF000000 | tint);
    }

    /** Vanilla tints multiply the texture by the tint, channel by channel. */
    private static int multiply(int color, int tint) {
        // Integer channel multiply with alpha dropped. For example, texture 200 with tint 128
        // gives 200 * 128 / 255 = 100.
        int r = ((color >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        int g = ((color >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255;
        int b = (color & 0xFF) * (tint & 0xFF) / 255;
        return (r << 16) | (g << 8) | b;
    }

    /**
     * A texture's average colour, and how much of the block it covers. A fully
     * transparent texture comes back white with coverage 0.
     */
    private record Average(int color, float coverage) {
    }

    private static Average average(TextureAtlasSprite sprite) {
        Average cached = AVERAGES.get(sprite);
        if (cached != null) {
            return cached;
        }

        int width = sprite.contents().width();
        int height = sprite.contents().height();
        long red = 0;
        long green = 0;
        long blue = 0;
        // The total alpha of this weighted average - what the block actually covers.
        long covered = 0;
        int stepX = Math.max(1, width / SAMPLE);
        int stepY = Math.max(1, height / SAMPLE);
        long samples = 0;
        // Only frame 0 of an animated sprite is read.
        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                int pixel = sprite.getPixelRGBA(0, x, y);
                int alpha = (pixel >>> 24) & 0xFF;
                // Weighted by alpha, so transparent pixels do not count as black.
                red += (pixel & 0xFF) * alpha;
                green += ((pixel >> 8) & 0xFF) * alpha;
                blue += ((pixel >> 16) & 0xFF) * alpha;
                covered += alpha;
                samples++;
            }
        }
        // For example, one opaque pure-red sample and one fully transparent sample give colour
        // 0xFF0000 with coverage 255 / (255 * 2) = 0.5.
        Average average = covered == 0
                ? new Average(0xFFFFFF, 0f)
                : new Average((int) ((red / covered << 16) | (green / covered << 8) | (blue / covered)),
                        covered / (255f * samples));

        // A full clear rather than eviction, which bounds memory at the cost of recomputing
        // everything.
        if (AVERAGES.size() > 512) {
            AVERAGES.clear();
        }
        AVERAGES.put(sprite, average);
        return average;
    }
}
