/*
 * Turns the chunk columns of a preview area into block-layer meshes off the render thread, then
 * uploads and draws them on the render thread. build splits the columns into lanes, runs
 * tessellate for each lane on the background executor and merges the per-layer results in LAYERS
 * order. Each lane reads blocks through its own View, which treats everything outside the shown
 * chunks and height range as air and lights every block with full sky light. The mesh must be
 * uploaded before it can be drawn; drawLayers calls upload on every draw, and after the first call
 * upload does nothing. close releases both pending and uploaded data, while discard releases only
 * pending data.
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
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class PreviewAreaMesh implements AutoCloseable {
    /** Draw order of the block layers. */
    private static final List<RenderType> LAYERS = List.of(
            RenderType.solid(), RenderType.cutoutMipped(), RenderType.cutout(), RenderType.tripwire(), RenderType.translucent());

    /**
     * Starting size of each layer's byte pool: 1 << 18 is 262144 bytes. The pool grows beyond this
     * when needed.
     */
    private static final int INITIAL_BUFFER_BYTES = 1 << 18;

    /** Tessellates the shown area on background threads; the GPU upload happens later on the render thread. */
    public static PreviewAreaMesh build(PreviewArea area, int bottomY, PreviewProgress progress) {
        // Columns are gathered first so they can be spread over the lanes.
        progress.stage("Building the mesh");
        var columns = new ArrayList<ChunkPos>();
        area.forEachShownChunk(columns::add);
        // Round-robin the columns over at most one group per processor.
        int lanes = Math.max(1, Math.min(columns.size(), Runtime.getRuntime().availableProcessors()));
        var parts = new ArrayList<List<ChunkPos>>(lanes);
        for (int i = 0; i < lanes; i++) parts.add(new ArrayList<>());
        for (int i = 0; i < columns.size(); i++) parts.get(i % lanes).add(columns.get(i));

        var jobs = new ArrayList<CompletableFuture<Tessellated>>(lanes);
        for (var part : parts) {
            jobs.add(CompletableFuture.supplyAsync(() -> tessellate(area, part, bottomY, progress), Util.backgroundExecutor()));
        }

        var parsed = new ArrayList<Parsed>();
        int highest = bottomY;
        Throwable failure = null;
        // Every job is joined even after one fails, so each lane's buffers are either collected
        // here or already freed by that lane.
        for (var job : jobs) {
            try {
                var result = job.join();
                parsed.addAll(result.layers());
                highest = Math.max(highest, result.highest());
            } catch (CompletionException exception) {
                // join wraps a job's exception in CompletionException, so the cause is kept. Only
                // the first failure is rethrown.
                if (failure == null) failure = exception.getCause();
            } catch (RuntimeException | Error exception) {
                if (failure == null) failure = exception;
            }
        }
        if (failure != null) {
            // Meshes from lanes that did succeed are freed before rethrowing, so nothing built is
            // left unowned.
            parsed.forEach(Parsed::close);
            if (failure instanceof Error error) throw error;
            throw failure instanceof RuntimeException runtime ? runtime : new RuntimeException(failure);
        }
        // Each lane already lists its layers in LAYERS order. Merging the lanes breaks that order,
        // so the list is sorted again. The sort is stable, so lanes keep their order within a
        // layer.
        parsed.sort(Comparator.comparingInt(parse -> LAYERS.indexOf(parse.layer())));

        // Heights are measured from bottomY. Example: bottomY 60 with highest block 90 gives a
        // height of 31. A lowest surface of 50 is clamped up to 60, which gives a surface height
        // of 0.
        int surfaceY = Math.max(area.lowestSurface(), bottomY) - bottomY;
        return new PreviewAreaMesh(parsed, area.maxBlockX() - area.minBlockX(), area.maxBlockZ() - area.minBlockZ(),
                highest + 1 - bottomY, surfaceY);
    }

    /**
     * Owns one layer's CPU-side mesh and the pool that backs it. close frees the mesh before its
     * memory.
     */
    private record Parsed(RenderType layer, MeshData mesh, ByteBufferBuilder memory) {
        void close() {
            mesh.close();
            memory.close();
        }
    }

    /**
     * Meshes still waiting for upload. This list is emptied by upload, close and discard.
     */
    private final List<Parsed> parsed;
    /**
     * Extent of the area in blocks along X, Z and Y, taken from the values computed in build.
     */
    private final float width;
    private final float depth;
    private final float height;
    private final float surfaceY;

    /**
     * GPU buffers filled by upload, in the same layer order as parsed.
     */
    private final List<UploadedLayer> layers = new ArrayList<>();

    private record UploadedLayer(RenderType layer, VertexBuffer buffer) {
    }

    private PreviewAreaMesh(List<Parsed> parsed, float width, float depth, float height, float surfaceY) {
        this.parsed = parsed;
        this.width = width;
        this.depth = depth;
        this.height = height;
        this.surfaceY = surfaceY;
    }

    /** Tessellates the given columns into one mesh per render layer. */
    private static Tessellated tessellate(PreviewArea area, List<ChunkPos> part, int bottomY, PreviewProgress progress) {
        // Each lane needs its own View because the View caches the last column it looked up.
        var level = new View(area, bottomY);
        var blocks = Minecraft.getInstance().getBlockRenderer();
        Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();
        // Builders reference their pooled buffers, so the pool must outlive them.
        Map<RenderType, ByteBufferBuilder> pools = new LinkedHashMap<>();
        var pose = new PoseStack();
        var random = RandomSource.create();
        var cursor = new BlockPos.MutableBlockPos();
        var neighbour = new BlockPos.MutableBlockPos();
        // Starts at bottomY, so an area with no blocks at or above bottomY still reports a height
        // of 1.
        int highest = bottomY;

        // The model renderer's lookup cache stays on for this thread until cleared below.
        ModelBlockRenderer.enableCaching();
        try {
            for (var pos : part) {
                progress.checkCancelled();
                var source = area.shownChunk(pos.x, pos.z);
                var sections = source.getSections();
                for (int index = 0; index < sections.length; index++) {
                    var section = sections[index];
                    int sectionMinY = SectionPos.sectionToBlockCoord(source.getSectionYFromSectionIndex(index));
                    // Sections that hold only air, and sections whose top block (sectionMinY + 15)
                    // lies below bottomY, are skipped whole.
                    if (section.hasOnlyAir() || sectionMinY + 15 < bottomY) continue;
                    // In a section that crosses bottomY, the scan starts partway up. Example:
                    // bottomY 60 and sectionMinY 48 start at localY 12, which is y 60.
                    for (int localY = Math.max(0, bottomY - sectionMinY); localY < 16; localY++) {
                        int y = sectionMinY + localY;
                        for (int localZ = 0; localZ < 16; localZ++) {
                            for (int localX = 0; localX < 16; localX++) {
                                var state = section.getBlockState(localX, localY, localZ);
                                if (state.isAir()) continue;
                                int x = pos.getMinBlockX() + localX;
                                int z = pos.getMinBlockZ() + localZ;
                                // This is updated before the buried test, so hidden blocks still
                                // count towards the mesh height.
                                highest = Math.max(highest, y);
                                cursor.set(x, y, z);
                                // Blocks hidden on all six sides have no visible faces.
                                if (buried(level, state, cursor, neighbour)) continue;
                                var fluid = state.getFluidState();
                                if (!fluid.isEmpty()) {
                                    // The offset moves the section origin into the view's frame.
                                    // Its fluid vertices then share a frame with the block models,
                                    // which are placed through the pose translation below.
                                    Offset into = new Offset(layer(buffers, pools, ItemBlockRenderTypes.getRenderLayer(fluid)),
                                            pos.getMinBlockX() - level.minX, sectionMinY - bottomY, pos.getMinBlockZ() - level.minZ);
                                    blocks.renderLiquid(cursor, level, into, state, fluid);
                                }
                                // A block holding fluid still falls through to this check, so a
                                // waterlogged model is drawn in addition to its fluid.
                                if (state.getRenderShape() != RenderShape.MODEL) continue;
                                var model = blocks.getBlockModel(state);
                                var modelData = model.getModelData(level, cursor, state, ModelData.EMPTY);
                                // The seed comes from the block's own state and position, so
                                // random model variants stay the same between builds.
                                random.setSeed(state.getSeed(cursor));
                                for (var layer : model.getRenderTypes(state, random, modelData)) {
                                    pose.pushPose();
                                    pose.translate(x - level.minX, y - bottomY, z - level.minZ);
                                    // Block coordinates go to the renderer only for lookups; the
                                    // position of the geometry comes from the pose.
                                    blocks.renderBatched(state, cursor, level, pose,
                                            layer(buffers, pools, layer), true, random, modelData, layer);
                                    pose.popPose();
                                }
                            }
                        }
                    }
                }
                // Progress is reported and cancellation is checked once per column, not once per
                // block.
                progress.step(PreviewArea.UNITS_MESH);
            }
        } catch (RuntimeException | Error exception) {
            // A builder must be finished before its data can be closed. After that the pools can
            // be released, and the original exception is then rethrown.
            buffers.values().forEach(builder -> {
                var meshData = builder.build();
                if (meshData != null) meshData.close();
            });
            pools.values().forEach(ByteBufferBuilder::close);
            throw exception;
        } finally {
            // This runs on success and on failure, so the pooled background thread is not left
            // caching.
            ModelBlockRenderer.clearCache();
        }
        var out = new ArrayList<Parsed>();
        for (var layer : LAYERS) {
            // Builders are removed from the maps as they are handled. Only layers outside LAYERS
            // are left for the cleanup below.
            var buffer = buffers.remove(layer);
            if (buffer == null) continue;
            var meshData = buffer.build();
            // build returns null for a layer that received no vertices. Its pool is freed and the
            // layer is dropped.
            if (meshData == null) {
                pools.remove(layer).close();
                continue;
            }
            out.add(new Parsed(layer, meshData, pools.remove(layer)));
        }
        // Layers outside LAYERS are never drawn; release what they hold.
        buffers.values().forEach(builder -> {
            var meshData = builder.build();
            if (meshData != null) meshData.close();
        });
        pools.values().forEach(ByteBufferBuilder::close);
        return new Tessellated(out, highest);
    }

    /**
     * Result of one lane: its layer meshes in LAYERS order and the highest non-air y it scanned.
     */
    private record Tessellated(List<Parsed> layers, int highest) {}

    /** A solid block is skipped only when all six neighbours are solid too. */
    private static boolean buried(BlockAndTintGetter level, BlockState state, BlockPos pos, BlockPos.MutableBlockPos neighbour) {
        // A block that does not render solid is always kept.
        if (!state.isSolidRender(level, pos)) return false;
        for (var facing : Direction.values()) {
            // Neighbours above maxY, below bottomY or outside the shown chunks read as air, so
            // blocks on the area's edges always keep their faces.
            if (!level.getBlockState(neighbour.setWithOffset(pos, facing)).isSolidRender(level, neighbour)) return false;
        }
        return true;
    }

    private static BufferBuilder layer(
            Map<RenderType, BufferBuilder> buffers, Map<RenderType, ByteBufferBuilder> pools, RenderType layer) {
        // Creates the builder and its pool the first time a layer is used, and records the pool so
        // that it can be closed later.
        return buffers.computeIfAbsent(layer, type -> {
            var pool = new ByteBufferBuilder(INITIAL_BUFFER_BYTES);
            pools.put(type, pool);
            return new BufferBuilder(pool, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        });
    }

    public float width() {
        return width;
    }

    public float depth() {
        return depth;
    }

    public float height() {
        return height;
    }

    public float surfaceHeight() {
        return surfaceY;
    }

    /** Moves the built geometry into GPU buffers. Must run on the render thread. */
    public void upload() {
        // After the first successful call, parsed is empty, so each later draw skips the upload.
        if (parsed.isEmpty()) return;
        for (var parse : parsed) {
            var buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.bind();
            buffer.upload(parse.mesh());
            // The pool is closed only after its mesh has gone to the GPU.
            parse.memory().close();
            layers.add(new UploadedLayer(parse.layer(), buffer));
        }
        VertexBuffer.unbind();
        parsed.clear();
    }

    /** Draws the uploaded layers inside the given rectangle, in window pixels measured from the top-left. */
    public void draw(float x, float y, float width, float height, Matrix4f modelView, Matrix4f projection) {
        Window window = Minecraft.getInstance().getWindow();
        int left = Math.round(x);
        // OpenGL counts y from the bottom of the window. Example: window height 1080, y 100 and
        // height 400 give a bottom of 580.
        int bottom = window.getHeight() - Math.round(y) - Math.round(height);
        int pixelWidth = Math.round(width);
        int pixelHeight = Math.round(height);
        // A rectangle that rounds to zero or a negative size changes no render state.
        if (pixelWidth <= 0 || pixelHeight <= 0) return;
        drawRect(left, bottom, pixelWidth, pixelHeight, window.getWidth(), window.getHeight(), modelView, projection);
    }

    /** Draws the uploaded layers across a whole render target. */
    public void drawInto(RenderTarget target, Matrix4f modelView, Matrix4f projection) {
        // Covers the whole target, so the viewport is reset to the same size afterwards.
        drawRect(0, 0, target.width, target.height, target.width, target.height, modelView, projection);
    }

    private void drawRect(int x, int y, int width, int height,
                          int framebufferWidth, int framebufferHeight, Matrix4f modelView, Matrix4f projection) {
        // The scissor limits both depth clears to the rectangle, and the viewport maps the
        // projection onto it.
        RenderSystem.enableScissor(x, y, width, height);
        RenderSystem.viewport(x, y, width, height);
        // A depth of 1 is the far plane, so the preview's geometry passes the depth test against
        // the cleared area.
        RenderSystem.clearDepth(1);
        // Inside the scissor, this clears depth only within the rectangle.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        // The preview is drawn without fog.
        FogRenderer.setupNoFog();
        try {
            drawLayers(modelView, projection);
        } finally {
            // Leave no preview depth behind for whatever draws next.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            // The full-framebuffer viewport is restored even when drawing throws.
            RenderSystem.viewport(0, 0, framebufferWidth, framebufferHeight);
            RenderSystem.disableScissor();
        }
    }

    private void drawLayers(Matrix4f modelView, Matrix4f projection) {
        // The first draw performs the GPU upload, so this method must run on the render thread.
        upload();

        var instance = Minecraft.getInstance();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        // Light values come from the view: full sky light, no block light.
        instance.gameRenderer.lightTexture().turnOnLightLayer();
        RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);

        for (var uploaded : layers) {
            var layer = uploaded.layer();
            // Only these two layers are alpha-blended. The other layers write opaque fragments and
            // rely on the depth test.
            boolean blended = layer == RenderType.translucent() || layer == RenderType.tripwire();
            if (blended) {
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                RenderSystem.disableBlend();
            }
            var shader = shaderFor(layer);
            // A layer is skipped when its shader is not available, but the blend state set above
            // still applies.
            if (shader == null) continue;
            uploaded.buffer().bind();
            uploaded.buffer().drawWithShader(modelView, projection, shader);
        }
        VertexBuffer.unbind();

        instance.gameRenderer.lightTexture().turnOffLightLayer();
        // Afterwards blending is left on with the default function and the depth test is off,
        // whatever the state was before.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
    }

    private static @Nullable ShaderInstance shaderFor(RenderType layer) {
        if (layer == RenderType.solid()) return GameRenderer.getRendertypeSolidShader();
        if (layer == RenderType.cutoutMipped()) return GameRenderer.getRendertypeCutoutMippedShader();
        if (layer == RenderType.cutout()) return GameRenderer.getRendertypeCutoutShader();
        if (layer == RenderType.tripwire()) return GameRenderer.getRendertypeTripwireShader();
        // Any layer not matched above gets the translucent shader. Only LAYERS members reach this
        // point, so in practice that means translucent.
        return GameRenderer.getRendertypeTranslucentShader();
    }

    @Override
    public void close() {
        // Meshes that were never uploaded are freed here as well as the GPU buffers.
        parsed.forEach(Parsed::close);
        parsed.clear();
        layers.forEach(uploaded -> uploaded.buffer().close());
        layers.clear();
    }

    /** Abandons a build that never reached {@link #upload()}. */
    public void discard() {
        // Uploaded GPU buffers are left untouched; only close releases them.
        parsed.forEach(Parsed::close);
        parsed.clear();
    }

    /// Shifts every vertex position before passing it to the wrapped consumer.
    private record Offset(VertexConsumer delegate, float x, float y, float z) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Only the position is shifted. Each other attribute passes through unchanged, and
            // every method returns this, so chained calls stay inside the wrapper.
            delegate.addVertex(x + this.x, y + this.y, z + this.z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            delegate.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }

    /** Read-only view of the shown chunks for block rendering; everything outside them is air. */
    private static final class View implements BlockAndTintGetter {
        /**
         * Returned for every position outside the shown blocks.
         */
        private static final BlockState AIR = Blocks.AIR.defaultBlockState();

        private final PreviewArea area;
        private final int minX;
        private final int minZ;
        private final int bottomY;
        /**
         * Column key of the last lookup. The starting value is a key that no in-range block
         * coordinate shifted by four can produce, so the first lookup always misses.
         */
        private long lastKey = Long.MAX_VALUE;
        /**
         * The chunk for lastKey. A null result is cached too, so repeated lookups into a column
         * that is not shown stay cheap.
         */
        private @Nullable ProtoChunk last;

        View(PreviewArea area, int bottomY) {
            this.area = area;
            minX = area.minBlockX();
            minZ = area.minBlockZ();
            this.bottomY = bottomY;
        }

        private @Nullable ProtoChunk chunkAt(int blockX, int blockZ) {
            // An arithmetic shift keeps negative coordinates in the right column: block -1 falls
            // in column -1.
            long key = ChunkPos.asLong(blockX >> 4, blockZ >> 4);
            if (key != lastKey) {
                lastKey = key;
                last = area.shownChunk(blockX >> 4, blockZ >> 4);
            }
            return last;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            int y = pos.getY();
            // Cutting off everything below bottomY makes the lowest shown layer look as if it sits
            // on air, so its down faces get drawn.
            if (y < bottomY || y > area.maxY()) return AIR;
            var source = chunkAt(pos.getX(), pos.getZ());
            if (source == null) return AIR;
            var section = source.getSection(source.getSectionIndex(y));
            // Masking with 15 gives the local coordinate for negative values as well; -1 becomes
            // 15.
            return section.hasOnlyAir() ? AIR
                    : section.getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override
        public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
            // No block entities are exposed, so models that look one up receive null.
            return null;
        }

        @Override
        public float getShade(Direction direction, boolean shade) {
            if (!shade) return 1;
            // Fixed per-face dimming of shaded quads. Top faces stay at full brightness and bottom
            // faces are halved.
            return switch (direction) {
                case DOWN -> 0.5F;
                case UP -> 1.0F;
                case NORTH, SOUTH -> 0.8F;
                case WEST, EAST -> 0.6F;
            };
        }

        @Override
        public LevelLightEngine getLightEngine() {
            // Any caller that needs real lighting fails here. Brightness is supplied by the two
            // methods below.
            throw new UnsupportedOperationException("The preview has no light engine");
        }

        @Override
        public int getBrightness(LightLayer layer, BlockPos pos) {
            // Every position gets full sky light and no block light.
            return layer == LightLayer.SKY ? 15 : 0;
        }

        @Override
        public int getRawBrightness(BlockPos pos, int skyDarken) {
            // Example: a sky darkening of 4 gives a raw brightness of 11. A darkening above 15 is
            // clamped to 0.
            return Math.max(0, 15 - skyDarken);
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            var source = chunkAt(pos.getX(), pos.getZ());
            // Biomes are stored at quarter-block resolution: block x 37 maps to 9. Columns that
            // are not shown fall back to the area's own biome lookup.
            Holder<Biome> biome = source != null
                    ? source.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()),
                    QuartPos.fromBlock(pos.getZ()))
                    : area.biomeAt(pos.getX(), pos.getY(), pos.getZ());
            return resolver.getColor(biome.value(), pos.getX(), pos.getZ());
        }

        @Override
        public int getHeight() {
            // Example: minY -64 and maxY 319 give a height of 384.
            return area.maxY() + 1 - area.minY();
        }

        @Override
        public int getMinBuildHeight() {
            return area.minY();
        }
    }
}
