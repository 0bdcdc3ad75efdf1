/**
 * Stand-in for Minecraft's {@code Minecraft}: the client. The host constructs it with the game directory and its GLFW window
 * (0 for none), then each frame calls {@link #runTasks()} and {@link #render(int, int)} and hands input to {@link #screen}.
 */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.validation.DirectoryValidator;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
	public static final boolean ON_OSX = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("mac");
	private static Minecraft instance;
	public final Path gameDirectory;
	public final Font font = new Font();
	public final GameRenderer gameRenderer = new GameRenderer();
	/** Host side: the loaded mods, whose config screens the title screen's "Mods" button opens. */
	public final List<ModContainer> mods = new ArrayList<>();
	@Nullable public Screen screen;
	@Nullable public ClientLevel level;
	@Nullable public LocalPlayer player;
	@Nullable IntegratedServer singleplayerServer;
	private final Window window;
	private final RenderTarget mainRenderTarget = new RenderTarget(0, 0);
	private final TextureManager textureManager = new TextureManager();
	private final BlockColors blockColors = new BlockColors();
	private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(textureManager.blocks);
	private final ItemRenderer itemRenderer = new ItemRenderer(textureManager.blocks);
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	/** The calling thread becomes the render thread when {@code window} is a GLFW window with a current GL context. */
	public Minecraft(Path gameDirectory, long window) {
		this.gameDirectory = gameDirectory;
		this.window = new Window(window);
		if (window != 0) RenderSystem.renderThread = Thread.currentThread();
		instance = this;
	}

	public static Minecraft getInstance() { return instance; }

	/** Shows {@code screen} (the title screen for null while no world is open), initialised and with {@code ScreenEvent.Init.Post} posted. */
	public void setScreen(@Nullable Screen screen) {
		if (screen == null && level == null) screen = new TitleScreen();
		this.screen = screen;
		if (screen != null) initScreen(screen);
	}

	private void initScreen(Screen screen) {
		screen.init(this, window.getWidth(), window.getHeight());
		NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen, screen::addRenderableWidget));
	}

	/** Host side: draws the current screen, first re-initialising it when the window changed size. */
	public void render(int mouseX, int mouseY) {
		if (screen == null) return;
		if (screen.width != window.getWidth() || screen.height != window.getHeight()) initScreen(screen);
		screen.render(new GuiGraphics(this), mouseX, mouseY, 0);
	}

	public void execute(Runnable task) { tasks.add(task); }
	public void tell(Runnable task) { tasks.add(task); }

	/** Host side: runs the queued tasks on the calling (render) thread. */
	public void runTasks() {
		for (Runnable task; (task = tasks.poll()) != null; ) task.run();
	}

	@Nullable public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

	/** Opens the world the server runs: the client now has a level and a player at the spawn. */
	public void joinWorld(IntegratedServer server) {
		singleplayerServer = server;
		level = new ClientLevel();
		var spawn = server.getWorldData().overworldData().getSpawnPos();
		player = new LocalPlayer(spawn.getX(), spawn.getZ());
		setScreen(null);
	}

	/** Leaves the open world, stopping its server, and shows the title screen. */
	public void disconnect() {
		if (singleplayerServer != null) singleplayerServer.halt(true);
		singleplayerServer = null;
		level = null;
		player = null;
		setScreen(null);
	}

	public LevelStorageSource getLevelSource() { return LevelStorageSource.createDefault(gameDirectory.resolve("saves")); }
	public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }
	public DirectoryValidator directoryValidator() { return new DirectoryValidator(); }
	public TextureManager getTextureManager() { return textureManager; }
	public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) { return textureManager.blocks::getSprite; }
	public BlockColors getBlockColors() { return blockColors; }
	public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
	public ItemRenderer getItemRenderer() { return itemRenderer; }
	public Window getWindow() { return window; }

	public RenderTarget getMainRenderTarget() {
		mainRenderTarget.width = window.getWidth();
		mainRenderTarget.height = window.getHeight();
		return mainRenderTarget;
	}
}
