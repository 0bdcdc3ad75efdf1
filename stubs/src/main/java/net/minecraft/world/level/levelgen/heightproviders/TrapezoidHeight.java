/** Stand-in for Minecraft's {@code TrapezoidHeight} (net.minecraft.world.level.levelgen.heightproviders): heights peaking in the middle of the range. */
package net.minecraft.world.level.levelgen.heightproviders;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.DynamicOps;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;

public class TrapezoidHeight extends HeightProvider {
	private final int plateau;

	private TrapezoidHeight(VerticalAnchor min, VerticalAnchor max, int plateau) {
		super(min, max);
		this.plateau = plateau;
	}

	public static TrapezoidHeight of(VerticalAnchor min, VerticalAnchor max, int plateau) {
		return new TrapezoidHeight(min, max, plateau);
	}

	/** The sum of two even draws whose spans add up to the range, the smaller one the plateau wide. */
	@Override
	public int sample(RandomSource random) {
		int range = max.y() - min.y(), slope = (range - plateau) / 2;
		return min.y() + random.nextIntBetweenInclusive(0, range - slope) + random.nextIntBetweenInclusive(0, slope);
	}

	@Override
	String type() {
		return "trapezoid";
	}

	@Override
	public Object encode(DynamicOps<Object> ops) {
		Map<String, Object> map = new LinkedHashMap<>(ops.getMap(super.encode(ops)).getOrThrow());
		map.put("plateau", ops.createInt(plateau));
		return ops.createMap(map);
	}
}
