package com.telrazo.worldplanner;

import com.telrazo.worldplanner.plan.PlanStorage;
import com.telrazo.worldplanner.plan.WorldPlan;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Common configuration: a plan that every new world is forced to use.
 */
public final class WorldPlannerConfig {
	public static final ModConfigSpec SPEC;

	public static final ModConfigSpec.ConfigValue<String> FORCE_PLAN;

	/** The plan {@link #FORCE_PLAN} currently names, resolved lazily and only when the config string changes. */
	private static String cachedKey;
	@Nullable
	private static WorldPlan cachedPlan;

	private WorldPlannerConfig() {}

	/**
	 * The plan named by the config, or null when the config isn't loaded, none is forced (empty), or the
	 * named plan doesn't exist.
	 */
	@Nullable
	public static synchronized WorldPlan forcedPlan() {
		if (!SPEC.isLoaded())
			return null;
		String raw = FORCE_PLAN.get().trim();
		// Clearing the cache means that setting the same name again after blanking it re-resolves
		// the file.
		if (raw.isEmpty()) {
			cachedKey = null;
			cachedPlan = null;
			return null;
		}
		// A missing plan is cached as well, so the warning logs once per change. A file created
		// later is not seen until the string changes.
		if (raw.equals(cachedKey))
			return cachedPlan;

		cachedKey = raw;
		cachedPlan = resolve(raw);
		if (cachedPlan == null)
			WorldPlanner.LOGGER.warn("worldplanner config forcePlan = '{}', but no such plan exists in {}", raw, PlanStorage.directory());
		return cachedPlan;
	}

	public static boolean isForced() {
		return forcedPlan() != null;
	}

	@Nullable
	private static WorldPlan resolve(String raw) {
		// "alpha" and "alpha.wplan" name the same file but are cached under different keys.
		String fileName = raw.endsWith(".wplan") ? raw : raw + ".wplan";
		Path path = PlanStorage.directory().resolve(fileName);
		if (!Files.isRegularFile(path))
			return null;
		return PlanStorage.load(path);
	}

	static {
		ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

		FORCE_PLAN = builder.comment("Forces every world to generate from a single plan.",
				"Set this to the name of a .wplan file inside the 'worldplanner'",
				"folder in the game directory (the extension is optional).",
				"While this names a plan that exists, the 'Planned Worlds' button is hidden from the",
				"main menu and new worlds always use that plan for the overworld.",
				"Leave empty to let players plan and generate worlds normally.")
			.define("forcePlan", "");

		SPEC = builder.build();
	}
}
