/** Stand-in for Minecraft's {@code WorldBorder}: a square border's centre and side. */
package net.minecraft.world.level.border;

public class WorldBorder {
	private double centerX;
	private double centerZ;
	private double size = 59999968.0;

	public void setCenter(double x, double z) {
		centerX = x;
		centerZ = z;
	}

	public void setSize(double size) {
		this.size = size;
	}
}
