/** Stand-in for Minecraft's {@code DataFixers}: the plain fixer leaves data as it is. */
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

public final class DataFixers {
	private static final DataFixer FIXER = new DataFixer() {};

	private DataFixers() {}

	public static DataFixer getDataFixer() { return FIXER; }
}
