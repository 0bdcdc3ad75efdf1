/*
 * Adds planner buttons to the title and pause screens once each screen has finished initialising.
 * Pause screens are checked first and return early. Title screens get a planned-worlds button that
 * opens the home screen, unless the config forces a plan. The pause-screen button reads the
 * in-world plan only when clicked, and opens the editor only if a plan comes back.
 */
package com.telrazo.worldplanner.client;

import com.telrazo.worldplanner.WorldPlannerConfig;
import com.telrazo.worldplanner.client.imgui.PlannerEditorScreen;
import com.telrazo.worldplanner.client.imgui.PlannerHomeScreen;
import com.telrazo.worldplanner.plan.WorldPlan;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Adds the planner buttons to screens. */
@EventBusSubscriber(modid = "worldplanner", value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {
    }

    /**
     * Runs after each screen's init, so the buttons are added again whenever a screen rebuilds its
     * widgets.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof PauseScreen pauseScreen) {
            addWorldPlanButton(event, pauseScreen);
            return;
        }
        // Any screen that is neither a pause nor a title screen gets no button.
        if (!(event.getScreen() instanceof TitleScreen titleScreen)) {
            return;
        }
        if (WorldPlannerConfig.isForced()) {
            // A forced plan gets no planned-worlds button on the title screen.
            return;
        }
        // The button sits 4 pixels from the top-left corner, 120 wide and 20 high, the same place
        // as the pause-screen button.
        event.addListener(Button.builder(Component.translatable("worldplanner.button.planned_worlds"),
                        button -> Minecraft.getInstance()
                                .setScreen(new PlannerHomeScreen(titleScreen)))
                .bounds(4, 4, 120, 20)
                .build());
    }

    private static void addWorldPlanButton(ScreenEvent.Init.Post event, PauseScreen pauseScreen) {
        // Only a shown pause menu in a world running the planner's chunk generator gets the button.
        if (!pauseScreen.showsPauseMenu() || !InWorldPlanning.available()) {
            return;
        }
        event.addListener(Button.builder(Component.translatable("worldplanner.button.world_plan"),
                        button -> {
                            // The snapshot is taken at click time, not when the button is built; a
                            // null snapshot makes the click do nothing.
                            WorldPlan plan = InWorldPlanning.snapshot();
                            if (plan != null) {
                                Minecraft.getInstance()
                                        .setScreen(PlannerEditorScreen.inWorld(pauseScreen, plan));
                            }
                        })
                .bounds(4, 4, 120, 20)
                .build());
    }
}
