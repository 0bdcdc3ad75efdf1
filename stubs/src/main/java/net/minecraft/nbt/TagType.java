/** Stand-in for Minecraft's {@code TagType}: names a tag type by its id. */
package net.minecraft.nbt;

public record TagType<T extends Tag>(int id) {}
