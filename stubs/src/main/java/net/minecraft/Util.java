/** Stand-in for Minecraft's {@code Util}: the shared worker pools and a few helpers. */
package net.minecraft;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class Util {
	private Util() { }

	/**
	 * A fixed pool of one thread fewer than the processors, at least one, while Minecraft's
	 * background executor is a ForkJoinPool.
	 */
	private static final ExecutorService BACKGROUND = pool("Worker-Main-", Executors::newFixedThreadPool);
	private static final ExecutorService IO = pool("IO-Worker-", Util::cached);

	public static ExecutorService backgroundExecutor() { return BACKGROUND; }
	public static ExecutorService ioPool() { return IO; }

	public static String getFilenameFormattedDateTime() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")); }

	public static String makeDescriptionId(String type, @Nullable ResourceLocation id) {
		return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
	}

	private static ExecutorService cached(int unused, java.util.concurrent.ThreadFactory factory) { return Executors.newCachedThreadPool(factory); }

	private static ExecutorService pool(String name, java.util.function.BiFunction<Integer, java.util.concurrent.ThreadFactory, ExecutorService> make) {
		AtomicInteger count = new AtomicInteger();
		return make.apply(Math.max(1, Runtime.getRuntime().availableProcessors() - 1), task -> {
			Thread thread = new Thread(task, name + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
	}
}
