package com.telrazo.worldplanner.client;

import com.telrazo.worldplanner.client.imgui.PlannerSettingsScreen;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Registers the planner's settings screen as the mod's configuration screen, opened from the Mods list.
 */
public final class PlannerConfigScreens {
    private PlannerConfigScreens() {}

    public static void register(ModContainer container) {
        // The Mods list screen is passed as the parent screen.
        container.registerExtensionPoint(IConfigScreenFactory.class, (modContainer, modListScreen) -> new PlannerSettingsScreen(modListScreen));
    }
}
