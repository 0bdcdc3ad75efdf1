/** Stand-in for NeoForge's {@code ModConfigSpec}: a config of defined values, loaded from and saved to a TOML file by night-config. */
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
	private final List<ConfigValue<?>> values;
	private final Map<List<String>, String> sectionComments;
	private CommentedFileConfig config;

	static {
		// Files keep the order the values are defined in, nested tables too.
		Config.setInsertionOrderPreserved(true);
	}

	private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
		this.values = values;
		this.sectionComments = sectionComments;
		values.forEach(value -> value.spec = this);
	}

	public boolean isLoaded() {
		return config != null;
	}

	public void save() {
		config.save();
	}

	@Override
	public void load(Path file) {
		try {
			Files.createDirectories(file.toAbsolutePath().getParent());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		CommentedFileConfig loaded = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
		loaded.load();
		boolean changed = false;
		for (ConfigValue<?> value : values) {
			Object raw = loaded.get(value.path);
			Object corrected = value.correct(raw);
			if (!Objects.equals(raw, corrected)) {
				loaded.set(value.path, corrected);
				changed = true;
			}
			if (value.comment != null)
				loaded.setComment(value.path, value.comment);
		}
		sectionComments.forEach(loaded::setComment);
		if (changed)
			loaded.save();
		config = loaded;
	}

	public static class Builder {
		private final List<String> path = new ArrayList<>();
		private final List<ConfigValue<?>> values = new ArrayList<>();
		private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
		private String comment;

		public Builder comment(String... lines) {
			comment = String.join("\n", lines);
			return this;
		}

		public Builder push(String name) {
			path.add(name);
			if (comment != null)
				sectionComments.put(List.copyOf(path), comment);
			comment = null;
			return this;
		}

		public Builder pop() {
			path.removeLast();
			return this;
		}

		public <T> ConfigValue<T> define(String name, T defaultValue) {
			return define(name, defaultValue, value -> defaultValue.getClass().isInstance(value));
		}

		public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
			return add(new ConfigValue<>(name, defaultValue, validator));
		}

		/**
		 * For this and the double form, an out-of-range number falls back to the default;
		 * NeoForge's range clamps it to the nearest bound.
		 */
		public IntValue defineInRange(String name, int defaultValue, int min, int max) {
			return add(new IntValue(name, defaultValue, value -> (value instanceof Integer || value instanceof Long)
					&& ((Number) value).longValue() >= min && ((Number) value).longValue() <= max));
		}

		public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
			return add(new DoubleValue(name, defaultValue, value -> value instanceof Number number
					&& number.doubleValue() >= min && number.doubleValue() <= max));
		}

		private <V extends ConfigValue<?>> V add(V value) {
			value.path = new ArrayList<>(path);
			value.path.add(value.name);
			value.comment = comment;
			comment = null;
			values.add(value);
			return value;
		}

		public ModConfigSpec build() {
			return new ModConfigSpec(List.copyOf(values), sectionComments);
		}
	}

	public static class ConfigValue<T> implements Supplier<T> {
		final String name;
		private final T defaultValue;
		private final Predicate<Object> validator;
		List<String> path;
		String comment;
		ModConfigSpec spec;

		ConfigValue(String name, T defaultValue, Predicate<Object> validator) {
			this.name = name;
			this.defaultValue = defaultValue;
			this.validator = validator;
		}

		/** The loaded value, or the default before the config is loaded. */
		@Override
		public T get() {
			// Before load this gives the default; NeoForge's throws IllegalStateException.
			return spec.config == null ? defaultValue : spec.config.get(path);
		}

		/** Changes the value in memory; {@link #save()} writes it. */
		public void set(T value) {
			spec.config.set(path, value);
		}

		public T getDefault() {
			return defaultValue;
		}

		public void save() {
			spec.save();
		}

		Object correct(Object raw) {
			return raw != null && validator.test(raw) ? raw : defaultValue;
		}
	}

	public static class IntValue extends ConfigValue<Integer> {
		IntValue(String name, int defaultValue, Predicate<Object> validator) {
			super(name, defaultValue, validator);
		}

		@Override
		Object correct(Object raw) {
			return ((Number) super.correct(raw)).intValue();
		}
	}

	public static class DoubleValue extends ConfigValue<Double> {
		DoubleValue(String name, double defaultValue, Predicate<Object> validator) {
			super(name, defaultValue, validator);
		}

		@Override
		Object correct(Object raw) {
			return ((Number) super.correct(raw)).doubleValue();
		}
	}
}
