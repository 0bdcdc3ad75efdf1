package com.mojang.datafixers.kinds;

/** Stand-in for DataFixerUpper's {@code K1}: the marker of a type constructor. */
public interface K1 {}
