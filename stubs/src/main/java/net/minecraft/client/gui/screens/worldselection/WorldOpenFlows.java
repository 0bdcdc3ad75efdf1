/** Stand-in for Minecraft's {@code WorldOpenFlows}: creates a world folder and opens it on the integrated server. */
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.LayeredRegistryAccess;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.WorldLoader;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.PrimaryLevelData;

public class WorldOpenFlows {
	private final Minecraft minecraft;

	public WorldOpenFlows(Minecraft minecraft) { this.minecraft = minecraft; }

	/** Makes {@code levelId}'s folder, reads the packs' registries, asks {@code dimensions} for the dimensions and starts the world. */
	public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
			Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
		// Unlike the game, which logs and shows a failure message when the level folder cannot be
		// opened, this stub ignores parent and rethrows any IOException unchecked.
		try {
			var storage = minecraft.getLevelSource().createAccess(levelId);
			CloseableResourceManager resources = new WorldLoader.PackConfig(new PackRepository(new ServerPacksSource(minecraft.directoryValidator())),
					settings.dataConfiguration(), false, true).createResourceManager().getSecond();
			LayeredRegistryAccess<RegistryLayer> layers = RegistryLayer.createRegistryAccess();
			RegistryAccess.Frozen registries = layers.replaceFrom(RegistryLayer.WORLDGEN,
					RegistryDataLoader.load(resources, layers.getAccessForLoading(RegistryLayer.WORLDGEN), List.of())).compositeAccess();
			IntegratedServer server = new IntegratedServer(storage, registries, new PrimaryLevelData(options),
					dimensions.apply(registries).dimensions().get(LevelStem.OVERWORLD).generator(), resources);
			server.start();
			minecraft.joinWorld(server);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
