package com.telrazo.worldplanner.client.imgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrazo.worldplanner.plan.PlanRule;
import com.telrazo.worldplanner.plan.PlanStorage;
import com.telrazo.worldplanner.plan.WorldPlan;

import imgui.flag.ImGuiKey;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J8: a rule made in the Rules layer, its area painted on the map and its mobs turned off. */
class RulesPanelTest {
	@Test
	void makesARuleWithAnAreaAndSpawns(@TempDir Path gameDir) throws Exception {
		Minecraft minecraft = ImGuiFrames.start(gameDir);
		WorldPlan plan = PlanStorage.create("Rules", 32);
		PlannerEditorScreen editor = ImGuiFrames.openEditor(minecraft, plan);
		ImGuiFrames.key(editor, false, ImGuiKey.R);
		ImGuiFrames.click(editor, "New rule", ImGuiFrames.SIDEBAR);
		ImGuiFrames.clickMap(editor);
		ImGuiFrames.click(editor, "Turn all off", "###wp-editor", "child:###wp-brush", "rule");

		PlanRule rule = plan.rules().get(0);
		assertEquals(1, rule.area().chunks().length);
		// The plan's biome spawns mobs, and every one of them is now at weight 0 in the rule.
		assertTrue(!rule.spawns().isEmpty() && rule.spawns().stream().allMatch(spawn -> spawn.weight() == 0), rule.spawns().toString());
	}
}
