/** Stand-in for Minecraft's {@code SinglePoolElement} (net.minecraft.world.level.levelgen.structure.pools): one template, by id or inline. */
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class SinglePoolElement extends StructurePoolElement {
	public final Either<ResourceLocation, StructureTemplate> template;

	public SinglePoolElement(Either<ResourceLocation, StructureTemplate> template) {
		this.template = template;
	}
}
