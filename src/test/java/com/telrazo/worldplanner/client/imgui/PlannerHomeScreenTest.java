/*
 * Drives the home screen through simulated ImGui frames. It first creates a plan through the New
 * plan dialog, then checks that the editor became the current screen and that the plan's file
 * exists. It then opens a second home screen and deletes the plan through the details panel,
 * expecting nothing left to load.
 */
package com.telrazo.worldplanner.client.imgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrazo.worldplanner.plan.PlanStorage;

import imgui.flag.ImGuiKey;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J4: plans on disk, created, listed and deleted through the home screen's own widgets. */
class PlannerHomeScreenTest {
	@Test
	void createsListsAndDeletesAPlan(@TempDir Path gameDir) {
		Minecraft minecraft = ImGuiFrames.start(gameDir);
		PlannerHomeScreen home = new PlannerHomeScreen(null);
		minecraft.setScreen(home);
		ImGuiFrames.frame(home);
		// Each click names a widget label and then the window path to find it in. In a title such
		// as "New plan###wp-new-plan", the part after ### is the ImGui ID and the part before it
		// is the visible title.
		ImGuiFrames.click(home, "New plan", "###wp-home");
		ImGuiFrames.click(home, "Name", "New plan###wp-new-plan");
		// A % in the name must be drawn as text, not read as a printf format.
		ImGuiFrames.key(home, true, ImGuiKey.A);
		ImGuiFrames.type(home, "Dunes 50%sand");
		ImGuiFrames.click(home, "Create", "New plan###wp-new-plan");
		assertInstanceOf(PlannerEditorScreen.class, minecraft.screen);
		// The file name is the typed name plus PlanStorage.EXTENSION, so the % must reach the file
		// system unchanged.
		assertTrue(Files.exists(PlanStorage.directory().resolve("Dunes 50%sand" + PlanStorage.EXTENSION)));

		// A new home screen is built because the current screen is now the editor, not the first
		// home screen.
		home = new PlannerHomeScreen(null);
		minecraft.setScreen(home);
		ImGuiFrames.frame(home);
		// The delete button sits in the wp-plan-details child window inside the home window, so
		// the path names both levels.
		ImGuiFrames.click(home, "Delete plan", "###wp-home", "child:###wp-plan-details");
		ImGuiFrames.click(home, "Delete", "Delete plan###wp-delete-plan");
		// Zero plans confirms that the single created plan's file is gone from disk, not only from
		// the list.
		assertEquals(0, PlanStorage.loadAll().size());
	}
}
