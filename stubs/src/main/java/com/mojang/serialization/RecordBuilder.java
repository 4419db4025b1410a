/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    default <E> RecordBuilder<T> add(String key, E input, Encoder<E> encoder) {
        return add(key, encoder.encodeStart(ops(), input));
    }

    /** Collects entries in order, then merges them into the prefix map. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<Pair<T, T>> entries = new ArrayList<>();
        private final List<Supplier<String>> errors = new ArrayList<>();

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.add(Pair.of(key, value));
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.result().ifPresent(v -> entries.add(Pair.of(key, v)));
            value.error().ifPresent(e -> {
                errors.add(e.messageSupplier());
                e.partialValue().ifPresent(v -> entries.add(Pair.of(key, v)));
            });
            return this;
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            result.error().ifPresent(e -> errors.add(e.messageSupplier()));
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            DataResult<T> built;
            if (prefix == null || prefix.equals(ops.empty())) {
                built = DataResult.success(ops.createMap(entries.stream()));
            } else {
                built = ops.getMapValues(prefix).map(s -> ops.createMap(Stream.concat(s, entries.stream())));
            }
            if (errors.isEmpty()) return built;
            List<Supplier<String>> errs = List.copyOf(errors);
            Supplier<String> msg = () -> String.join("; ", errs.stream().map(Supplier::get).toList());
            // An entry whose result failed without a partial value is only left out, so the other
            // entries still come back as a partial map; in DataFixerUpper such a failure leaves
            // the built record with no partial value at all.
            return built.isSuccess() ? DataResult.error(msg, built.getOrThrow()) : DataResult.error(msg);
        }
    }
}
