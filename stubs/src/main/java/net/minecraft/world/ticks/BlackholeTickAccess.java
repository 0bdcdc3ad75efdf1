/** Stand-in for Minecraft's {@code BlackholeTickAccess}: tick access that drops every tick. */
package net.minecraft.world.ticks;

public final class BlackholeTickAccess {
	private static final LevelTickAccess<Object> EMPTY = new LevelTickAccess<>() {
	};

	private BlackholeTickAccess() {
	}

	@SuppressWarnings("unchecked")
	public static <T> LevelTickAccess<T> emptyLevelList() {
		return (LevelTickAccess<T>) EMPTY;
	}
}
