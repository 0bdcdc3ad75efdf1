/** Stand-in for Minecraft's {@code ClientLevel}: present while a world is open; the plain client keeps nothing in it. */
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
