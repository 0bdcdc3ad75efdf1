package net.minecraft.nbt;

/** Stand-in for Minecraft's {@code TagType}: names a tag type by its id. */
public record TagType<T extends Tag>(int id) {}
