/** Stand-in for Minecraft's {@code StructureType} (net.minecraft.world.level.levelgen.structure): the kinds of structure, compared by identity. */
package net.minecraft.world.level.levelgen.structure;

/**
 * A record carrying only a name, while Minecraft's StructureType is an interface of codecs in a
 * registry. Every constant is typed for the base Structure rather than its own subclass.
 */
public record StructureType<S extends Structure>(String name) {
	public static final StructureType<Structure> JIGSAW = new StructureType<>("jigsaw");
	public static final StructureType<Structure> OCEAN_RUIN = new StructureType<>("ocean_ruin");
	public static final StructureType<Structure> IGLOO = new StructureType<>("igloo");
	public static final StructureType<Structure> SHIPWRECK = new StructureType<>("shipwreck");
	public static final StructureType<Structure> RUINED_PORTAL = new StructureType<>("ruined_portal");
	public static final StructureType<Structure> END_CITY = new StructureType<>("end_city");
	public static final StructureType<Structure> WOODLAND_MANSION = new StructureType<>("woodland_mansion");
	public static final StructureType<Structure> NETHER_FOSSIL = new StructureType<>("nether_fossil");
	public static final StructureType<Structure> SWAMP_HUT = new StructureType<>("swamp_hut");
	public static final StructureType<Structure> OCEAN_MONUMENT = new StructureType<>("ocean_monument");
	public static final StructureType<Structure> MINESHAFT = new StructureType<>("mineshaft");
	public static final StructureType<Structure> FORTRESS = new StructureType<>("fortress");
	public static final StructureType<Structure> STRONGHOLD = new StructureType<>("stronghold");
	public static final StructureType<Structure> DESERT_PYRAMID = new StructureType<>("desert_pyramid");
	public static final StructureType<Structure> JUNGLE_TEMPLE = new StructureType<>("jungle_temple");
	public static final StructureType<Structure> BURIED_TREASURE = new StructureType<>("buried_treasure");
}
