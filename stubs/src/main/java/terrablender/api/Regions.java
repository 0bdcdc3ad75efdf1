/** Stand-in for TerraBlender's {@code Regions}: the registered regions per dimension (none in the stand-in). */
package terrablender.api;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class Regions {
	private Regions() {}

	public static List<Region> get(RegionType type) {
		return List.of();
	}

	public static int getIndex(RegionType type, ResourceLocation name) {
		return -1;
	}
}
