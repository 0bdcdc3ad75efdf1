/*
 * Exports the same panel twice through ImageExport and checks the files, the drawn size and the
 * status text. Each round clears the status, queues a request whose draw callback records the
 * target's size, runs afterFrame, and polls the status while running client tasks until it is set
 * or 10 s pass. The file count after each round must equal the round number, so the second export
 * added a file instead of replacing the first.
 */
package com.telrazo.worldplanner.client.imgui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrazo.worldplanner.WorldPlannerClientConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12: an export lands as a PNG named after the panel in screenshots/worldplanner, never overwriting. */
class ImageExportTest {
	@Test
	void exportsNamedPngsWithoutOverwriting(@TempDir Path gameDir) throws Exception {
		FMLPaths.GAMEDIR.set(gameDir);
		Minecraft minecraft = new Minecraft(gameDir, 0L);
		Path dir = gameDir.resolve("screenshots/worldplanner");
		// drawn keeps the width and height from the last draw call, and is checked against the
		// client config's export size.
		int[] drawn = new int[2];
		List<Path> files = List.of();
		for (int i = 1; i <= 2; i++) {
			ImageExport.clearStatus();
			// The label becomes the file stem my-panel, as the name pattern below checks.
			ImageExport.request("My Panel!", 0x87CEEB, 0xFFFFFF, target -> {
				drawn[0] = target.width;
				drawn[1] = target.height;
			});
			ImageExport.afterFrame();
			// The export finishes through client tasks, so they are run while the status is still
			// null.
			for (long end = System.currentTimeMillis() + 10_000; ImageExport.status() == null && System.currentTimeMillis() < end; ) {
				Thread.sleep(20);
				minecraft.runTasks();
			}
			files = list(dir);
			assertEquals(i, files.size(), files.toString());
		}
		assertArrayEquals(new int[] {WorldPlannerClientConfig.exportWidth(), WorldPlannerClientConfig.exportHeight()}, drawn);
		// Two exports in the same second get name.png and name_2.png.
		for (Path file : files) {
			assertTrue(file.getFileName().toString().matches("my-panel-[^/]+\\.png"), file.toString());
			// The first four bytes must be the start of the PNG signature: 0x89, then the letters
			// PNG.
			assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(file), 4));
		}
		assertTrue(ImageExport.status().startsWith("Saved my-panel-"), ImageExport.status());
	}

	private static List<Path> list(Path dir) throws IOException {
		try (Stream<Path> list = Files.list(dir)) {
			// Sorted, because Files.list gives no order.
			return list.sorted().toList();
		}
	}
}
