/** Stand-in for FML's {@code ModContainer}: what a mod registers (configs, extension points) and the host reads back. */
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

public class ModContainer {
	private final String modId;
	private final List<ModConfig> configs = new ArrayList<>();
	private final Map<Class<?>, IExtensionPoint> extensionPoints = new HashMap<>();
	/** Host side: the classes {@link #registerSubscribers} put on the game bus. */
	public final List<Class<?>> subscribers = new ArrayList<>();

	public ModContainer(String modId) {
		this.modId = modId;
	}

	public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
		configs.add(new ModConfig(type, spec, modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
	}

	public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
		extensionPoints.put(point, extension);
	}

	/** Host side: the extension registered for {@code point}, if any. */
	public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
		return Optional.ofNullable(point.cast(extensionPoints.get(point)));
	}

	/** Host side: loads every registered config from {@code configDir/<modid>-<type>.toml}. */
	public void loadConfigs(Path configDir) {
		for (ModConfig config : configs)
			config.spec().load(configDir.resolve(config.fileName()));
	}

	/** Host side: puts the given classes annotated {@code @EventBusSubscriber} for this mod and side on the game bus. */
	public void registerSubscribers(Dist dist, Class<?>... classes) {
		for (Class<?> type : classes) {
			EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
			if (subscriber != null && subscriber.modid().equals(modId) && Arrays.asList(subscriber.value()).contains(dist)) {
				NeoForge.EVENT_BUS.register(type);
				subscribers.add(type);
			}
		}
	}
}
