/** Stand-in for FML's {@code IConfigSpec}: a config the host can load from its file. */
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
	/** Host side: reads the file (writing the defaults when it is missing) and corrects invalid values. */
	void load(Path file);
}
