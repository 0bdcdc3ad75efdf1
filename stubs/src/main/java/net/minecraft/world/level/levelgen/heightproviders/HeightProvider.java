/** Stand-in for Minecraft's {@code HeightProvider} (net.minecraft.world.level.levelgen.heightproviders): a height drawn between two anchors. */
package net.minecraft.world.level.levelgen.heightproviders;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.DynamicOps;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;

public abstract class HeightProvider {
	protected final VerticalAnchor min;
	protected final VerticalAnchor max;

	protected HeightProvider(VerticalAnchor min, VerticalAnchor max) {
		this.min = min;
		this.max = max;
	}

	public abstract int sample(RandomSource random);

	abstract String type();

	/** Its JSON form: type, then both anchors as {@code {"absolute": y}}. */
	public Object encode(DynamicOps<Object> ops) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("type", ops.createString("minecraft:" + type()));
		map.put("min_inclusive", ops.createMap(Map.of("absolute", ops.createInt(min.y()))));
		map.put("max_inclusive", ops.createMap(Map.of("absolute", ops.createInt(max.y()))));
		return ops.createMap(map);
	}
}
