/** Stand-in for TerraBlender's {@code RegionType}: which dimension a region fills. */
package terrablender.api;

public enum RegionType {
	OVERWORLD, NETHER
}
