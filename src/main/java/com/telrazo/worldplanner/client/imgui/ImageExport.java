package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.WorldPlannerClientConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.neoforged.fml.loading.FMLPaths;

import org.lwjgl.opengl.GL11;

/**
 * Renders a preview panel offscreen to a PNG in one click.
 *
 * <p>An export is queued as a {@link Request} and run at the end of the frame: it binds a
 * private {@link TextureTarget}, clears it to the sky gradient, lets the panel's
 * {@link Scene} draw into it, restores the main target in a {@code finally}, and writes
 * the image on Minecraft's IO pool. The outcome is reported through {@link #status()}.
 */
public final class ImageExport {

    private static final String DIRECTORY = "worldplanner";
    /**
     * How long a status message stays visible after it is reported.
     */
    private static final long MESSAGE_MILLIS = 8000L;

    /** Draws the panel's 3D scene; the target is bound and cleared by the caller. */
    @FunctionalInterface
    public interface Scene {

        void draw(RenderTarget target);
    }

    private record Request(String name, int width, int height, int skyTop, int skyBottom, Scene scene) {}

    private static @Nullable Request pending;
    private static @Nullable String message;
    private static long messageAt;

    private ImageExport() {}

    /** Export size, from config, clamped to the largest texture this GPU supports. */
    public static int width() {
        // Width and height are clamped independently, so a clamped export can have a different
        // aspect ratio than configured.
        return Math.min(WorldPlannerClientConfig.exportWidth(), RenderSystem.maxSupportedTextureSize());
    }

    public static int height() {
        return Math.min(WorldPlannerClientConfig.exportHeight(), RenderSystem.maxSupportedTextureSize());
    }

    public static float aspect() {
        // Computed from the clamped sizes, so it matches the image actually rendered.
        return (float) width() / height();
    }

    /**
     * Queues an export for the end of the current frame. If several are queued in one
     * frame, the last one wins.
     *
     * @param name file stem, sanitised; a timestamp is appended
     * @param skyTop gradient colour the target is cleared with at the top
     * @param skyBottom gradient colour the target is cleared with at the bottom
     */
    public static void request(String name, int skyTop, int skyBottom, Scene scene) {
        // Name and size are fixed now; a config change before the frame ends does not affect this
        // export.
        pending = new Request(fileName(name), width(), height(), skyTop, skyBottom, scene);
    }

    /** The outcome of the last export, or null once it has expired or been cleared. */
    public static @Nullable String status() {
        // Expiry is only checked on read, so a message clears on the first status() call more than
        // 8 seconds after it was set.
        if (message != null && System.currentTimeMillis() - messageAt > MESSAGE_MILLIS) {
            message = null;
        }
        return message;
    }

    public static void clearStatus() {
        message = null;
    }

    /** Runs a queued export. Called once per frame, at the very end of the render. */
    public static void afterFrame() {
        Request request = pending;
        // Cleared before saving, so a failing export runs once and is not retried every frame.
        pending = null;
        if (request == null) {
            return;
        }
        try {
            save(request);
        } catch (Throwable error) {
            WorldPlanner.LOGGER.error("Could not export a preview image", error);
            report("Could not export the image: " + error.getClass().getSimpleName());
        }
    }

    private static void save(Request request) throws Exception {
        // Renders and copies synchronously; the disk write then runs on Minecraft's IO pool
        // and owns the image it was handed.
        NativeImage image = render(request);
        Path file;
        try {
            Path directory = FMLPaths.GAMEDIR.get().resolve("screenshots").resolve(DIRECTORY);
            Files.createDirectories(directory);
            file = unusedFile(directory, request.name() + "-" + Util.getFilenameFormattedDateTime());
        } catch (Throwable error) {
            image.close();
            throw error;
        }
        Util.ioPool().execute(() -> {
            try {
                image.writeToFile(file);
                WorldPlanner.LOGGER.info("Exported a preview image to {}", file);
                report("Saved " + file.getFileName() + " (" + request.width() + " x " + request.height() + ")");
            } catch (Exception error) {
                WorldPlanner.LOGGER.error("Could not write {}", file, error);
                report("Could not write the image: " + error.getMessage());
            } finally {
                image.close();
            }
        });
    }

    private static NativeImage render(Request request) {
        Minecraft minecraft = Minecraft.getInstance();
        // Created with a depth buffer, which the depth clear and the scene rely on.
        TextureTarget target = new TextureTarget(request.width(), request.height(), true, Minecraft.ON_OSX);
        try {
            target.bindWrite(true);
            paintSky(request);
            // Depth is cleared after the sky, so the scene draws over the sky everywhere.
            RenderSystem.clearDepth(1.0);
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            request.scene().draw(target);
            // Read back while the target is still bound; its buffers are destroyed only
            // afterwards.
            return Screenshot.takeScreenshot(target);
        } finally {
            target.destroyBuffers();
            // Later rendering must go to the window again.
            RenderTarget main = minecraft.getMainRenderTarget();
            main.bindWrite(true);
        }
    }

    /** Clears the target to a vertical gradient one scanline at a time, scissored to that row. */
    private static void paintSky(Request request) {
        int width = request.width();
        int height = request.height();
        try {
            for (int row = 0; row < height; row++) {
                // t is 1 on row 0 and falls to 0 on the last row. Example: height 3 gives 1, 0.5
                // and 0. A single row uses 0 to avoid dividing by zero.
                float t = height == 1 ? 0f : 1f - (float) row / (height - 1);
                // Limits this clear to one row.
                RenderSystem.enableScissor(0, row, width, 1);
                RenderSystem.clearColor(
                        mix(request.skyTop() >> 16, request.skyBottom() >> 16, t),
                        mix(request.skyTop() >> 8, request.skyBottom() >> 8, t),
                        mix(request.skyTop(), request.skyBottom(), t),
                        1f);
                RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.ON_OSX);
            }
        } finally {
            // The scissor is switched off even if a clear throws.
            RenderSystem.disableScissor();
        }
    }

    /** One byte of a vertical gradient: {@code top + (bottom - top) * t}, normalised. */
    private static float mix(int top, int bottom, float t) {
        // Each value is masked to its low byte, so callers pass the colour already shifted.
        // Example: top 0x00, bottom 0xFF and t 0.5 give 127.5 / 255 = 0.5.
        return ((top & 0xFF) + ((bottom & 0xFF) - (top & 0xFF)) * t) / 255f;
    }

    /** Never overwrites: a second save of the same panel in the same second gets a suffix. */
    private static Path unusedFile(Path directory, String name) {
        // Example: name.png is taken first, then name_2.png, name_3.png and so on.
        Path file = directory.resolve(name + ".png");
        int index = 2;
        while (Files.exists(file)) {
            file = directory.resolve(name + "_" + index + ".png");
            index++;
        }
        return file;
    }

    private static String fileName(String name) {
        // Example: "My Panel!" becomes "my-panel"; a name with no usable characters becomes
        // "preview".
        String cleaned = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "-").replaceAll("^-+|-+$", "");
        return cleaned.isEmpty() ? "preview" : cleaned;
    }

    private static void report(String text) {
        // Marshalled to the render thread, where the message is read while drawing.
        Minecraft.getInstance().execute(() -> {
            // Written only on the render thread, which is also where status() reads it.
            message = text;
            messageAt = System.currentTimeMillis();
        });
    }
}
