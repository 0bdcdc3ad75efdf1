package com.telrazo.worldplanner.client.imgui;

import imgui.ImFontConfig;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.flag.ImGuiKey;
import imgui.internal.ImGuiContext;

import java.nio.file.Path;
import java.util.function.IntSupplier;

import com.mojang.blaze3d.systems.RenderSystem;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.WorldPlan;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Assumptions;
import org.lwjgl.glfw.GLFW;

/**
 * Runs the screens' ImGui frames without a window: a context of its own with a fixed display,
 * the project's theme and font, and mouse and keys fed through ImGui's input events.
 */
final class ImGuiFrames {
	static final float WIDTH = 1600, HEIGHT = 900;
	static final String[] SIDEBAR = {"###wp-editor", "child:###wp-sidebar"};
	static final String[] TOOLS = {"###wp-editor", "child:###wp-brush"};
	private static ImGuiContext context;
	private static long window;

	private ImGuiFrames() {
	}

	/** A client on {@code gameDir} and the ImGui context; skips the test where the natives are missing. */
	static Minecraft start(Path gameDir) {
		String arch = System.getProperty("os.arch");
		Assumptions.assumeTrue(arch.equals("amd64") || arch.equals("x86_64"),
				"imgui-java 1.88.0 ships x86_64 natives only; ImGui screens cannot run on " + arch);
		FMLPaths.GAMEDIR.set(gameDir);
		// The editor reads keys from the game's GLFW window: a window of GLFW's null platform
		// stands in for it. Without a GL context, GL calls are left off (no render thread).
		if (window == 0) {
			GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
			GLFW.glfwInit();
			GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
			GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
			window = GLFW.glfwCreateWindow((int) WIDTH, (int) HEIGHT, "", 0L, 0L);
		}
		Minecraft minecraft = new Minecraft(gameDir, window);
		RenderSystem.renderThread = null;
		// A fresh context per test, so a test that failed mid-frame leaves nothing behind.
		if (context != null) ImGui.destroyContext(context);
		context = ImGui.createContext();
		ImGuiIO io = ImGui.getIO();
		io.setIniFilename(null);
		io.setDisplaySize(WIDTH, HEIGHT);
		ImGuiTheme.apply(ImGui.getStyle());
		ImFontConfig font = new ImFontConfig();
		font.setSizePixels(ImGuiTheme.FONT_SIZE);
		io.getFonts().addFontDefault(font);
		io.getFonts().build();
		font.destroy();
		return minecraft;
	}

	/** The editor on {@code plan}, shown once the worldgen catalogue is read. */
	static PlannerEditorScreen openEditor(Minecraft minecraft, WorldPlan plan) throws InterruptedException {
		PlannerEditorScreen editor = new PlannerEditorScreen(null, plan);
		minecraft.setScreen(editor);
		for (long end = System.currentTimeMillis() + 30_000; !WorldgenRegistries.isReady() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		frame(editor);
		return editor;
	}

	/** Clicks the middle of the editor's map, the plan's middle cell once the view is fitted. */
	static void clickMap(PlannerEditorScreen editor) {
		org.junit.jupiter.api.Assertions.assertTrue(over(editor, 800, 450, "##wp-canvas-input", "###wp-editor", "child:###wp-canvas"), "the map is under the mouse");
		click(editor);
	}

	/** One frame of {@code screen}, then {@code after} inside the same frame (for ID look-ups). */
	static int frame(ImGuiScreen screen, IntSupplier after) {
		ImGui.getIO().setDeltaTime(1f / 60f);
		ImGui.newFrame();
		screen.drawUi();
		int result = after.getAsInt();
		ImGui.render();
		return result;
	}

	static void frame(ImGuiScreen screen) {
		frame(screen, () -> 0);
	}

	static void mouse(float x, float y) {
		ImGui.getIO().addMousePosEvent(x, y);
	}

	/** Presses and releases the left button where the mouse is, over two frames. */
	static void click(ImGuiScreen screen) {
		click(screen, 0);
	}

	/** Presses and releases mouse {@code button} (0 left, 1 right) where the mouse is, over two frames. */
	static void click(ImGuiScreen screen, int button) {
		ImGui.getIO().addMouseButtonEvent(button, true);
		frame(screen);
		ImGui.getIO().addMouseButtonEvent(button, false);
		frame(screen);
	}

	/** {@code key} (an ImGuiKey) pressed for one frame, with Ctrl held when {@code ctrl}. */
	static void key(ImGuiScreen screen, boolean ctrl, int key) {
		ImGuiIO io = ImGui.getIO();
		io.addKeyEvent(ImGuiKey.ModCtrl, ctrl);
		io.addKeyEvent(key, true);
		frame(screen);
		io.addKeyEvent(key, false);
		io.addKeyEvent(ImGuiKey.ModCtrl, false);
		frame(screen);
	}

	/** Whether the widget is hovered with the mouse at x, y (see {@link #click(ImGuiScreen, String, String...)}). */
	static boolean over(ImGuiScreen screen, float x, float y, String label, String... scopes) {
		mouse(x, y);
		return frame(screen, () -> hoveredIs(label, scopes)) == 1;
	}

	/** Clicks the widget {@code label} under {@code scopes} (see {@link #point}). */
	static void click(ImGuiScreen screen, String label, String... scopes) {
		point(screen, label, scopes);
		click(screen);
	}

	/**
	 * Puts the mouse on the widget {@code label} under {@code scopes}: the window's name, then "child:NAME" for
	 * a child window, or an ID pushed as a string (as an int when all digits). Finds it by moving the mouse over the display,
	 * bottom up (so an open menu is not swapped for another on the menu bar), until ImGui reports it hovered.
	 */
	static void point(ImGuiScreen screen, String label, String... scopes) {
		for (float y = HEIGHT - 6; y > 0; y -= 12) {
			for (float x = 6; x < WIDTH; x += 24) {
				if (over(screen, x, y, label, scopes)) {
					return;
				}
			}
		}
		throw new AssertionError("No widget " + label + " in " + String.join(" > ", scopes));
	}

	private static int hoveredIs(String label, String[] scopes) {
		return imgui.internal.ImGui.getHoveredID() == id(label, scopes) ? 1 : 0;
	}

	/** The ID of the widget {@code label} under {@code scopes}; call it inside a frame. */
	static int id(String label, String... scopes) {
		ImGui.begin(scopes[0]);
		for (int i = 1; i < scopes.length; i++) {
			if (scopes[i].startsWith("child:")) ImGui.beginChild(scopes[i].substring(6));
			else if (scopes[i].matches("\\d+")) ImGui.pushID(Integer.parseInt(scopes[i]));
			else ImGui.pushID(scopes[i]);
		}
		int id = ImGui.getID(label);
		for (int i = scopes.length - 1; i > 0; i--) {
			if (scopes[i].startsWith("child:")) ImGui.endChild();
			else ImGui.popID();
		}
		ImGui.end();
		return id;
	}

	/** Types {@code text} into the focused field, one frame. */
	static void type(ImGuiScreen screen, String text) {
		text.chars().forEach(ImGui.getIO()::addInputCharacter);
		frame(screen);
	}
}
