/** Stand-in for Minecraft's {@code TicketType}: a named kind of chunk ticket (the stand-in keeps every chunk loaded). */
package net.minecraft.server.level;

import java.util.Comparator;

public record TicketType<T>(String name, Comparator<T> comparator) {
	public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
		return new TicketType<>(name, comparator);
	}
}
