/*
 * Drives the editor screen headlessly through ImGuiFrames and checks the plans it saves. Each test
 * gets its own game directory and ImGui context from ImGuiFrames.start, and its own freshly saved
 * 32-chunk plan. Results are read back through PlanStorage.loadAll, so they show what the editor
 * wrote to disk, not only its state in memory.
 */
package com.telrazo.worldplanner.client.imgui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrazo.worldplanner.plan.PlanStorage;
import com.telrazo.worldplanner.plan.SavedSelection;
import com.telrazo.worldplanner.plan.WorldPlan;

import imgui.flag.ImGuiKey;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor driven through its own widgets, mouse and keys: J6 painting and undo, J7 plan menu. */
class PlannerEditorScreenTest {
	/** J6: a click paints the cell under the mouse, Ctrl+Z takes it back, Ctrl+S writes the plan. */
	@Test
	void paintsUndoesAndSaves(@TempDir Path gameDir) throws Exception {
		Minecraft minecraft = ImGuiFrames.start(gameDir);
		WorldPlan plan = PlanStorage.create("Paint", 32);
		PlannerEditorScreen editor = ImGuiFrames.openEditor(minecraft, plan);
		// The click on the map's middle paints one cell with the editor's starting tool.
		ImGuiFrames.clickMap(editor);
		assertEquals(1, plan.paintedCellCount());
		ImGuiFrames.key(editor, true, ImGuiKey.Z);
		assertEquals(0, plan.paintedCellCount());

		// The mouse is still over the map, so this click paints the same cell again, and Ctrl+S
		// then saves it.
		ImGuiFrames.click(editor);
		ImGuiFrames.key(editor, true, ImGuiKey.S);
		assertEquals(1, PlanStorage.loadAll().get(0).paintedCellCount());
	}

	/** J7: the plan menu's resize, and a saved selection that loads back the cells it saved. */
	@Test
	void resizesAndKeepsSavedSelections(@TempDir Path gameDir) throws Exception {
		Minecraft minecraft = ImGuiFrames.start(gameDir);
		PlannerEditorScreen editor = ImGuiFrames.openEditor(minecraft, PlanStorage.create("Menu", 32));
		// The Plan menu opens from the menu bar; its popup is then reached as ##Menu_00, the
		// window ImGui names for the first menu open.
		ImGuiFrames.click(editor, "Plan", "###wp-editor", "##menubar");
		ImGuiFrames.click(editor, "Resize...", "##Menu_00");
		ImGuiFrames.click(editor, "New size (chunks)", "Resize plan###wp-resize");
		// Ctrl+A selects the field's current text, so typing 48 replaces it instead of appending.
		ImGuiFrames.key(editor, true, ImGuiKey.A);
		ImGuiFrames.type(editor, "48");
		ImGuiFrames.click(editor, "Resize", "Resize plan###wp-resize");
		assertEquals(48, PlanStorage.loadAll().get(0).size());

		ImGuiFrames.key(editor, false, ImGuiKey.M);
		// After the resize the plan is 48 by 48 chunks, so select all takes 48 × 48 = 2304 cells,
		// the count shown in the saved entry's label.
		ImGuiFrames.click(editor, "Select all", ImGuiFrames.SIDEBAR);
		ImGuiFrames.click(editor, "##wp-save-sel-name", ImGuiFrames.SIDEBAR);
		ImGuiFrames.type(editor, "Coast");
		ImGuiFrames.click(editor, "Save selection", ImGuiFrames.SIDEBAR);
		ImGuiFrames.click(editor, "Clear selection", ImGuiFrames.SIDEBAR);
		// Clicking the entry loads its cells back after the clear, and saving again adds a second
		// entry named Selection 2; the list is scoped by its child window and the pushed int ID 0.
		ImGuiFrames.click(editor, "Coast  (2304 cells)", "###wp-editor", "child:###wp-sidebar", "child:###wp-saved-selections", "0");
		ImGuiFrames.click(editor, "Save selection", ImGuiFrames.SIDEBAR);
		// Its menu renames it once Enter is pressed, not on the first key.
		String[] list = {"###wp-editor", "child:###wp-sidebar", "child:###wp-saved-selections", "0"};
		ImGuiFrames.point(editor, "Coast  (2304 cells)", list);
		ImGuiFrames.click(editor, 1);
		// The right-click opens a popup that ImGui names ##Popup_ followed by the row's ID in
		// eight hex digits, so the ID is read inside a frame and formatted the same way.
		String menu = String.format("##Popup_%08x", ImGuiFrames.frame(editor, () -> ImGuiFrames.id("Coast  (2304 cells)", list)));
		ImGuiFrames.click(editor, "##rename", menu);
		// End puts the cursor after the existing name, so the typed s and ! append: Coast becomes
		// Coasts!, and the rename is committed by Enter.
		ImGuiFrames.key(editor, false, ImGuiKey.End);
		ImGuiFrames.type(editor, "s");
		ImGuiFrames.type(editor, "!");
		ImGuiFrames.key(editor, false, ImGuiKey.Enter);

		List<SavedSelection> saved = PlanStorage.loadAll().get(0).savedSelections();
		assertEquals(List.of("Coasts!", "Selection 2"), saved.stream().map(SavedSelection::name).toList());
		// Both saved selections hold every chunk of the 48-chunk plan, and the one saved after
		// loading the first back holds the same chunks.
		assertEquals(48 * 48, saved.get(0).chunks().length);
		assertArrayEquals(saved.get(0).chunks(), saved.get(1).chunks());
	}
}
