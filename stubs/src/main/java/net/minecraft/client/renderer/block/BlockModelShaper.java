/** Stand-in for Minecraft's {@code BlockModelShaper}: one plain cube model per block, its sprite named {@code block/<id>}. */
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
	private final TextureAtlas atlas;
	private final Map<Block, BakedModel> models = new ConcurrentHashMap<>();

	public BlockModelShaper(TextureAtlas atlas) { this.atlas = atlas; }

	public BakedModel getBlockModel(BlockState state) {
		// Models are cached per block rather than per state as in the game, so all states of a
		// block share one cube.
		return models.computeIfAbsent(state.getBlock(), block -> {
			ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
			return new BakedModel(atlas.getSprite(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath())));
		});
	}
}
