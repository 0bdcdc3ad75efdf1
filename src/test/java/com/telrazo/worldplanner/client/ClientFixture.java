/*
 * Gives client tests one shared headless client and one game directory. The static block makes a
 * temporary game directory and registers the mod's client screen events on the game bus once per
 * JVM. minecraft() points FML's game directory back at that folder each time and builds a new
 * client only when the cached one is no longer the current instance. contents() reads the worldgen
 * catalogue from a fresh pack repository on first use and keeps it.
 */
package com.telrazo.worldplanner.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.world.level.validation.DirectoryValidator;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;

/** The client as the launcher sets it up, without a window: one game directory, the mod's screen events on the game bus. */
public final class ClientFixture {
	public static final Path GAME_DIR;
	private static Minecraft minecraft;
	private static WorldgenRegistries.Contents contents;

	static {
		try {
			// A failure to create the directory is rethrown unchecked, since a static initializer
			// cannot throw IOException.
			GAME_DIR = Files.createTempDirectory("worldplanner-client");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		NeoForge.EVENT_BUS.register(ClientEvents.class);
	}

	private ClientFixture() {}

	public static synchronized Minecraft minecraft() {
		FMLPaths.GAMEDIR.set(GAME_DIR);
		// When another client has become the current instance since, for example one a test built
		// itself, a new client is built on the shared directory instead of returning the cached
		// one.
		if (minecraft == null || Minecraft.getInstance() != minecraft) minecraft = new Minecraft(GAME_DIR, 0);
		return minecraft;
	}

	public static PackRepository packs() {
		return new PackRepository(new ServerPacksSource(new DirectoryValidator()));
	}

	/** The catalogue read from the stand-in's packs, once. */
	public static synchronized WorldgenRegistries.Contents contents() {
		// The packs are read only on the first call; every later call returns the same Contents,
		// and synchronized keeps two threads from reading twice.
		if (contents == null) contents = WorldgenRegistries.readFrom(packs());
		return contents;
	}

	@Nullable
	public static Button button(Screen screen, String label) {
		// Returns the first child that is a Button whose label text equals label exactly, or null
		// when none does, which lets tests assert that a button is absent.
		return screen.children().stream().filter(child -> child instanceof Button button && button.getMessage().getString().equals(label))
				.map(Button.class::cast).findFirst().orElse(null);
	}
}
