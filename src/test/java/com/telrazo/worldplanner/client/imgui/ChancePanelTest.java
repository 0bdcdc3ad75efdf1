/*
 * Builds a chance group through the editor's ImGui widgets alone and checks the plan it leaves.
 * The editor opens on a freshly saved 32-chunk plan. Key C switches to the Chance layer, a sidebar
 * button creates the group, a click on the map paints one spot, and the first biome in the
 * catalogue is picked from the chance search list.
 */
package com.telrazo.worldplanner.client.imgui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.ChanceGroup;
import com.telrazo.worldplanner.plan.ChanceRoll;
import com.telrazo.worldplanner.plan.PlanStorage;
import com.telrazo.worldplanner.plan.WorldPlan;

import imgui.flag.ImGuiKey;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J9: a biome group made in the Chance layer, a spot painted on the map, an option picked, and the roll. */
class ChancePanelTest {
	@Test
	void makesAGroupThatRollsItsOption(@TempDir Path gameDir) throws Exception {
		Minecraft minecraft = ImGuiFrames.start(gameDir);
		WorldPlan plan = PlanStorage.create("Chance", 32);
		PlannerEditorScreen editor = ImGuiFrames.openEditor(minecraft, plan);
		// C without Ctrl switches the editor to the Chance layer.
		ImGuiFrames.key(editor, false, ImGuiKey.C);
		ImGuiFrames.click(editor, "New biome group", ImGuiFrames.SIDEBAR);
		ImGuiFrames.clickMap(editor);
		ImGuiFrames.click(editor, "Add biome##chance-add", ImGuiFrames.TOOLS);
		// The catalogue is sorted by id, so the first biome is the same on every run; its id
		// string is the label the search list gives its entry.
		ResourceLocation biome = WorldgenRegistries.getNow().biomes().get(0).location();
		// The entry sits in the chance search child inside the brush child of the editor window.
		ImGuiFrames.click(editor, "##add", "###wp-editor", "child:###wp-brush", "child:###wp-chance-search", biome.toString());

		// The painted spot and the picked option both land on the plan object, which the editor
		// edits in place.
		ChanceGroup group = plan.chanceGroups().get(0);
		assertEquals(1, group.spots().size());
		assertEquals(List.of(biome), group.options().stream().map(option -> option.id().orElseThrow()).toList());
		// The panel's test roll: the only option fills the only spot.
		assertEquals(List.of(biome), ChanceRoll.roll(plan, 0L).stream().map(ChanceRoll.Pick::id).toList());
	}
}
