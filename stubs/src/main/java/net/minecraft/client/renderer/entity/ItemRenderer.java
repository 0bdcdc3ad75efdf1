/** Stand-in for Minecraft's {@code ItemRenderer}: a plain model for every item, its sprite named {@code item/<id>}. */
package net.minecraft.client.renderer.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
	private final TextureAtlas atlas;
	private final Map<Item, BakedModel> models = new ConcurrentHashMap<>();

	public ItemRenderer(TextureAtlas atlas) { this.atlas = atlas; }

	public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
		// Cached per item; the level, entity and seed are ignored here, so the game's model
		// overrides never apply.
		return models.computeIfAbsent(stack.getItem(), item -> {
			ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
			return new BakedModel(atlas.getSprite(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath())));
		});
	}
}
