/** Stand-in for Minecraft's {@code FieldSelector}: a top-level field of a given type. */
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.TagType;

public record FieldSelector(TagType<?> type, String name) {}
