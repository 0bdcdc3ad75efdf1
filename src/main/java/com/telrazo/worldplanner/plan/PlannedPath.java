package com.telrazo.worldplanner.plan;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * A path or river drawn in the editor: a curve through its {@link #nodes}, {@link #width} wide.
 *
 * <p>A path lays down blocks from its {@link #blocks} palette, or from the palette
 * {@link #biomeBlocks} gives for a biome. A {@link Kind#RIVER} is water and needs no blocks; it
 * has a {@link #depth} and a {@link #riverBiome}.
 */
public record PlannedPath(
        String name,
        List<Node> nodes,
        int width,
        List<PathBlock> blocks,
        Map<ResourceKey<Biome>, List<PathBlock>> biomeBlocks,
        Kind kind,
        /** The drawn color as 0xRRGGBB, or {@link #NO_COLOR} to let the blocks decide. */
        int color,
        /** The biome a river is given. */
        ResourceKey<Biome> riverBiome,
        /** How far below the surface a river is carved. */
        int depth
) {
    /**
     * The ids are what files store, so renaming one breaks plans already saved.
     */
    public enum Kind implements StringRepresentable {
        PATH("path"),
        RIVER("river");

        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

        private final String id;

        Kind(String id) {
            this.id = id;
        }

        @Override
        public String getSerializedName() {
            return id;
        }
    }

    /** Color value meaning the path has no color of its own. */
    public static final int NO_COLOR = -1;
    public static final ResourceKey<Biome> DEFAULT_RIVER_BIOME = Biomes.RIVER;
    public static final int MIN_DEPTH = 1;
    public static final int MAX_DEPTH = 16;
    public static final int DEFAULT_DEPTH = 4;
    /** A river may be much wider than a path. */
    public static final int MAX_RIVER_WIDTH = 48;
    public static final int DEFAULT_RIVER_WIDTH = 7;

    public static final int MIN_WIDTH = 1;
    public static final int MAX_WIDTH = 16;
    public static final int DEFAULT_WIDTH = 3;

    public static final List<PathBlock> DEFAULT_BLOCKS = List.of(
            PathBlock.of(ResourceLocation.withDefaultNamespace("dirt_path")),
            PathBlock.of(ResourceLocation.withDefaultNamespace("cobblestone")),
            PathBlock.of(ResourceLocation.withDefaultNamespace("gravel"))
    );

    /**
     * One point the curve passes through.
     *
     * <p>{@link #width} is this node's own width: {@link #FOLLOW_PATH} means the node uses the
     * path's {@linkplain PlannedPath#width width}. Between two nodes the width is interpolated
     * (see {@link PlannedPath#widthAt}).
     */
    public record Node(int x, int z, int width) {
        /** Node width meaning the node uses the path's width. */
        public static final int FOLLOW_PATH = 0;

        /**
         * A node saved without a width follows the path's width.
         */
        public static final Codec<Node> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.INT.fieldOf("x").forGetter(Node::x),
                Codec.INT.fieldOf("z").forGetter(Node::z),
                Codec.INT.optionalFieldOf("width", FOLLOW_PATH).forGetter(Node::width)
        ).apply(inst, Node::new));

        /** A node taking its width from the path. */
        public Node(int x, int z) {
            this(x, z, FOLLOW_PATH);
        }

        public Node {
            // A node's own width is bounded by the river maximum whatever the path's kind. A width
            // of 0 stays FOLLOW_PATH; any negative width becomes 1.
            width = width == FOLLOW_PATH ? FOLLOW_PATH : Mth.clamp(width, MIN_WIDTH, MAX_RIVER_WIDTH);
        }

        public Node withWidth(int newWidth) {
            return new Node(x, z, newWidth);
        }
    }

    /**
     * Only nodes is required. Every other field falls back to a default when missing.
     */
    public static final Codec<PlannedPath> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.optionalFieldOf("name", "Path").forGetter(PlannedPath::name),
            Node.CODEC.listOf().fieldOf("nodes").forGetter(PlannedPath::nodes),
            Codec.INT.optionalFieldOf("width", DEFAULT_WIDTH).forGetter(PlannedPath::width),
            PathBlock.CODEC.listOf().optionalFieldOf("blocks", DEFAULT_BLOCKS).forGetter(PlannedPath::blocks),
            Codec.unboundedMap(ResourceKey.codec(Registries.BIOME), PathBlock.CODEC.listOf()).optionalFieldOf("biome_blocks", Map.of()).forGetter(PlannedPath::biomeBlocks),
            Kind.CODEC.optionalFieldOf("kind", Kind.PATH).forGetter(PlannedPath::kind),
            Codec.INT.optionalFieldOf("color", NO_COLOR).forGetter(PlannedPath::color),
            ResourceKey.codec(Registries.BIOME).optionalFieldOf("river_biome", DEFAULT_RIVER_BIOME).forGetter(PlannedPath::riverBiome),
            Codec.INT.optionalFieldOf("depth", DEFAULT_DEPTH).forGetter(PlannedPath::depth)
    ).apply(inst, PlannedPath::new));

    public PlannedPath {
        // The copies make the record immutable. Map.copyOf does not keep insertion order, so
        // biomeBlocks has no meaningful order.
        nodes = List.copyOf(nodes);
        // The bound depends on kind. Turning a river into a path clamps a width of 30 to 16, and
        // turning it back does not restore 30.
        width = Mth.clamp(width, MIN_WIDTH, kind == Kind.RIVER ? MAX_RIVER_WIDTH : MAX_WIDTH);
        blocks = List.copyOf(blocks);
        biomeBlocks = Map.copyOf(biomeBlocks);
        // Keep only the RGB bits, except for NO_COLOR.
        color = color == NO_COLOR ? NO_COLOR : color & 0xFFFFFF;
        // Depth is clamped for paths too, though only rivers are carved.
        depth = Mth.clamp(depth, MIN_DEPTH, MAX_DEPTH);
    }

    /** A plain path with no color and the default river settings. */
    public PlannedPath(String name, List<Node> nodes, int width, List<PathBlock> blocks, Map<ResourceKey<Biome>, List<PathBlock>> biomeBlocks) {
        this(name, nodes, width, blocks, biomeBlocks, Kind.PATH, NO_COLOR, DEFAULT_RIVER_BIOME, DEFAULT_DEPTH);
    }

    public static PlannedPath create(String name) {
        return new PlannedPath(name, List.of(), DEFAULT_WIDTH, DEFAULT_BLOCKS, Map.of());
    }

    /** A new, empty river at the default river width. */
    public static PlannedPath createRiver(String name) {
        // The kind is set before the width, so the width is clamped against the river bound.
        return create(name).withKind(Kind.RIVER).withWidth(DEFAULT_RIVER_WIDTH);
    }

    public PlannedPath withName(String newName) {
        return new PlannedPath(newName, nodes, width, blocks, biomeBlocks, kind, color, riverBiome, depth);
    }

    public PlannedPath withNodes(List<Node> newNodes) {
        return new PlannedPath(name, newNodes, width, blocks, biomeBlocks, kind, color, riverBiome, depth);
    }

    public PlannedPath withWidth(int newWidth) {
        return new PlannedPath(name, nodes, newWidth, blocks, biomeBlocks, kind, color, riverBiome, depth);
    }

    public PlannedPath withBlocks(List<PathBlock> newBlocks) {
        return new PlannedPath(name, nodes, width, newBlocks, biomeBlocks, kind, color, riverBiome, depth);
    }

    public PlannedPath withKind(Kind newKind) {
        return new PlannedPath(name, nodes, width, blocks, biomeBlocks, newKind, color, riverBiome, depth);
    }

    public PlannedPath withColor(int newColor) {
        return new PlannedPath(name, nodes, width, blocks, biomeBlocks, kind, newColor, riverBiome, depth);
    }

    public PlannedPath withRiverBiome(ResourceKey<Biome> newBiome) {
        return new PlannedPath(name, nodes, width, blocks, biomeBlocks, kind, color, newBiome, depth);
    }

    public PlannedPath withDepth(int newDepth) {
        return new PlannedPath(name, nodes, width, blocks, biomeBlocks, kind, color, riverBiome, newDepth);
    }

    public int maxWidth() {
        return isRiver() ? MAX_RIVER_WIDTH : MAX_WIDTH;
    }

    public boolean isRiver() {
        return kind == Kind.RIVER;
    }

    public boolean hasColor() {
        return color != NO_COLOR;
    }

    public PlannedPath withNodeInserted(int index, Node node) {
        List<Node> list = new ArrayList<>(nodes);
        // The index is clamped, so an index out of range inserts at the start or end.
        list.add(Mth.clamp(index, 0, list.size()), node);
        return withNodes(list);
    }

    public PlannedPath withNodeMoved(int index, Node node) {
        List<Node> list = new ArrayList<>(nodes);
        // These indexes are not clamped; an index out of range throws IndexOutOfBoundsException.
        list.set(index, node);
        return withNodes(list);
    }

    public PlannedPath withNodeRemoved(int index) {
        List<Node> list = new ArrayList<>(nodes);
        list.remove(index);
        return withNodes(list);
    }

    /** The palette for this path over a biome's surface, or null to use the default {@link #blocks}. */
    public @Nullable List<PathBlock> blocksFor(ResourceKey<Biome> biome) {
        // Null when no palette has been set for this biome.
        return biomeBlocks.get(biome);
    }

    /** Sets (or, with no blocks, clears) the palette used over the given biome's surface. */
    public PlannedPath withBiomeBlocks(ResourceKey<Biome> biome, @Nullable List<PathBlock> newBlocks) {
        // Only null removes the entry; an empty list is stored as given.
        Map<ResourceKey<Biome>, List<PathBlock>> map = new LinkedHashMap<>(biomeBlocks);
        if (newBlocks == null) {
            map.remove(biome);
        } else {
            map.put(biome, newBlocks);
        }
        return new PlannedPath(name, nodes, width, blocks, map, kind, color, riverBiome, depth);
    }

    /**
     * The width node {@code index} draws at, in blocks: its own if it took one, the path's width
     * otherwise.
     */
    public int nodeWidth(int index) {
        // An index out of range gives the path width. widthAt relies on this for index + 1 past
        // the last node.
        if (index < 0 || index >= nodes.size()) return width;
        int nodeWidth = nodes.get(index).width();
        return nodeWidth == Node.FOLLOW_PATH ? width : nodeWidth;
    }

    /** Which width the path draws at, {@code t} of the way from node {@code index} to node {@code index + 1}. */
    public double widthAt(int index, double t) {
        double from = nodeWidth(index);
        double to = nodeWidth(index + 1);
        // t is clamped to 0..1. For example, going from width 3 to width 9, t = 0.5 gives 6.
        return from + (to - from) * Mth.clamp(t, 0, 1);
    }

    /** Whether any node has its own width. */
    public boolean hasNodeWidths() {
        return nodes.stream().anyMatch(node -> node.width() != Node.FOLLOW_PATH);
    }

    public boolean isDrawable() {
        // A path needs at least one block to lay down; a river is water and needs none.
        return nodes.size() >= 2 && (isRiver() || !blocks.isEmpty());
    }
}
