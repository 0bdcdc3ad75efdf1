package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.WorldPlannerClientConfig;
import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.client.preview.PreviewArea;
import com.telrazo.worldplanner.client.preview.PreviewAreaMesh;
import com.telrazo.worldplanner.client.preview.PreviewOptions;
import com.telrazo.worldplanner.client.preview.PreviewProgress;
import com.telrazo.worldplanner.plan.WorldPlan;

import imgui.ImDrawList;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.flag.ImGuiButtonFlags;
import imgui.flag.ImGuiCond;
import imgui.flag.ImGuiMouseButton;
import imgui.flag.ImGuiMouseCursor;
import imgui.type.ImBoolean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.RandomSupport;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * A popup that renders a three-dimensional preview of an area of a biome or of a plan
 * selection, generated with the terrain code and drawn as a mesh. Drag with the left mouse
 * button to look around, WASD to fly, Space/Shift to go up and down and the wheel to change
 * speed, in the style of the creative fly.
 *
 * <p>Generation and meshing run on a background worker, so a large area never leaves the editor
 * looking frozen. A progress bar and a percentage are drawn over the view while that is
 * happening.
 *
 * <p>Open it through {@link #openBiome} or {@link #openSelection} and call {@link #draw} every
 * frame, releasing the meshes with {@link #release} once the dialog is gone.
 */
public final class ChunkPreviewDialog {
    private static final String POPUP = "Preview###wp-chunk-preview";

    private static final float OPTIONS_WIDTH = 270;
    private static final float FOOTER_HEIGHT = 34;

    /** Vertical sky gradient behind exported images, top and bottom. */
    private static final int SKY_TOP = 0x6E9CD8;
    private static final int SKY_BOTTOM = 0xB9D3F0;

    /** Perspective projection. Small enough to read as a view, wide enough to take in a large area. */
    private static final float FIELD_OF_VIEW = (float) Math.toRadians(40);

    private static final float MIN_PITCH = -1.5f;
    private static final float MAX_PITCH = 1.5f;

    /** Far enough under the surface to show a cave mouth or a dungeon without dwarfing the terrain. */
    private static final int GROUND_DEPTH = 6;

    /**
     * Previews of up to this many chunks regenerate as soon as a setting changes, so tweaking a
     * checkbox or the size shows a result without a trip to the button. Larger areas wait for it.
     */
    private static final int AUTO_GENERATE_CHUNKS = 64;

    /** The largest biome preview offered, as chunks per side. */
    private static final int MAX_BIOME_SIZE = 5;

    /** Past this many chunks a fresh generation is slow enough that the dialog warns first. */
    private static final int SLOW_CHUNKS = 1024;

    /** One worker for every preview, so opening a second one simply waits behind the first. */
    private static final Executor WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "WorldPlanner chunk preview");
        thread.setDaemon(true);
        return thread;
    });

    private final ImBoolean open = new ImBoolean(false);
    private boolean openRequested;

    /** The biome under preview, when this dialog was opened on one. */
    @Nullable
    private ResourceKey<Biome> biome;

    /** The plan whose selection is under preview, when this dialog was opened on one. */
    @Nullable
    private WorldPlan plan;

    /** The chunks previewed when {@link #plan} is set, nearest the centre first. */
    private final List<Long> selection = new ArrayList<>();

    /** A biome preview's area, as a side length of chunks centred on the origin. */
    private final int[] size = new int[]{1};
    /** How many of a plan's chunks are previewed, counted from the centre outwards. */
    private final int[] chunkLimit = new int[]{400};

    private final ImBoolean surfaceFeatures = new ImBoolean(PreviewOptions.DEFAULT.surfaceFeatures());
    private final ImBoolean undergroundFeatures = new ImBoolean(PreviewOptions.DEFAULT.undergroundFeatures());
    private final ImBoolean carvers = new ImBoolean(PreviewOptions.DEFAULT.carvers());
    private final ImBoolean plannedStructures = new ImBoolean(PreviewOptions.DEFAULT.plannedStructures());
    private final ImBoolean vanillaStructures = new ImBoolean(PreviewOptions.DEFAULT.vanillaStructures());
    private final ImBoolean showUnderground = new ImBoolean(PreviewOptions.DEFAULT.showUnderground());
    /** On by default. Big areas always wait for the button, however it is set. */
    private final ImBoolean autoRegenerate = new ImBoolean(true);

    private long seed;
    /** Bumped on every regeneration, so a stale result is never shown. */
    private int generation;
    /** False until the world's generators have loaded. */
    private boolean started;

    @Nullable
    private PreviewProgress running;
    @Nullable
    private PreviewArea area;
    @Nullable
    private PreviewAreaMesh mesh;
    /** The options the shown generation was built with, to spot when only the look changed. */
    @Nullable
    private PreviewOptions generatedWith;
    private boolean stale;
    @Nullable
    private String error;
    private long jobStartedAt;
    private long lastJobMillis;

    /** Facing of the camera, with the yaw turning about the vertical and the pitch tilting from it. */
    private float yaw = (float) Math.toRadians(35);
    private float pitch = (float) Math.toRadians(30);
    /** Whether the camera should be framed on the terrain the next time it is shown. */
    private boolean needsFrame = true;

    /** Where the camera sits, fly-mode style. */
    private final Vector3f eye = new Vector3f();
    /** Blocks per second, scaled to the size of the terrain when it is framed. */
    private float moveSpeed = 20;

    /** Opens the preview on a biome, keeping the current area size. */
    public void openBiome(ResourceKey<Biome> biome) {
        openBiome(biome, size[0]);
    }

    public void openBiome(ResourceKey<Biome> biome, int chunks) {
        // The previous mesh is freed and any running job is invalidated before the subject
        // switches.
        release();
        this.biome = biome;
        this.plan = null;
        selection.clear();
        // For example, a request for 9 chunks becomes 5, and 0 becomes 1.
        size[0] = Mth.clamp(chunks, 1, MAX_BIOME_SIZE);
        begin();
    }

    /**
     * Opens the preview on the selected chunks of a plan. The plan is copied at the moment this is
     * called, so later edits in the editor cannot change what the background thread is reading.
     */
    public void openSelection(WorldPlan plan, Collection<Long> chunks) {
        release();
        this.biome = null;
        this.plan = plan.copy();
        selection.clear();
        selection.addAll(chunks);

        // Nearest the centre of the selection first, so the limit takes the middle of it.
        double cx = chunks.stream().mapToDouble(ChunkPos::getX).average().orElse(0);
        double cz = chunks.stream().mapToDouble(ChunkPos::getZ).average().orElse(0);
        // This uses squared distance from the mean chunk. For example, with (0,0), (1,0) and (4,0)
        // the centre is x 5/3, so (1,0) sorts first.
        selection.sort(Comparator.comparingDouble(chunk -> Mth.square(ChunkPos.getX(chunk) - cx) + Mth.square(ChunkPos.getZ(chunk) - cz)));
        begin();
    }

    private void begin() {
        // Clears the last export message so the footer shows the summary of the new preview.
        ImageExport.clearStatus();
        seed = RandomSupport.generateUniqueSeed();
        needsFrame = true;
        openRequested = true;
    }

    /** Whether the dialog is up and either not started yet or still generating. */
    public boolean isBusy() {
        // A requested open counts as busy, because the popup only appears on the next draw.
        return openRequested || isOpen() && (!started || running != null);
    }

    private boolean isOpen() {
        return biome != null || plan != null;
    }

    /** Draws the dialog. Call every frame. */
    public void draw() {
        if (openRequested) {
            // The popup is opened here, inside the frame, rather than in openBiome or
            // openSelection. openRequested carries the request until the next draw.
            ImGui.openPopup(POPUP);
            open.set(true);
            openRequested = false;
        }
        ImGui.setNextWindowSize(1080, 720, ImGuiCond.Appearing);
        // The popup was closed, either by the title-bar cross or by closeCurrentPopup. The meshes
        // are freed and the subject is cleared so isOpen() turns false, which makes any late
        // result get discarded.
        if (!ImGui.beginPopupModal(POPUP, open)) {
            if (isOpen()) {
                release();
                biome = null;
                plan = null;
            }
            return;
        }

        IconLayer.beginLayer();

        if (!isOpen()) {
            ImGui.closeCurrentPopup();
            ImGui.endPopup();
            return;
        }

        startIfReady();

        drawHeader();

        // The body never shrinks below 200 pixels, even in a very short window.
        float bodyHeight = Math.max(200, ImGui.getContentRegionAvailY() - FOOTER_HEIGHT);

        if (ImGui.beginChild("###wp-preview-options", OPTIONS_WIDTH, bodyHeight, true)) {
            drawOptions();
        }
        ImGui.endChild();
        ImGui.sameLine();
        drawCanvas(bodyHeight);

        drawFooter();

        ImGui.endPopup();
    }

    private void drawHeader() {
        if (biome != null) {
            ImGui.text("Preview chunk: " + PlanVisuals.biomeName(biome.location()).getString());
            ImGui.sameLine();
            Ui.mutedText(biome.location().toString());
        } else {
            ImGui.text("Preview selection");
            ImGui.sameLine();
            Ui.mutedText(plan.name() + "   |   " + selection.size() + (selection.size() == 1 ? " chunk selected" : " chunks selected"));
        }
    }

    private void drawOptions() {
        ImGui.text("Area");
        if (biome != null) {
            ImGui.setNextItemWidth(-1);
            if (ImGui.sliderInt("##wp-preview-size", size, 1, MAX_BIOME_SIZE, "%d chunks per side")) {
                needsFrame = true;
                // A size change alters which chunks are generated, so it is never treated as
                // display-only.
                settingsChanged(false);
            }
        } else {
            Ui.mutedText("Up to how many chunks");
            int maximum = Math.max(1, selection.size());
            // The limit is re-clamped every frame because its starting value of 400 can exceed a
            // small selection. A 30-chunk selection shows 30. An empty selection still gets a
            // maximum of 1.
            chunkLimit[0] = Mth.clamp(chunkLimit[0], 1, maximum);
            ImGui.setNextItemWidth(-1);
            if (Ui.sliderIntTypable("##wp-preview-limit", chunkLimit, 1, maximum, "%d chunks")) {
                needsFrame = true;
                settingsChanged(false);
            }
            if (selection.size() > chunkLimit[0]) {
                Ui.mutedWrapped("Showing the middle " + chunkLimit[0] + " of " + selection.size() + " chunks.");
            }
        }
        ImGui.spacing();
        ImGui.separator();

        // Which features run when an area is generated.
        ImGui.text("Generate");
        if (ImGui.checkbox("Surface features", surfaceFeatures)) {
            settingsChanged(false);
        }
        Ui.tip("Trees, grass, flowers, lakes, boulders and the rest of the above-ground decoration.");
        if (ImGui.checkbox("Underground features", undergroundFeatures)) {
            settingsChanged(false);
        }
        Ui.tip("Ores, springs, dripstone, fossils and dungeons. Mostly invisible unless the underground is shown.");
        if (ImGui.checkbox("Caves and ravines", carvers)) {
            settingsChanged(false);
        }
        Ui.tip("Carver caves and ravines. Noise caves and aquifers are part of the terrain and always generate.");

        if (plan != null) {
            ImGui.beginDisabled(plan.structureCount() == 0);
            if (ImGui.checkbox("Planned structures", plannedStructures)) {
                settingsChanged(false);
            }
            ImGui.endDisabled();
            Ui.tip(plan.structureCount() == 0 ? "This plan has no structures placed." : "The structures placed on the plan, including any that reach in from nearby cells.");
        }

        boolean naturalStructuresAllowed = plan == null || plan.vanillaStructures();
        ImGui.beginDisabled(!naturalStructuresAllowed);
        if (ImGui.checkbox("Natural structures", vanillaStructures)) {
            settingsChanged(false);
        }
        ImGui.endDisabled();
        Ui.tip(naturalStructuresAllowed
                ? "Villages, ruins and the other structures the world spawns on its own. Slow."
                : "This plan turns natural structures off.");

        ImGui.spacing();
        ImGui.separator();
        ImGui.text("Display");
        if (ImGui.checkbox("Show underground", showUnderground)) {
            needsFrame = true;
            // Only the meshing depth depends on this option, so it may take the remesh path.
            settingsChanged(true);
        }
        Ui.tip("Keeps everything down to bedrock. Makes the mesh much bigger on large areas.");

        ImGui.spacing();
        ImGui.separator();
        ImGui.text("Seed");
        Ui.mutedText(Long.toString(seed));
        if (ImGui.button("New seed", -1, 0)) {
            seed = RandomSupport.generateUniqueSeed();
            settingsChanged(false);
        }

        ImGui.spacing();
        ImGui.separator();
        ImGui.checkbox("Regenerate on change", autoRegenerate);
        Ui.tip("Applies changes as soon as they are made, for areas of up to " + AUTO_GENERATE_CHUNKS + " chunks. Larger areas always wait for the button.");

        ImGui.spacing();
        String generateLabel = area == null && running == null ? "Generate" : "Regenerate";
        // The button stands out while there is nothing shown yet or the shown preview is out of date.
        if (!stale && (area != null || running != null)) {
            if (ImGui.button(generateLabel, -1, 0)) {
                regenerate();
            }
        } else if (Ui.primaryButton(generateLabel, -1)) {
            regenerate();
        }
        if (stale) {
            Ui.mutedWrapped("Settings changed since this preview was generated.");
        }
        int shown = shownChunks().size();
        if (shown > SLOW_CHUNKS) {
            Ui.warningWrapped(shown + " chunks can take a while. Turn off what you do not need first.");
        }
    }

    /** 3D canvas */
    private void drawCanvas(float height) {
        float width = ImGui.getContentRegionAvailX();
        float x = ImGui.getCursorScreenPosX();
        float y = ImGui.getCursorScreenPosY();

        // The invisible button reports hovering and dragging.
        ImGui.invisibleButton("##wp-chunk-canvas", width, height, ImGuiButtonFlags.MouseButtonLeft);
        boolean hovered = ImGui.isItemHovered();
        boolean dragging = ImGui.isItemActive();

        ImDrawList draw = ImGui.getWindowDrawList();

        // Sky fill
        int skyTop = ImGuiTheme.rgba(110, 156, 216, 255);
        int skyBottom = ImGuiTheme.rgba(185, 211, 240, 255);
        draw.addRectFilledMultiColor(x, y, x + width, y + height, skyTop, skyTop, skyBottom, skyBottom);

        // The field is read once so the recorded draw callback always uses this mesh, even if the
        // field is replaced before the callback runs.
        PreviewAreaMesh currentMesh = mesh;
        if (currentMesh == null) {
            String message = error != null
                    ? "Could not generate this preview."
                    : running != null ? "Generating..." : "Press Generate to build the preview.";
            draw.addText(x + width / 2 - ImGui.calcTextSizeX(message) / 2, y + height / 2 - 8, ImGuiTheme.rgba(32, 36, 42, 255), message);
            if (running != null) {
                drawCanvasProgress(draw, x, y, width, height);
            }
            return;
        }

        float fit = fitOf(currentMesh);
        // Framing waits for a running job, so a new area is framed rather than the one it replaces.
        if (needsFrame && running == null) {
            frame(currentMesh, fit);
            needsFrame = false;
        }

        // Fly speed is capped on the same scale as the far plane.
        float maxSpeed = Math.max(1200f, fit * 6);

        ImGuiIO io = ImGui.getIO();

        if (dragging && ImGui.isMouseDragging(ImGuiMouseButton.Left)) {
            ImGui.setMouseCursor(ImGuiMouseCursor.ResizeAll);
            // 0.01 radians per pixel, so a 100-pixel drag turns about 57°.
            yaw += io.getMouseDeltaX() * 0.01f;
            // Pitch is clamped to about ±86°, just short of straight up or down, so the view never
            // flips over the vertical.
            pitch = Mth.clamp(pitch + io.getMouseDeltaY() * 0.01f, MIN_PITCH, MAX_PITCH);
        }

        if (hovered && io.getMouseWheel() != 0) {
            // Each wheel step multiplies the speed by 1.15 to the power of the sensitivity. With a
            // sensitivity of 1, two steps take 20 to about 26.5.
            moveSpeed = Mth.clamp(moveSpeed * (float) Math.pow(1.15, io.getMouseWheel() * WorldPlannerClientConfig.zoomSensitivity()), 1, maxSpeed);
        }

        // Keys are read while the canvas is hovered and no text field is taking them, so WASD
        // never flies the camera somewhere while text is being typed.
        if (hovered && !io.getWantTextInput()) {
            fly(io.getDeltaTime());
        }

        // The matrices are built now and captured by the callback, so the recorded draw uses this
        // frame's view.
        Matrix4f projection = projection(currentMesh, width / height);
        Matrix4f modelView = modelView();
        SceneLayer.record(() -> currentMesh.draw(x, y, width, height, modelView, projection));

        if (running != null) {
            drawCanvasProgress(draw, x, y, width, height);
        }
    }

    private static float fitOf(PreviewAreaMesh mesh) {
        // This is the larger of the horizontal extent and the vertical span from surfaceHeight up
        // to height. Framing distance, far plane and speeds all scale from it.
        return Math.max(Math.max(mesh.width(), mesh.depth()), mesh.height() - mesh.surfaceHeight());
    }

    /** Spans the nearest to the farthest point of the scene the camera has been sized for. */
    private Matrix4f projection(PreviewAreaMesh mesh, float aspect) {
        float fit = fitOf(mesh);
        // This matches maxSpeed in drawCanvas. A fit of 100 stays at the 1200 floor, giving a far
        // plane of 3600, while a fit of 400 gives 2400 and 7200.
        float far = Math.max(1200f, fit * 6);
        return new Matrix4f().perspective(FIELD_OF_VIEW, aspect, 0.05f, far * 3);
    }

    /** Turns the world so that it is seen from the camera's position and facing. */
    private Matrix4f modelView() {
        return new Matrix4f()
                .rotateX(pitch)
                .rotateY(yaw)
                .translate(-eye.x, -eye.y, -eye.z);
    }

    /** Backs the camera off until the whole terrain fits, facing the centre of it. */
    private void frame(PreviewAreaMesh mesh, float fit) {
        Vector3f centre = new Vector3f(mesh.width() / 2f, (mesh.surfaceHeight() + mesh.height()) / 2f, mesh.depth() / 2f);
        // For example, a fit of 100 puts the eye 172 blocks back from the centre.
        float distance = fit * 1.6f + 12;

        Vector3f forward = lookDirection();
        eye.set(centre).sub(forward.mul(distance));

        // Enough to cross the scene in a few seconds, never a crawl on the smallest one.
        moveSpeed = Math.max(4, fit * 0.5f);
    }

    /** The unit vector the camera is looking along. */
    private Vector3f lookDirection() {
        // These are the inverse of modelView's rotations, applied in reverse order with negated
        // angles, so the view's -Z axis maps into world space.
        Matrix4f toWorld = new Matrix4f().rotateY(-yaw).rotateX(-pitch);
        return toWorld.transformDirection(new Vector3f(0, 0, -1));
    }

    /**
     * Moves the camera from the held keys, fly-mode style: forward and back along the view, the
     * right side to side on the ground plane, and Space and Shift straight up and down.
     */
    private void fly(float deltaTime) {
        long window = Minecraft.getInstance().getWindow().getWindow();
        float step = moveSpeed * deltaTime;

        Vector3f forward = lookDirection();
        // Right turns only about the yaw, so A and D stay level whatever the pitch.
        Vector3f right = new Matrix4f().rotateY(-yaw).transformDirection(new Vector3f(1, 0, 0));

        if (isKeyDown(window, GLFW.GLFW_KEY_W)) {
            eye.add(forward.x * step, forward.y * step, forward.z * step);
        }
        if (isKeyDown(window, GLFW.GLFW_KEY_S)) {
            eye.sub(forward.x * step, forward.y * step, forward.z * step);
        }
        if (isKeyDown(window, GLFW.GLFW_KEY_D)) {
            eye.add(right.x * step, right.y * step, right.z * step);
        }
        if (isKeyDown(window, GLFW.GLFW_KEY_A)) {
            eye.sub(right.x * step, right.y * step, right.z * step);
        }
        if (isKeyDown(window, GLFW.GLFW_KEY_SPACE)) {
            eye.y += step;
        }
        if (isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT)) {
            eye.y -= step;
        }
    }

    private static boolean isKeyDown(long window, int glfwKey) {
        return GLFW.glfwGetKey(window, glfwKey) == GLFW.GLFW_PRESS;
    }

    /**
     * Covers the view while a preview is generating: where the job is, a percentage and how long
     * it has run.
     */
    private void drawCanvasProgress(ImDrawList draw, float x, float y, float width, float height) {
        // The field is read once, so a running job that finishes partway through cannot null it
        // out under the drawing code.
        PreviewProgress progress = running;
        if (progress == null) {
            return;
        }

        // Keeps a 20-pixel margin on each side of a narrow canvas.
        float barWidth = Math.min(420, width - 40);
        float barX = x + (width - barWidth) / 2;
        float barY = y + height - 56;
        float fill = progress.fraction();

        draw.addRectFilled(barX - 10, barY - 26, barX + barWidth + 10, barY + 24, ImGuiTheme.rgba(22, 24, 29, 224), 6);

        String label = progress.stage() + "...   " + Math.round(fill * 100) + "%   " + elapsed();
        draw.addText(barX, barY - 20, ImGuiTheme.TEXT, label);

        draw.addRectFilled(barX, barY, barX + barWidth, barY + 12, ImGuiTheme.rgba(51, 55, 64, 255), 3);
        // For example, a 420-pixel bar at a fraction of 0.25 fills 105 pixels.
        draw.addRectFilled(barX, barY, barX + barWidth * fill, barY + 12, ImGuiTheme.rgba(91, 155, 230, 255), 3);
    }

    private void drawFooter() {
        PreviewProgress progress = running;
        if (progress != null) {
            ImGui.progressBar(progress.fraction(), 360, 0, progress.stage());
            ImGui.sameLine();
            if (ImGui.button("Cancel", 100, 0)) {
                cancel();
            }
        } else if (error != null) {
            ImGui.textColored(ImGuiTheme.WARNING, error.replace("%", "%%"));
        } else {
            String exported = ImageExport.status();
            Ui.mutedText(exported != null ? exported : summary());
        }

        // The three right-hand buttons take up about 420 pixels from the content edge.
        ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 420);

        ImGui.beginDisabled(mesh == null);
        if (ImGui.button("Export image", 150, 0)) {
            // The mesh and the matrices are all captured now, so changing the view after clicking
            // does not move the image.
            PreviewAreaMesh current = mesh;
            // The export image's aspect is used rather than the canvas's, so the picture is framed
            // for its own size.
            Matrix4f projection = projection(current, ImageExport.aspect());
            Matrix4f modelView = modelView();
            ImageExport.request(exportName(), SKY_TOP, SKY_BOTTOM, target -> current.drawInto(target, modelView, projection));
        }
        ImGui.endDisabled();
        Ui.tip("Saves the view as a " + ImageExport.width() + " x " + ImageExport.height() + " PNG in screenshots/worldplanner. The size is set in the settings.");
        ImGui.sameLine();
        ImGui.beginDisabled(mesh == null);
        if (ImGui.button("Reset view", 120, 0)) {
            needsFrame = true;
        }
        ImGui.endDisabled();
        Ui.tip("Left drag looks around. WASD flies, Space/Shift move up and down, scroll adjusts speed.");
        ImGui.sameLine();
        if (ImGui.button("Close", 120, 0)) {
            ImGui.closeCurrentPopup();
        }
    }

    private String summary() {
        PreviewArea shown = area;
        if (shown == null) {
            return "Left drag looks around. WASD flies, Space/Shift move up and down, scroll adjusts speed.";
        }

        StringBuilder line = new StringBuilder();
        line.append(shown.shownChunkCount()).append(shown.shownChunkCount() == 1 ? " chunk" : " chunks");
        line.append(" in ").append(String.format(Locale.ROOT, "%.1f s", lastJobMillis / 1000.0));
        if (shown.structureCount() > 0) {
            line.append("   |   ").append(shown.structureCount()).append(shown.structureCount() == 1 ? " structure" : " structures");
        }

        // Say how many planned structures found no spot here, rather than leaving a building seen
        // in the editor and missing here looking like a rendering fault.
        int refused = shown.refusedPlanned();
        if (refused > 0) {
            line.append("   |   ").append(refused).append(refused == 1 ? " planned structure" : " planned structures")
                    .append(" found no spot ").append(refused == 1 ? "it accepts" : "they accept");
        }
        int skipped = shown.skippedFeatures();
        if (skipped > 0) {
            line.append("   |   ").append(skipped).append(skipped == 1 ? " placement needs" : " placements need")
                    .append(" a running world and ").append(skipped == 1 ? "was" : "were").append(" left out");
        }
        return line.toString();
    }

    /** A readable name for an exported image, built from what is previewed. */
    private String exportName() {
        if (biome != null) {
            return "biome-" + biome.location().getPath();
        }
        return "selection-" + (plan == null ? "plan" : plan.name());
    }

    private String elapsed() {
        return String.format(Locale.ROOT, "%.1f s", (System.currentTimeMillis() - jobStartedAt) / 1000.0);
    }

    private PreviewOptions options() {
        return new PreviewOptions(
                surfaceFeatures.get(),
                undergroundFeatures.get(),
                carvers.get(),
                plannedStructures.get(),
                vanillaStructures.get(),
                showUnderground.get()
        );
    }

    /** The chunks to generate: the middle of a selection, or a square around the origin for a biome. */
    private List<Long> shownChunks() {
        if (plan != null) {
            // The selection is sorted nearest-first, so this prefix is its middle.
            return selection.subList(0, Math.min(selection.size(), chunkLimit[0]));
        }
        int side = size[0];
        // Side 3 gives chunks -1..1. Side 4 gives -2..1, so even sides extend one chunk further on
        // the negative side.
        int from = -(side / 2);
        List<Long> chunks = new ArrayList<>(side * side);
        for (int x = from; x < from + side; x++) {
            for (int z = from; z < from + side; z++) {
                chunks.add(ChunkPos.asLong(x, z));
            }
        }
        return chunks;
    }

    /** Waits for {@link WorldgenRegistries} to match the world, then runs the first preview. */
    private void startIfReady() {
        // Empty contents mean the world's generators have not loaded yet. draw calls this every
        // frame until they have.
        if (started || WorldgenRegistries.getNow().isEmpty()) {
            return;
        }
        started = true;

        // Small areas run at once; larger ones wait behind the button.
        if (shownChunks().size() <= AUTO_GENERATE_CHUNKS) {
            regenerate();
        }
    }

    /** Called whenever a setting changes. Decides between regenerating and only re-meshing. */
    private void settingsChanged(boolean meshOnly) {
        // Nothing has been generated or started yet, so the first run is left to startIfReady or
        // the button.
        if (area == null && running == null) {
            return;
        }
        PreviewOptions next = options();
        // This is the cheap path. It applies only to a display-only change on an up-to-date
        // generation whose generation options still match, such as toggling Show underground after
        // a finished job. Everything else needs a full generation.
        if (meshOnly && area != null && generatedWith != null && !stale && generatedWith.sameGeneration(next)) {
            remesh(area);
        } else if (showsAutomatically()) {
            regenerate();
        } else {
            // Marking the preview stale turns the button into the primary one and shows the
            // out-of-date note.
            stale = true;
        }
    }

    /**
     * Whether this preview regenerates on its own when something changes: only with the option on
     * and for small areas.
     */
    private boolean showsAutomatically() {
        // The option alone is not enough. A 100-chunk area never regenerates by itself.
        return autoRegenerate.get() && shownChunks().size() <= AUTO_GENERATE_CHUNKS;
    }

    /** Generates the preview from scratch on the worker and swaps it in once it lands. */
    private void regenerate() {
        WorldgenRegistries.Contents contents = WorldgenRegistries.getNow();
        if (contents.isEmpty()) {
            return;
        }

        cancel();
        // cancel() has already bumped generation if a job was running, so this token is always
        // new. deliver compares it against generation on the render thread.
        int token = ++generation;
        PreviewOptions options = options();
        WorldPlan source = plan != null ? plan : biomePlan(biome);
        // shownChunks() may return a subList view over selection, which later slider changes would
        // alter. The copy fixes the chunk list the worker reads.
        List<Long> chunks = List.copyOf(shownChunks());
        // This local copy is what the lambda captures, so pressing New seed during a job cannot
        // reach the worker.
        long seed = this.seed;
        PreviewProgress progress = new PreviewProgress();

        running = progress;
        stale = false;
        // The shown area no longer matches the settings, so it must not take the remesh path.
        generatedWith = null;
        error = null;
        jobStartedAt = System.currentTimeMillis();

        CompletableFuture.supplyAsync(() -> {
            PreviewArea generated = PreviewArea.generate(contents, source, chunks, options, seed, progress);
            // The meshing depth follows the options captured when the job started, not whatever
            // the checkbox shows by the time it runs.
            return new Result(generated, PreviewAreaMesh.build(generated, bottomOf(generated, options.showUnderground()), progress), options);
        }, WORKER).whenComplete((result, failure) -> deliver(token, result, failure));
    }

    /** Rebuilds the mesh of the shown area down to another depth, reusing the generation. */
    private void remesh(PreviewArea generated) {
        cancel();
        int token = ++generation;
        PreviewOptions options = options();
        PreviewProgress progress = PreviewProgress.forMesh(generated);

        running = progress;
        jobStartedAt = System.currentTimeMillis();

        // The already generated area is reused and only the mesh is rebuilt. stale and error are
        // left alone, because remesh is reached only when the preview was not stale.
        CompletableFuture.supplyAsync(() -> new Result(generated, PreviewAreaMesh.build(generated, bottomOf(generated, options.showUnderground()), progress), options), WORKER)
                .whenComplete((result, failure) -> deliver(token, result, failure));
    }

    /** A throwaway plan covered by the one biome, with natural structures allowed. */
    private static WorldPlan biomePlan(ResourceKey<Biome> biome) {
        WorldPlan plan = WorldPlan.create("preview-chunk", 8);
        plan.setDefaultBiome(biome);
        plan.setVanillaStructures(true);
        return plan;
    }

    /** The lowest height meshed: all the way down when shown, otherwise a little under the surface. */
    private static int bottomOf(PreviewArea area, boolean underground) {
        if (underground) {
            return area.minY();
        }
        return Math.max(area.minY(), area.lowestSurface() - GROUND_DEPTH);
    }

    private record Result(PreviewArea area, PreviewAreaMesh mesh, PreviewOptions options) {}

    /**
     * Hands a finished generation back to the render thread, the only place that can upload the
     * mesh. A result whose generation has been cancelled or superseded is released rather than
     * shown, and a genuine failure is reported instead of replacing one that was already good.
     */
    private void deliver(int token, @Nullable Result result, @Nullable Throwable failure) {
        // GPU uploads and every field this dialog reads happen on the client thread, so the whole
        // handover is queued there.
        Minecraft.getInstance().execute(() -> {
            // Every cancel, release, regenerate and remesh bumps generation, so only the most
            // recent job can pass this check. Any older result, or one that lands after the dialog
            // closed, has its mesh discarded here because it was never shown.
            if (token != generation || !isOpen()) {
                if (result != null) {
                    result.mesh().discard();
                }
                return;
            }
            // This is cleared only for the current job, so a superseded job finishing late cannot
            // remove the progress of the job that replaced it.
            running = null;

            if (failure != null || result == null) {
                // A cancelled current job reports no error and leaves the previous area and mesh
                // on show.
                if (isCancellation(failure)) {
                    return;
                }
                WorldPlanner.LOGGER.error("Could not generate a chunk preview", failure);
                error = "Generation failed: " + (failure == null ? "no result" : rootMessage(failure));
                return;
            }

            // The old mesh is closed only once a replacement has arrived, so a failed or cancelled
            // job keeps the last good view up.
            if (mesh != null) {
                mesh.close();
            }
            lastJobMillis = System.currentTimeMillis() - jobStartedAt;
            area = result.area();
            mesh = result.mesh();
            generatedWith = result.options();
        });
    }

    /** A generation stopped by {@link #cancel()} surfaces as {@code CancellationException} somewhere in its cause chain. */
    private static boolean isCancellation(@Nullable Throwable failure) {
        // The whole cause chain is walked because async completion can hand over the cancellation
        // wrapped in a CompletionException.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof CancellationException) {
                return true;
            }
        }
        return false;
    }

    private static String rootMessage(Throwable failure) {
        Throwable root = failure;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        return root.getClass().getSimpleName() + (root.getMessage() == null ? "" : ": " + root.getMessage());
    }

    /** Stops a generation in flight. Its result, if it sneaks through, is discarded by generation number. */
    private void cancel() {
        if (running != null) {
            running.cancel();
            running = null;
            // With the generation bumped, a cancelled job that completes anyway fails the token
            // check in deliver.
            generation++;
        }
    }

    /** Stops any generation in flight and frees the shown meshes. The GPU buffers belong to the render thread. */
    public void release() {
        cancel();
        // The generation is bumped even when nothing was running, so no token handed out before
        // release can match afterwards.
        generation++;
        if (mesh != null) {
            mesh.close();
        }
        mesh = null;
        area = null;
        generatedWith = null;
        stale = false;
        error = null;
        // Resetting started means the next open waits for the registries again and auto-runs its
        // first preview.
        started = false;
    }
}
