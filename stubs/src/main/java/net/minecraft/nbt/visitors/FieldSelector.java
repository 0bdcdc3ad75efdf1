package net.minecraft.nbt.visitors;

import net.minecraft.nbt.TagType;

/** Stand-in for Minecraft's {@code FieldSelector}: a top-level field of a given type. */
public record FieldSelector(TagType<?> type, String name) {}
