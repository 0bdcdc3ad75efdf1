/** Stand-in for Minecraft's {@code WeightedEntry}: something with a weight. */
package net.minecraft.util.random;

public interface WeightedEntry {
	Weight getWeight();

	class IntrusiveBase implements WeightedEntry {
		private final Weight weight;

		public IntrusiveBase(int weight) { this(Weight.of(weight)); }
		public IntrusiveBase(Weight weight) { this.weight = weight; }

		@Override public Weight getWeight() { return weight; }
	}
}
