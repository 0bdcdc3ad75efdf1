/** Stand-in for DataFixerUpper's {@code Applicative}: combines several apps with a function of their values. */
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1> {
	<R> App<F, R> combine(List<? extends App<F, ?>> apps, Function<Object[], R> function);
}
