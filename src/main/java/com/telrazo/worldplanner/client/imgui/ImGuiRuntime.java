package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.WorldPlanner;

import imgui.ImDrawData;
import imgui.ImFontAtlas;
import imgui.ImFontConfig;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.flag.ImGuiConfigFlags;
import imgui.gl3.ImGuiImplGl3;
import imgui.glfw.ImGuiImplGlfw;
import imgui.internal.ImGuiContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Lifecycle for the Dear ImGui integration: one context for the client, kept across
 * screens, and the per-frame GLFW + OpenGL3 calls around the screens' {@code drawUi}.
 *
 * <p>A failed start degrades to {@link #isUnavailable()} instead of taking the game down:
 * the caller shows an explanation and the rest of the client keeps working.
 */
public final class ImGuiRuntime {

    /**
     * The backends are created with the class and only initialised in ensureInitialised.
     */
    private static final ImGuiImplGlfw IMPL_GLFW = new ImGuiImplGlfw();
    private static final ImGuiImplGl3 IMPL_GL3 = new ImGuiImplGl3();

    private static boolean initialised;
    private static boolean unavailable;
    private static ImGuiContext context;

    private ImGuiRuntime() {}

    /** Creates the context and backends on first use. Idempotent; false when ImGui cannot run. */
    public static boolean ensureInitialised() {
        if (initialised) {
            return true;
        }
        // A failed start is never retried; once set, unavailable stays true.
        if (unavailable) {
            return false;
        }
        // Catches Throwable so that errors, such as native linkage failures, also end in
        // unavailable instead of escaping.
        boolean glfwReady = false;
        boolean gl3Ready = false;
        try {
            context = ImGui.createContext();
            ImGui.setCurrentContext(context);

            ImGuiIO io = ImGui.getIO();
            io.setIniFilename(iniPath());
            io.addConfigFlags(ImGuiConfigFlags.DockingEnable);
            io.setConfigMacOSXBehaviors(Minecraft.ON_OSX);

            // true asks the GLFW backend to install its input callbacks on the game window.
            IMPL_GLFW.init(Minecraft.getInstance().getWindow().getWindow(), true);
            glfwReady = true;
            IMPL_GL3.init("#version 150");
            gl3Ready = true;

            ImGuiTheme.apply(ImGui.getStyle());
            loadFonts(io.getFonts());

            // Set only after every step succeeded, so a partial start leaves initialised false.
            initialised = true;
            WorldPlanner.LOGGER.info("Dear ImGui {} initialised for the WorldPlanner UI", ImGui.getVersion());
            return true;
        } catch (Throwable error) {
            unavailable = true;
            WorldPlanner.LOGGER.error("Could not start Dear ImGui; the planner UI is unavailable", error);
            try {
                if (gl3Ready) {
                    IMPL_GL3.shutdown();
                }
                if (glfwReady) {
                    IMPL_GLFW.shutdown();
                }
                if (context != null) {
                    ImGui.destroyContext(context);
                }
            } catch (Throwable cleanupError) {
                WorldPlanner.LOGGER.warn("Could not release the partially started Dear ImGui", cleanupError);
            }
            context = null;
            return false;
        }
    }

    public static boolean isUnavailable() {
        return unavailable;
    }

    /** Re-binds the context and starts a new ImGui frame. */
    public static void beginFrame() {
        // The context is rebound every frame, in case another context was made current in between.
        ImGui.setCurrentContext(context);
        IMPL_GLFW.newFrame();
        IMPL_GL3.newFrame();
        ImGui.newFrame();
    }

    /** Finalises the frame on the ImGui side and submits the draw data. */
    public static void endFrame() {
        ImGui.render();
        ImDrawDataGuard.render(IMPL_GL3);
    }

    /** Marks the runtime dead after a fatal window error, so later frames bail cleanly. */
    public static void abandonFrame() {
        // Both flags flip, so ensureInitialised returns false from now on; the context is not
        // destroyed.
        initialised = false;
        unavailable = true;
    }

    private static String iniPath() {
        Path directory = FMLPaths.GAMEDIR.get().resolve("worldplanner");
        try {
            // A failure only warns; the path is returned regardless.
            Files.createDirectories(directory);
        } catch (IOException e) {
            WorldPlanner.LOGGER.warn("Could not create {} for the ImGui layout file", directory, e);
        }
        return directory.resolve("ui-layout.ini").toString();
    }

    /** Loads ImGui's default font at the theme size, oversampled for crisper glyphs. */
    private static void loadFonts(ImFontAtlas fonts) {
        fonts.clear();
        ImFontConfig config = new ImFontConfig();
        config.setSizePixels(ImGuiTheme.FONT_SIZE);
        config.setOversampleH(2);
        config.setOversampleV(2);
        fonts.addFontDefault(config);
        fonts.build();
        // The config is freed once the atlas has been built from it.
        config.destroy();
    }

    /** Renders the draw data only when ImGui produced any. */
    private static final class ImDrawDataGuard {

        static void render(ImGuiImplGl3 gl3) {
            ImDrawData drawData = ImGui.getDrawData();
            // A ptr of 0 means ImGui has no native draw data for this frame.
            if (drawData != null && drawData.ptr != 0L) {
                gl3.renderDrawData(drawData);
            }
        }
    }
}
