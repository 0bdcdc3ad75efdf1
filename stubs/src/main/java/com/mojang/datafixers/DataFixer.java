/** Stand-in for DataFixerUpper's {@code DataFixer}: a type only (the stand-in host fixes no old data). */
package com.mojang.datafixers;

public interface DataFixer {
}
