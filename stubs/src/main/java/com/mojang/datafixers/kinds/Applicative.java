/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends K1> {
    <A> App<F, A> point(A value);

    /** Combines the parts in order; the function receives their values in the same order. */
    <R> App<F, R> combine(List<App<F, ?>> parts, Function<Object[], R> function);
}
