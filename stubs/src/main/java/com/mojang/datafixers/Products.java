/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.*;
import java.util.ArrayList;
import java.util.List;

public interface Products {
    /** Shared storage: the applicative parts in declaration order. */
    abstract class Base<F extends K1> {
        /**
         * Every Pn keeps its parts in one untyped list here. DataFixerUpper's Pn classes hold
         * typed fields and expose them through t1() to tn() accessors, which this stub does not
         * have.
         */
        protected final List<App<F, ?>> parts;

        protected Base(List<App<F, ?>> parts) {
            this.parts = parts;
        }

        protected List<App<F, ?>> with(App<F, ?> next) {
            List<App<F, ?>> l = new ArrayList<>(parts);
            l.add(next);
            return l;
        }
    }

    @SuppressWarnings("unchecked")
    final class P1<F extends K1, T1> extends Base<F> {
        /**
         * The stub takes a prebuilt list and never checks its size against the arity.
         * DataFixerUpper's constructors take each App as a separate typed argument.
         */
        public P1(List<App<F, ?>> parts) {
            super(parts);
        }

        /**
         * The stub folds the parts through its own Applicative.combine, which the real Applicative
         * lacks; DataFixerUpper goes through the instance's map/ap family. DataFixerUpper also
         * offers an apply overload that takes the function wrapped in an App, which this stub
         * leaves out.
         */
        public <R> App<F, R> apply(Applicative<F, ?> instance, java.util.function.Function<T1, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0]));
        }

        /**
         * Only the single-App and() exists here. DataFixerUpper also has and() overloads that
         * append a whole product at once.
         */
        public <T2> P2<F, T1, T2> and(App<F, T2> t2) {
            return new P2<>(with(t2));
        }
    }

    @SuppressWarnings("unchecked")
    final class P2<F extends K1, T1, T2> extends Base<F> {
        public P2(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, java.util.function.BiFunction<T1, T2, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1]));
        }

        public <T3> P3<F, T1, T2, T3> and(App<F, T3> t3) {
            return new P3<>(with(t3));
        }
    }

    @SuppressWarnings("unchecked")
    final class P3<F extends K1, T1, T2, T3> extends Base<F> {
        public P3(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function3<T1, T2, T3, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }

        public <T4> P4<F, T1, T2, T3, T4> and(App<F, T4> t4) {
            return new P4<>(with(t4));
        }
    }

    @SuppressWarnings("unchecked")
    final class P4<F extends K1, T1, T2, T3, T4> extends Base<F> {
        public P4(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function4<T1, T2, T3, T4, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]));
        }

        public <T5> P5<F, T1, T2, T3, T4, T5> and(App<F, T5> t5) {
            return new P5<>(with(t5));
        }
    }

    @SuppressWarnings("unchecked")
    final class P5<F extends K1, T1, T2, T3, T4, T5> extends Base<F> {
        public P5(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function5<T1, T2, T3, T4, T5, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
        }

        public <T6> P6<F, T1, T2, T3, T4, T5, T6> and(App<F, T6> t6) {
            return new P6<>(with(t6));
        }
    }

    @SuppressWarnings("unchecked")
    final class P6<F extends K1, T1, T2, T3, T4, T5, T6> extends Base<F> {
        public P6(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5]));
        }

        public <T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(App<F, T7> t7) {
            return new P7<>(with(t7));
        }
    }

    @SuppressWarnings("unchecked")
    final class P7<F extends K1, T1, T2, T3, T4, T5, T6, T7> extends Base<F> {
        public P7(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function7<T1, T2, T3, T4, T5, T6, T7, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6]));
        }

        public <T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(App<F, T8> t8) {
            return new P8<>(with(t8));
        }
    }

    @SuppressWarnings("unchecked")
    final class P8<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8> extends Base<F> {
        public P8(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7]));
        }

        public <T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(App<F, T9> t9) {
            return new P9<>(with(t9));
        }
    }

    @SuppressWarnings("unchecked")
    final class P9<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9> extends Base<F> {
        public P9(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8]));
        }

        public <T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(App<F, T10> t10) {
            return new P10<>(with(t10));
        }
    }

    @SuppressWarnings("unchecked")
    final class P10<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> extends Base<F> {
        public P10(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9]));
        }

        public <T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(App<F, T11> t11) {
            return new P11<>(with(t11));
        }
    }

    @SuppressWarnings("unchecked")
    final class P11<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> extends Base<F> {
        public P11(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10]));
        }

        public <T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(App<F, T12> t12) {
            return new P12<>(with(t12));
        }
    }

    @SuppressWarnings("unchecked")
    final class P12<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> extends Base<F> {
        public P12(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11]));
        }

        public <T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(App<F, T13> t13) {
            return new P13<>(with(t13));
        }
    }

    @SuppressWarnings("unchecked")
    final class P13<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> extends Base<F> {
        public P13(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12]));
        }

        public <T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(App<F, T14> t14) {
            return new P14<>(with(t14));
        }
    }

    @SuppressWarnings("unchecked")
    final class P14<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> extends Base<F> {
        public P14(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13]));
        }

        public <T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(App<F, T15> t15) {
            return new P15<>(with(t15));
        }
    }

    @SuppressWarnings("unchecked")
    final class P15<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> extends Base<F> {
        public P15(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14]));
        }

        public <T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(App<F, T16> t16) {
            return new P16<>(with(t16));
        }
    }

    @SuppressWarnings("unchecked")
    final class P16<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> extends Base<F> {
        public P16(List<App<F, ?>> parts) {
            super(parts);
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, R> function) {
            return instance.combine(parts, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14], (T16) a[15]));
        }
    }
}
