/**
 * Stand-in for the game's client entry point and for the parts of NeoForge/FML that load a mod: it does the
 * host's part for World Planner and no more. Run with {@code --gameDir DIR}.
 */
package net.minecraft.client.main;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import com.telrazo.worldplanner.WorldPlanner;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

public final class Main {
	private Main() {}

	public static void main(String[] args) throws IOException {
		Path gameDir = Path.of("run");
		for (int i = 0; i + 1 < args.length; i++)
			if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
		ModContainer mod = loadMod(gameDir, Dist.CLIENT);

		if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
		GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_TRUE);
		long window = GLFW.glfwCreateWindow(1280, 800, "Minecraft (stand-in) with World Planner", 0, 0);
		if (window == 0) throw new IllegalStateException("no GLFW window");
		GLFW.glfwMakeContextCurrent(window);
		GL.createCapabilities();
		GLFW.glfwSwapInterval(1);

		Minecraft minecraft = new Minecraft(gameDir, window);
		minecraft.mods.add(mod);
		GLFW.glfwSetMouseButtonCallback(window, (handle, button, action, mods) -> {
			if (action != GLFW.GLFW_PRESS || minecraft.screen == null) return;
			double[] x = new double[1], y = new double[1];
			GLFW.glfwGetCursorPos(handle, x, y);
			minecraft.screen.mouseClicked(x[0], y[0], button);
		});
		GLFW.glfwSetKeyCallback(window, (handle, key, scanCode, action, mods) -> {
			if (action != GLFW.GLFW_PRESS) return;
			if (minecraft.screen != null) minecraft.screen.keyPressed(key, scanCode, mods);
			else if (key == GLFW.GLFW_KEY_ESCAPE && minecraft.level != null) minecraft.setScreen(new PauseScreen(true));
		});
		minecraft.setScreen(null);

		while (!GLFW.glfwWindowShouldClose(window)) {
			GLFW.glfwPollEvents();
			minecraft.runTasks();
			GL11.glClearColor(0.1f, 0.1f, 0.12f, 1);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			double[] x = new double[1], y = new double[1];
			GLFW.glfwGetCursorPos(window, x, y);
			minecraft.render((int) x[0], (int) y[0]);
			GLFW.glfwSwapBuffers(window);
		}
		if (minecraft.getSingleplayerServer() != null) minecraft.disconnect();
		GLFW.glfwDestroyWindow(window);
		GLFW.glfwTerminate();
	}

	/**
	 * The host's part without a window: constructs the mod with a mod bus and its container, posts the
	 * registration event, loads the configs from {@code gameDir/config} and puts the mod's
	 * {@code @EventBusSubscriber} classes for {@code dist} on the game bus.
	 */
	public static ModContainer loadMod(Path gameDir, Dist dist) throws IOException {
		FMLPaths.GAMEDIR.set(gameDir);
		FMLEnvironment.dist = dist;
		ModList.setLoaded(WorldPlanner.MODID);
		IEventBus modBus = BusBuilder.builder().build();
		ModContainer container = new ModContainer(WorldPlanner.MODID);
		new WorldPlanner(modBus, container);
		RegisterEvent.postAll(modBus);
		Files.createDirectories(FMLPaths.GAMEDIR.get().resolve("config"));
		container.loadConfigs(FMLPaths.GAMEDIR.get().resolve("config"));
		container.registerSubscribers(dist, modClasses());
		return container;
	}

	/** Every class of the mod, read from the folder or jar that holds {@link WorldPlanner}. */
	private static Class<?>[] modClasses() throws IOException {
		Path root;
		try {
			root = Path.of(WorldPlanner.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root);
		Path top = jar == null ? root : jar.getPath("/");
		try (Stream<Path> files = Files.walk(top.resolve(WorldPlanner.class.getPackageName().replace('.', '/')))) {
			return files.map(file -> top.relativize(file).toString())
					.filter(name -> name.endsWith(".class"))
					.map(name -> {
						try {
							return Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Main.class.getClassLoader());
						} catch (ClassNotFoundException e) {
							throw new IllegalStateException(e);
						}
					})
					.toArray(Class<?>[]::new);
		}
	}
}
