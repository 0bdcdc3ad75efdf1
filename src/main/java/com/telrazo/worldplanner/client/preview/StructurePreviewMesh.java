/*
 * Draws a sampled structure as a small 3D preview, either inside the GUI or into a separate render
 * target. tesselate runs off the render thread: it bakes each block's model into one vertex
 * builder per render type, relative to the structure's minimum corner, and returns a Geometry that
 * owns the meshes and their memory. Geometry.upload must then be called on the render thread; it
 * turns each layer into a GPU vertex buffer and frees the CPU-side data. The resulting mesh draws
 * its layers with a camera that orbits the structure's centre, and it is closed to release those
 * buffers.
 */
package com.telrazo.worldplanner.client.preview;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * A structure laid out as renderable chunk layers.
 */
public final class StructurePreviewMesh implements AutoCloseable {
    /**
     * Vertical field of view in radians, shared by the projection in render and by fitDistance so
     * that the fitted distance matches what is drawn.
     */
    private static final float FOV = (float) Math.toRadians(50);
    /**
     * Uploaded layers in vanilla chunk draw order, because the insertion order from tesselate is
     * kept by LinkedHashMap.
     */
    private final Map<RenderType, VertexBuffer> layers;
    /**
     * Bounds in world block coordinates; vertices were shifted so that minX, minY and minZ sit at
     * the origin.
     */
    private final BoundingBox bounds;

    /**
     * The tesselated geometry, waiting to be uploaded onto the render thread.
     * {@link #upload()} performs the GPU uploads.
     */
    public static final class Geometry implements AutoCloseable {
        /**
         * Built meshes keyed by render type, in draw order; upload empties this map once the
         * meshes are on the GPU.
         */
        private final Map<RenderType, MeshData> layers;
        /**
         * Backing memory for every builder created during tesselation, kept so it can be freed
         * after the meshes that were written into it.
         */
        private final List<ByteBufferBuilder> buffers;
        private final BoundingBox bounds;

        private Geometry(Map<RenderType, MeshData> layers, List<ByteBufferBuilder> buffers, BoundingBox bounds) {
            this.layers = layers;
            this.buffers = buffers;
            this.bounds = bounds;
        }

        /**
         * Uploads every layer. Render thread only.
         * Consumes this geometry, so closing it afterwards is harmless.
         */
        public StructurePreviewMesh upload() {
            // Insertion order is kept so that render draws the layers in the same order they were
            // built.
            Map<RenderType, VertexBuffer> uploaded = new LinkedHashMap<>();
            try {
                for (Map.Entry<RenderType, MeshData> layer : layers.entrySet()) {
                    // STATIC usage, because the preview geometry is uploaded once and never
                    // rewritten.
                    VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    buffer.bind();
                    buffer.upload(layer.getValue());
                    uploaded.put(layer.getKey(), buffer);
                }
                VertexBuffer.unbind();
                // Clearing the map keeps the close in the finally block from closing the meshes
                // just uploaded, so it frees only the backing memory.
                layers.clear();
            } finally {
                // Runs on both success and failure, so the CPU memory is released even if an
                // upload throws.
                close();
            }
            return new StructurePreviewMesh(uploaded, bounds);
        }

        @Override
        public void close() {
            // Meshes are closed before the memory that backs them; calling close a second time
            // finds empty collections and does nothing.
            layers.values().forEach(MeshData::close);
            layers.clear();
            buffers.forEach(ByteBufferBuilder::close);
            buffers.clear();
        }
    }

    private StructurePreviewMesh(Map<RenderType, VertexBuffer> layers, BoundingBox bounds) {
        this.layers = layers;
        this.bounds = bounds;
    }

    /**
     * Bakes the block models into vertices.
     */
    public static Geometry tesselate(StructureSampler.Sample sample) {
        // Model lookup and batched block rendering both go through the client's block renderer.
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        // The view answers the renderer's neighbour, shade, light and tint queries from the
        // sampled blocks only, so face culling treats unsampled positions as air.
        SampleView view = new SampleView(sample);
        BoundingBox bounds = sample.bounds();
        Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        List<ByteBufferBuilder> buffers = new ArrayList<>();
        PoseStack pose = new PoseStack();
        RandomSource random = RandomSource.create();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Model-renderer caching is on for the whole loop and is always cleared in finally, even
        // when a block fails.
        ModelBlockRenderer.enableCaching();
        try {
            for (var entry : sample.blocks().long2ObjectEntrySet()) {
                BlockState state = entry.getValue();
                // Only blocks drawn through baked models are tesselated; other render shapes, such
                // as invisible blocks, add no vertices.
                if (state.getRenderShape() != RenderShape.MODEL) {
                    continue;
                }

                pos.set(entry.getLongKey());
                BakedModel model = dispatcher.getBlockModel(state);
                // Seeding from the state's position-based seed gives random model variants the
                // same choice the world would make at that position.
                random.setSeed(state.getSeed(pos));

                for (RenderType type : model.getRenderTypes(state, random, ModelData.EMPTY)) {
                    // One builder per render type, created the first time a block needs that type;
                    // its memory is recorded so Geometry or the catch block can free it.
                    BufferBuilder builder = builders.computeIfAbsent(type, layer -> {
                        // Initial capacity in bytes for a layer's vertex memory.
                        ByteBufferBuilder memory = new ByteBufferBuilder(65536);
                        buffers.add(memory);
                        return new BufferBuilder(memory, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
                    });
                    pose.pushPose();
                    //Vertices are emitted relative to the structure origin, so the layout renders at the world origin
                    pose.translate(pos.getX() - bounds.minX(), pos.getY() - bounds.minY(), pos.getZ() - bounds.minZ());
                    // The true argument enables face culling against neighbours from the view, so
                    // faces between two sampled solid blocks are skipped.
                    dispatcher.renderBatched(state, pos, view, pose, builder, true, random, ModelData.EMPTY, type);
                    pose.popPose();
                }
            }
        } catch (RuntimeException error) {
            // A failed tesselation never reaches a Geometry, so the memory is freed here before
            // the error propagates.
            buffers.forEach(ByteBufferBuilder::close);
            throw error;
        } finally {
            ModelBlockRenderer.clearCache();
        }

        Map<RenderType, MeshData> layers = new LinkedHashMap<>();
        for (RenderType type : RenderType.chunkBufferLayers()) { //In the vanilla draw order
            BufferBuilder builder = builders.get(type);
            // A type that never received a builder yields null and is left out, as is a null built
            // mesh, so the map holds only layers with vertices.
            MeshData mesh = builder == null ? null : builder.build();
            if (mesh != null) {
                layers.put(type, mesh);
            }
        }
        return new Geometry(layers, buffers, bounds);
    }

    /** The bounds of the sampled blocks */
    public BoundingBox bounds() {
        return bounds;
    }

    /** The camera distance at which the whole structure fits the view */
    public float fitDistance() {
        // Spans count blocks inclusively, so bounds from 0 to 9 give a span of 10.
        double x = bounds.getXSpan(), y = bounds.getYSpan(), z = bounds.getZSpan();
        double radius = Math.sqrt(x * x + y * y + z * z) / 2;
        // The distance at which a sphere around the structure touches the edges of the view. With
        // spans of 10, 10 and 10 the radius is sqrt(300)/2 ≈ 8.66, and dividing by sin(25°) ≈
        // 0.423 gives about 20.5.
        return (float) (radius / Math.sin(FOV / 2));
    }

    /**
     * Draws into the window at the given window pixels, measured from the top-left as ImGui gives them.
     * Render thread only, during {@code Screen#render}, which binds the main render target.
     */
    public void render(int x, int y, int width, int height, float yaw, float pitch, float distance) {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // Window y counts down from the top, GL y from the bottom. With a window height of 480, y 100
        // and height 200 give a glY of 180.
        render(main, x, Minecraft.getInstance().getWindow().getHeight() - (y + height), width, height, yaw, pitch, distance);
    }

    /**
     * Draws into an entire target.
     * Render thread only.
     */
    public void renderInto(RenderTarget target, float yaw, float pitch, float distance) {
        // Fills the whole target; a target's origin is already at its bottom-left, so no y flip is
        // needed.
        render(target, 0, 0, target.width, target.height, yaw, pitch, distance);
    }

    private void render(RenderTarget target, int x, int glY, int width, int height, float yaw, float pitch, float distance) {
        // A zero-sized area or a structure with no drawable layers draws nothing and leaves all GL
        // state untouched.
        if (width <= 0 || height <= 0 || layers.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft.getWindow();

        // Viewport and scissor both limit drawing to the preview rectangle, so clearing depth
        // below touches only that area.
        RenderSystem.viewport(x, glY, width, height);
        RenderSystem.enableScissor(x, glY, width, height);
        RenderSystem.clearDepth(1.0D);
        // Depth is cleared first so the preview is not hidden by depth left behind by whatever was
        // drawn before it.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

        // The far plane grows with distance so the far side of a large structure is not clipped; a
        // distance of 100 gives 300, and anything up to about 85 keeps 256.
        float far = Math.max(256, distance * 3f);
        // The aspect ratio comes from the rectangle, so a 400 by 200 area gives 2.
        Matrix4f projection = new Matrix4f().perspective(FOV, (float) width / height, 0.25f, far);
        //The camera looks at the centre of the structure from the given distance
        Matrix4f modelView = new Matrix4f()
            .translate(0, 0, -distance)
            .rotateX(pitch)
            .rotateY(yaw)
            .translate(-bounds.getXSpan() / 2f, -bounds.getYSpan() / 2f, -bounds.getZSpan() / 2f);

        // The projection is restored after drawing, so the caller's GUI projection is unchanged.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        //Keep the fog start so it can be restored after drawing without fog
        float fogStart = RenderSystem.getShaderFogStart();
        // Fog is turned off so distant parts of the preview are not tinted by the world's fog.
        FogRenderer.setupNoFog();

        for (Map.Entry<RenderType, VertexBuffer> layer : layers.entrySet()) {
            RenderType type = layer.getKey();
            type.setupRenderState();
            // Setting up a render type can change the bound target, so the target is bound again
            // before each draw.
            target.bindWrite(false);

            ShaderInstance shader = RenderSystem.getShader();
            if (shader != null) {
                // Feeds the preview's own view and projection matrices to the layer's shader
                // instead of the world camera's.
                shader.setDefaultUniforms(VertexFormat.Mode.QUADS, modelView, projection, window);
                if (shader.CHUNK_OFFSET != null) {
                    shader.CHUNK_OFFSET.set(0f, 0f, 0f); //Vertices are already relative to the origin
                }
                shader.apply();
                layer.getValue().bind();
                layer.getValue().draw();
                shader.clear();
            }
            // Each layer's render state is cleared before the next one is set up, so blending or
            // culling from translucent layers does not carry over.
            type.clearRenderState();
        }

        // Unbinding after all layers leaves no preview buffer bound for the next draw call.
        VertexBuffer.unbind();
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.restoreProjectionMatrix();
        // Depth is cleared again so later GUI drawing is not depth-tested against the preview.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        RenderSystem.disableScissor();
        //Restore the target the GUI was being drawn onto
        target.bindWrite(false);
        // Resets the viewport to the whole target, undoing the preview rectangle.
        RenderSystem.viewport(0, 0, target.width, target.height);
    }

    @Override
    public void close() {
        // Frees GPU memory; after this the mesh has no layers, so render returns early.
        layers.values().forEach(VertexBuffer::close);
        layers.clear();
    }

    /**
     * The world as the block model renderer resolves it: blocks, shading and tints.
     */
    private static final class SampleView implements BlockAndTintGetter {
        /**
         * Packed block positions as produced by BlockPos.asLong; any key not present reads as air.
         */
        private final Long2ObjectMap<BlockState> blocks;
        private final Holder<Biome> biome;
        private final BoundingBox bounds;

        SampleView(StructureSampler.Sample sample) {
            this.blocks = sample.blocks();
            this.biome = sample.biome();
            this.bounds = sample.bounds();
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Missing positions read as air, so faces at the edge of the sample are drawn rather
            // than culled.
            BlockState state = blocks.get(pos.asLong());
            return state != null ? state : Blocks.AIR.defaultBlockState();
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Nullable
        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            // The sample has no block entities, so there is no data for the renderer to look up
            // here.
            return null;
        }

        @Override
        public float getShade(Direction direction, boolean shade) {
            // Unshaded quads keep full brightness; shaded ones darken by face, so a downward face
            // is drawn at half brightness.
            if (!shade) {
                return 1;
            }
            return switch (direction) {
                case DOWN -> 0.5F;
                case UP -> 1F;
                case NORTH, SOUTH -> 0.8F;
                case WEST, EAST -> 0.6F;
            };
        }

        @Override
        public LevelLightEngine getLightEngine() {
            // Throws for any caller; brightness is answered directly by getBrightness and
            // getRawBrightness instead.
            throw new UnsupportedOperationException("The structure preview has no lighting");
        }

        @Override
        public int getBrightness(LightLayer layer, BlockPos pos) {
            // Full sky light and no block light everywhere, so the structure is lit evenly, as if
            // it stood in open daylight.
            return layer == LightLayer.SKY ? 15 : 0;
        }

        @Override
        public int getRawBrightness(BlockPos pos, int amount) {
            // Full light minus the requested darkening, so an amount of 3 gives 12.
            return 15 - amount;
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            // Every tint uses the sample's single biome, so grass and foliage colours match where
            // the structure was generated.
            return resolver.getColor(biome.value(), pos.getX(), pos.getZ());
        }

        @Override
        public int getHeight() {
            // Together with getMinBuildHeight, this gives a height range one block past the bounds
            // on each side: bounds from y 64 to 73 give a height of 12 starting at 63.
            return Math.max(1, bounds.getYSpan() + 2);
        }

        @Override
        public int getMinBuildHeight() {
            return bounds.minY() - 1;
        }
    }
}
