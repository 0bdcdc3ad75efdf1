/** Stand-in for Minecraft's {@code GameRenderer}: one plain shader serves every block layer. */
package net.minecraft.client.renderer;

public class GameRenderer {
	private static final ShaderInstance BLOCK_SHADER = new ShaderInstance();
	/**
	 * The stub light texture turns nothing on or off, whereas the game's binds its lightmap.
	 */
	private final LightTexture lightTexture = new LightTexture();

	public static ShaderInstance getRendertypeSolidShader() { return BLOCK_SHADER; }
	public static ShaderInstance getRendertypeCutoutMippedShader() { return BLOCK_SHADER; }
	public static ShaderInstance getRendertypeCutoutShader() { return BLOCK_SHADER; }
	public static ShaderInstance getRendertypeTripwireShader() { return BLOCK_SHADER; }
	public static ShaderInstance getRendertypeTranslucentShader() { return BLOCK_SHADER; }

	public LightTexture lightTexture() { return lightTexture; }
}
