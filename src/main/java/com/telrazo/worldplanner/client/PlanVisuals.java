package com.telrazo.worldplanner.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Client-only icons and colours for biomes and structures: per-element overrides first, then defaults
 * (a hashed colour and, for ocean / river biomes, the water texture for biomes; a block from the structure's
 * own blocks or a hashed item for structures).
 */
public final class PlanVisuals {
    /** The vanilla water block, the default texture for every ocean / river biome. */
    private static final ResourceKey<Block> WATER = ResourceKey.create(Registries.BLOCK, BuiltInRegistries.BLOCK.getKey(Blocks.WATER));
    /** The sentinel override stored to mean "no texture": the plain colour swatch instead (air's key). */
    private static final ResourceKey<Block> NO_TEXTURE = ResourceKey.create(Registries.BLOCK, BuiltInRegistries.BLOCK.getKey(Blocks.AIR));
    /**
     * Default colours depend only on the id text, so a cached entry never goes stale and is kept
     * for the life of the process.
     */
    private static final Map<ResourceLocation, Integer> COLORS = new HashMap<>();
    /**
     * Holds only the hashed fallback icons. Block-derived icons are looked up before this cache
     * and are never stored in it.
     */
    private static final Map<ResourceLocation, ItemStack> ICONS = new HashMap<>();
    private static List<Item> iconItems;
    private static Map<ResourceLocation, Item> blockIcons = Map.of();
    /**
     * Compared by identity in blockIcons. Any new contents object triggers a recompute, even one
     * with equal data.
     */
    @Nullable
    private static WorldgenRegistries.Contents blockIconsSource;

    private PlanVisuals() {}

    /** The biome swatch colour: the texture's colour over the background when textured, otherwise the
     *  background, then tinted. */
    public static int biomeColor(ResourceKey<Biome> biome) {
        int base;
        int background = biomeBackground(biome);
        ResourceKey<Block> texture = biomeTexture(biome);
        if (texture == null) {
            base = background;
        } else {
            // The texture colour is worked out against the background's RGB with alpha stripped,
            // then forced opaque.
            base = 0xFF000000 | BiomeTextures.color(texture, background & 0xFFFFFF, biomeValue(biome));
        }
        return tint(biome, base);
    }

    /** Multiplies each colour channel by the biome's tint override, if any; alpha is kept. */
    public static int tint(ResourceKey<Biome> biome, int argb) {
        Integer tint = VisualOverrides.biomeTint(biome);
        if (tint == null) {
            return argb;
        }
        // Each channel is scaled by tint/255. For example, a red of 200 under a tint red of 128
        // gives 200 * 128 / 255 = 100. The tint's own alpha byte is ignored.
        int r = ((argb >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        int g = ((argb >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255;
        int b = (argb & 0xFF) * (tint & 0xFF) / 255;
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** The biome's solid background colour (override or default hash colour). */
    public static int biomeBackground(ResourceKey<Biome> biome) {
        Integer override = VisualOverrides.biomeColor(biome);
        // Overrides are stored as RGB, so alpha is forced to opaque here.
        return override != null ? 0xFF000000 | override : defaultBiomeColor(biome.location());
    }

    /** The biome texture block to use: null means "no texture" (solid swatch); the stored sentinel
     *  ({@link #NO_TEXTURE}) suppresses even a default texture. */
    @Nullable
    public static ResourceKey<Block> biomeTexture(ResourceKey<Biome> biome) {
        ResourceKey<Block> chosen = VisualOverrides.biomeTexture(biome);
        if (chosen == null) {
            return defaultBiomeTexture(biome);
        }
        return NO_TEXTURE.equals(chosen) ? null : chosen;
    }

    /** Sets (or, with null, clears) a biome's texture override, keeping the explicit no-texture marker when
     *  the biome would otherwise default to one so it stays swatch-only. */
    public static void setBiomeTexture(ResourceKey<Biome> biome, @Nullable ResourceKey<Block> block) {
        if (block != null) {
            VisualOverrides.setBiomeTexture(biome, block);
        } else {
            // Clearing only needs the sentinel when a default texture exists to suppress.
            // Otherwise the override is simply removed.
            VisualOverrides.setBiomeTexture(biome, defaultBiomeTexture(biome) == null ? null : NO_TEXTURE);
        }
    }

    /** Ocean and river biomes default to the water texture. */
    @Nullable
    public static ResourceKey<Block> defaultBiomeTexture(ResourceKey<Biome> biome) {
        Holder<Biome> holder = holder(biome);
        // With no loaded registries the holder is null, so no biome gets the water default.
        if (holder != null && (holder.is(BiomeTags.IS_OCEAN) || holder.is(BiomeTags.IS_RIVER))) {
            return WATER;
        }
        return null;
    }

    /** The biome's texture tile, or null for no texture. */
    @Nullable
    public static BiomeTextures.Tile biomeTile(ResourceKey<Biome> biome) {
        ResourceKey<Block> texture = biomeTexture(biome);
        return texture == null ? null : BiomeTextures.of(texture, biomeValue(biome));
    }

    /** The tile's tint with the biome's tint override applied. */
    public static int tileTint(ResourceKey<Biome> biome, BiomeTextures.Tile tile) {
        return tint(biome, tile.tint());
    }

    /** The water tile for the biome. */
    @Nullable
    public static BiomeTextures.Tile waterTile(ResourceKey<Biome> biome) {
        // Always water, whatever texture override the biome has.
        return BiomeTextures.of(WATER, biomeValue(biome));
    }

    /** The resolved biome, or null when it can't be looked up. */
    @Nullable
    public static Biome biomeValue(ResourceKey<Biome> biome) {
        Holder<Biome> holder = holder(biome);
        return holder == null ? null : holder.value();
    }

    @Nullable
    private static Holder<Biome> holder(ResourceKey<Biome> biome) {
        // Null until worldgen registries are available. Every biome lookup then yields null.
        RegistryAccess registries = WorldgenRegistries.getNow().registries();
        if (registries == null) {
            return null;
        }
        return registries.registry(Registries.BIOME).flatMap(r -> r.getHolder(biome)).orElse(null);
    }

    /** The structure icon: a custom override if set, otherwise the default icon. */
    public static ItemStack structureIcon(ResourceKey<Structure> structure) {
        ResourceKey<Item> override = VisualOverrides.structureIcon(structure);
        if (override != null) {
            Item item = BuiltInRegistries.ITEM.get(override.location());
            // The item registry answers unknown ids with air. An override naming a missing item
            // therefore falls back to the default icon.
            if (item != Items.AIR) {
                return new ItemStack(item);
            }
        }
        return defaultStructureIcon(structure.location());
    }

    public static int defaultBiomeColor(ResourceLocation id) {
        return COLORS.computeIfAbsent(id, k -> {
            // The 64 scrambled bits are split up. The low 24 bits give the hue in [0, 1). The next
            // 8 bits give saturation in 0.45–0.90 (byte 255 gives 0.90). The next 8 give value in
            // 0.55–0.95.
            long hash = scramble(k.toString().hashCode());
            float hue = (hash & 0xFFFFFFL) / (float) 0x1000000;
            float sat = 0.45F + (((hash >>> 24) & 0xFF) / 255F) * 0.45F;
            float val = 0.55F + (((hash >>> 32) & 0xFF) / 255F) * 0.40F;
            return 0xFF000000 | Mth.hsvToRgb(hue, sat, val);
        });
    }

    public static ItemStack defaultStructureIcon(ResourceLocation id) {
        // A block taken from the structure's own blocks wins over the hashed item.
        Item counted = blockIcons(WorldgenRegistries.getNow()).get(id);
        if (counted != null) {
            return new ItemStack(counted);
        }
        return ICONS.computeIfAbsent(id, k -> {
            List<Item> items = iconItems();
            if (items.isEmpty()) {
                // Only reached when the item registry holds nothing but air.
                return new ItemStack(Items.STONE);
            }
            // Mixed differently from the colour hash, so a structure's icon pick does not track
            // its colour. scramble clears the sign bit, so the index is always in range.
            long hash = scramble(k.toString().hashCode() * 31L + 17);
            return new ItemStack(items.get(Math.floorMod(hash, items.size())));
        });
    }

    /** Gives each structure, in order, the first of its blocks that no earlier structure has taken; structures
     *  left without one fall back to a hashed item. Cached per contents snapshot so reloads recompute. */
    public static Map<ResourceLocation, Item> blockIcons(WorldgenRegistries.Contents contents) {
        if (contents != blockIconsSource) {
            Map<ResourceLocation, Item> assigned = new HashMap<>();
            Set<Item> taken = new HashSet<>();
            // Iteration order decides contested blocks. A block shared by two structures goes to
            // whichever comes first, and the later one tries its next block.
            for (ResourceKey<Structure> structure : contents.structures()) {
                for (Item item : contents.structureBlocks().getOrDefault(structure, List.of())) {
                    // add returns false when an earlier structure already claimed this item.
                    if (taken.add(item)) {
                        assigned.put(structure.location(), item);
                        break;
                    }
                }
            }
            blockIcons = assigned;
            blockIconsSource = contents;
        }
        return blockIcons;
    }

    /** The translated biome name, or tidied-up id text when the biome has no registered name. */
    public static Component biomeName(ResourceLocation id) {
        // For example, minecraft:dark_forest gives the key biome.minecraft.dark_forest.
        String key = "biome." + id.getNamespace() + "." + id.getPath();
        return I18n.exists(key) ? Component.translatable(key) : Component.literal(prettify(id));
    }

    /** Structure names always render from the id. */
    public static Component structureName(ResourceLocation id) {
        return Component.literal(prettify(id));
    }

    /**
     * For example, mymod:ruins/big_tower becomes "mymod: Ruins Big Tower", and minecraft:desert
     * becomes "Desert". Only the first letter of each word is uppercased. Repeated separators give
     * repeated spaces.
     */
    public static String prettify(ResourceLocation id) {
        StringBuilder builder = new StringBuilder();
        if (!"minecraft".equals(id.getNamespace())) {
            builder.append(id.getNamespace()).append(": ");
        }
        boolean word = true;
        for (char c : id.getPath().toCharArray()) {
            if (c == '_' || c == '/') {
                builder.append(' ');
                word = true;
            } else {
                builder.append(word ? Character.toUpperCase(c) : c);
                word = false;
            }
        }
        return builder.toString();
    }

    /** The lowercased searchable text of one element: its id and its shown name. */
    public static String searchKey(ResourceLocation id, Component name) {
        // Locale.ROOT keeps lowercasing independent of the user's locale (for example, Turkish
        // dotted and dotless i).
        return (id + " " + name.getString()).toLowerCase(Locale.ROOT);
    }

    private static List<Item> iconItems() {
        // Built once from the registry's iteration order, excluding air, and kept for the process
        // lifetime.
        if (iconItems == null) {
            List<Item> items = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                if (item != Items.AIR) {
                    items.add(item);
                }
            }
            iconItems = List.copyOf(items);
        }
        return iconItems;
    }

    private static long scramble(long input) {
        // SplitMix64 finalizer constants. The int hash is sign-extended to long first. The final
        // mask makes the result non-negative.
        long z = input + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return (z ^ (z >>> 31)) & Long.MAX_VALUE;
    }
}
