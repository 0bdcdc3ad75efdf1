/** Stand-in for Minecraft's {@code BakedModel}: a full cube in one sprite, drawn in the solid layer. */
package net.minecraft.client.resources.model;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BakedModel {
	private final TextureAtlasSprite sprite;
	private final List<BakedQuad> face;

	public BakedModel(TextureAtlasSprite sprite) {
		this.sprite = sprite;
		face = List.of(new BakedQuad(sprite));
	}

	/** The face quad of {@code side}; a cube has no unculled quads. */
	public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random, ModelData data, @Nullable RenderType type) {
		return side == null ? List.of() : face;
	}

	public TextureAtlasSprite getParticleIcon(ModelData data) { return sprite; }
	public Iterable<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) { return List.of(RenderType.solid()); }
	public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) { return data; }
	public boolean isCustomRenderer() { return false; }
}
