/** Stand-in for Minecraft's {@code PlayerList}: system messages go to the log (the stand-in server has no players). */
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList {
	private static final Logger LOGGER = LoggerFactory.getLogger(PlayerList.class);

	public void broadcastSystemMessage(Component message, boolean overlay) {
		LOGGER.info(overlay ? "[action bar] {}" : "[system] {}", message.getString());
	}
}
