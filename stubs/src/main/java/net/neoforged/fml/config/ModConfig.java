/** Stand-in for FML's {@code ModConfig}: one registered config, its type and its file name. */
package net.neoforged.fml.config;

public record ModConfig(Type type, IConfigSpec spec, String fileName) {
	public enum Type {
		COMMON, CLIENT, SERVER
	}
}
