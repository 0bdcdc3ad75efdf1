/** Stand-in for Minecraft's {@code RenderType}: the chunk layers, one instance each. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

public final class RenderType {
	private static final RenderType SOLID = new RenderType();
	private static final RenderType CUTOUT_MIPPED = new RenderType();
	private static final RenderType CUTOUT = new RenderType();
	private static final RenderType TRANSLUCENT = new RenderType();
	private static final RenderType TRIPWIRE = new RenderType();

	private RenderType() {}

	public static RenderType solid() { return SOLID; }
	public static RenderType cutoutMipped() { return CUTOUT_MIPPED; }
	public static RenderType cutout() { return CUTOUT; }
	public static RenderType translucent() { return TRANSLUCENT; }
	public static RenderType tripwire() { return TRIPWIRE; }

	public static List<RenderType> chunkBufferLayers() { return List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE); }

	/** As the game's chunk layers: the solid shader, depth test (less or equal) with depth writes. */
	public void setupRenderState() {
		RenderSystem.setShader(GameRenderer.getRendertypeSolidShader());
		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(515);
		RenderSystem.depthMask(true);
	}

	public void clearRenderState() { RenderSystem.disableDepthTest(); }
}
