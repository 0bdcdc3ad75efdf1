/** Stand-in for DataFixerUpper's {@code Products}: the grouped fields of a record codec, applied to a constructor. */
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.*;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public interface Products {
	/**
	 * Each P record holds its apps as one list and applies through Applicative.combine with an
	 * Object array, unlike DataFixerUpper, whose Products keep each app in its own typed field;
	 * the list's size is not checked against the arity.
	 */
	record P1<F extends K1, T1>(List<? extends App<F, ?>> apps) {
		public <R> App<F, R> apply(Applicative<F> instance, Function<T1, R> function) {
			return instance.combine(apps, v -> function.apply((T1) v[0]));
		}
	}

	record P2<F extends K1, T1, T2>(List<? extends App<F, ?>> apps) {
		public <R> App<F, R> apply(Applicative<F> instance, BiFunction<T1, T2, R> function) {
			return instance.combine(apps, v -> function.apply((T1) v[0], (T2) v[1]));
		}
	}

	record P3<F extends K1, T1, T2, T3>(List<? extends App<F, ?>> apps) {
		public <R> App<F, R> apply(Applicative<F> instance, Function3<T1, T2, T3, R> function) {
			return instance.combine(apps, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2]));
		}
	}

	record P4<F extends K1, T1, T2, T3, T4>(List<? extends App<F, ?>> apps) {
		public <R> App<F, R> apply(Applicative<F> instance, Function4<T1, T2, T3, T4, R> function) {
			return instance.combine(apps, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
		}
	}

	record P5<F extends K1, T1, T2, T3, T4, T5>(List<? extends App<F, ?>> apps) {
		public <R> App<F, R> apply(Applicative<F> instance, Function5<T1, T2, T3, T4, T5, R> function) {
			return instance.combine(apps, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
		}
	}

	record P6<F extends K1, T1, T2, T3, T4, T5, T6>(List<? extends App<F, ?>> apps) {
		public <R> App<F, R> apply(Applicative<F> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) {
			return instance.combine(apps, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
		}
	}

	record P7<F extends K1, T1, T2, T3, T4, T5, T6, T7>(List<? extends App<F, ?>> apps) {
		public <R> App<F, R> apply(Applicative<F> instance, Function7<T1, T2, T3, T4, T5, T6, T7, R> function) {
			return instance.combine(apps, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6]));
		}
	}

	record P8<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8>(List<? extends App<F, ?>> apps) {
		public <R> App<F, R> apply(Applicative<F> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> function) {
			return instance.combine(apps, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7]));
		}
	}

	record P9<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9>(List<? extends App<F, ?>> apps) {
		public <R> App<F, R> apply(Applicative<F> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> function) {
			return instance.combine(apps, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8]));
		}
	}

	/**
	 * DataFixerUpper also has P10 to P15; they are absent here.
	 */
	record P16<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16>(List<? extends App<F, ?>> apps) {
		public <R> App<F, R> apply(Applicative<F> instance, Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, R> function) {
			return instance.combine(apps, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14], (T16) v[15]));
		}
	}
}
