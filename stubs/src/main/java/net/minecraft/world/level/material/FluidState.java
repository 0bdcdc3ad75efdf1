/** Stand-in for Minecraft's {@code FluidState}: the fluid in a block (source only). */
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
	private final Fluid type;

	FluidState(Fluid type) { this.type = type; }

	public boolean isEmpty() { return type == Fluids.EMPTY; }
	public boolean is(Fluid fluid) { return type == fluid; }
	public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(type).is(tag); }
	public BlockState createLegacyBlock() { return type instanceof FlowingFluid flowing ? flowing.block.defaultBlockState() : Blocks.AIR.defaultBlockState(); }
	/** Fluid flow is the game's machinery; the stand-in's fluids stay put. */
	public void tick(Level level, BlockPos pos) { }
	@Override public String toString() { return "FluidState{" + BuiltInRegistries.FLUID.getKey(type) + "}"; }
}
