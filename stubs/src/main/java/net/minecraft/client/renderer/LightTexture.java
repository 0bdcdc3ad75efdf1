/** Stand-in for Minecraft's {@code LightTexture}: the plain renderer draws everything fully lit. */
package net.minecraft.client.renderer;

public class LightTexture {
	public void turnOnLightLayer() {}
	public void turnOffLightLayer() {}
}
