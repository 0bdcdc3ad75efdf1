/** Stand-in for NeoForge's {@code ServerStoppingEvent}: posted by the host when the server begins to stop. */
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppingEvent extends Event {
}
