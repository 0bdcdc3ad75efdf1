/** Stand-in for Minecraft's {@code DirectoryValidator}: checks pack folders for unsafe links; the plain one allows all. */
package net.minecraft.world.level.validation;

public class DirectoryValidator {
}
