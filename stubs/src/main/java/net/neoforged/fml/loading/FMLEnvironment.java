/** Stand-in for FML's {@code FMLEnvironment}: the side the host runs as (settable by the host). */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
	public static Dist dist = Dist.CLIENT;

	private FMLEnvironment() {}
}
