/** Stand-in for Minecraft's {@code RenderType}: the chunk layers, one instance each. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

public final class RenderType {
	private static final RenderType SOLID = new RenderType("solid");
	private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped");
	private static final RenderType CUTOUT = new RenderType("cutout");
	private static final RenderType TRANSLUCENT = new RenderType("translucent");
	private static final RenderType TRIPWIRE = new RenderType("tripwire");
	private final String name;

	private RenderType(String name) { this.name = name; }

	public static RenderType solid() { return SOLID; }
	public static RenderType cutoutMipped() { return CUTOUT_MIPPED; }
	public static RenderType cutout() { return CUTOUT; }
	public static RenderType translucent() { return TRANSLUCENT; }
	public static RenderType tripwire() { return TRIPWIRE; }

	public static List<RenderType> chunkBufferLayers() { return List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE); }

	public void setupRenderState() { RenderSystem.setShader(GameRenderer.getRendertypeSolidShader()); }
	public void clearRenderState() {}

	@Override public String toString() { return name; }
}
