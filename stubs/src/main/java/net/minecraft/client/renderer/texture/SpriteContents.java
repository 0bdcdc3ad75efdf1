/** Stand-in for Minecraft's {@code SpriteContents}: a sprite's size in pixels. */
package net.minecraft.client.renderer.texture;

public record SpriteContents(int width, int height) {}
