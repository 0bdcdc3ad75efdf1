/** Stand-in for Minecraft's {@code BlockRenderDispatcher}: emits the visible faces of plain cubes, shaded by side, in their sprite's colour. */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BlockRenderDispatcher {
	/** The unit cube's corners per side (in {@link Direction} order), counter-clockwise seen from outside. */
	private static final String[] FACES = {"000100101001", "010011111110", "000010110100", "001101111011", "000001011010", "100110111101"};
	private final BlockModelShaper shaper;

	public BlockRenderDispatcher(TextureAtlas atlas) { shaper = new BlockModelShaper(atlas); }

	public BlockModelShaper getBlockModelShaper() { return shaper; }
	public BakedModel getBlockModel(BlockState state) { return shaper.getBlockModel(state); }

	public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose, VertexConsumer consumer,
			boolean cull, RandomSource random, ModelData data, RenderType type) {
		// Unlike the game's renderer, faces get no ambient occlusion, tint, texture coordinates or
		// light; each vertex carries only its position, the sprite colour darkened by the side's
		// shade, and the normal.
		for (Direction side : Direction.values())
			for (BakedQuad quad : getBlockModel(state).getQuads(state, side, random, data, type))
				if (!cull || open(level, pos, side, false)) face(pose.last().pose(), consumer, side, quad.getSprite(), level.getShade(side, true));
	}

	/** Writes the fluid's open sides at the block's position inside its 16-block section. */
	public void renderLiquid(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState state, FluidState fluid) {
		Matrix4f at = new Matrix4f().translation(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
		TextureAtlasSprite sprite = getBlockModel(fluid.createLegacyBlock()).getParticleIcon(ModelData.EMPTY);
		// Every fluid is drawn as a full flat-coloured cube, unlike the game, which lowers the
		// surface to the fluid's height and animates its flow.
		for (Direction side : Direction.values())
			if (open(level, pos, side, true)) face(at, consumer, side, sprite, level.getShade(side, true));
	}

	private static boolean open(BlockAndTintGetter level, BlockPos pos, Direction side, boolean fluid) {
		BlockPos next = new BlockPos(pos.getX() + side.getStepX(), pos.getY() + side.getStepY(), pos.getZ() + side.getStepZ());
		BlockState state = level.getBlockState(next);
		return !state.isSolidRender(level, next) && (!fluid || state.getFluidState().isEmpty());
	}

	private static void face(Matrix4f pose, VertexConsumer consumer, Direction side, TextureAtlasSprite sprite, float shade) {
		String corners = FACES[side.ordinal()];
		int colour = sprite.colour;
		for (int i = 0; i < 12; i += 3) {
			Vector3f corner = pose.transformPosition(new Vector3f(corners.charAt(i) - '0', corners.charAt(i + 1) - '0', corners.charAt(i + 2) - '0'));
			consumer.addVertex(corner.x, corner.y, corner.z)
					.setColor((int) ((colour >> 16 & 255) * shade), (int) ((colour >> 8 & 255) * shade), (int) ((colour & 255) * shade), colour >>> 24)
					.setNormal(side.getStepX(), side.getStepY(), side.getStepZ());
		}
	}
}
