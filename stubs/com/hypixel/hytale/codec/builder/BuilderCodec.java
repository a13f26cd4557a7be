// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.validation.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Decodes an object key by key into a new instance; absent keys keep the instance's defaults. */
public class BuilderCodec<T> implements Codec<T> {
    private final Supplier<T> supplier;
    private final List<Field<? super T, ?>> fields;

    private BuilderCodec(Supplier<T> supplier, List<Field<? super T, ?>> fields) {
        this.supplier = supplier;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(supplier, List.of());
    }

    /** The parent's fields are read and written before the new ones. */
    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
        return new Builder<>(supplier, parent.fields);
    }

    @Override
    public T decode(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        T value = supplier.get();
        for (Field<? super T, ?> field : fields) {
            field.decode(object, value);
        }
        return value;
    }

    @Override
    public JsonElement encode(T value) {
        JsonObject object = new JsonObject();
        for (Field<? super T, ?> field : fields) {
            field.encode(value, object);
        }
        return object;
    }

    public static final class Builder<T> {
        private final Supplier<T> supplier;
        private final List<Field<? super T, ?>> fields;

        private Builder(Supplier<T> supplier, List<? extends Field<? super T, ?>> parentFields) {
            this.supplier = supplier;
            this.fields = new ArrayList<>(parentFields);
        }

        public <F> Field<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new Field<>(this, key, setter, getter);
        }

        /** The stand-in has no parent assets, so the inherit step is never needed. */
        public <F> Field<T, F> appendInherited(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter,
                BiConsumer<T, T> inherit) {
            return append(key, setter, getter);
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(supplier, List.copyOf(fields));
        }
    }

    public static final class Field<T, F> {
        private final Builder<T> builder;
        private final KeyedCodec<F> key;
        private final BiConsumer<T, F> setter;
        private final Function<T, F> getter;
        private final List<Validator<? super F>> validators = new ArrayList<>();

        private Field(Builder<T> builder, KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            this.builder = builder;
            this.key = key;
            this.setter = setter;
            this.getter = getter;
        }

        public Field<T, F> addValidator(Validator<? super F> validator) {
            validators.add(validator);
            return this;
        }

        public Builder<T> add() {
            builder.fields.add(this);
            return builder;
        }

        private void decode(JsonObject object, T target) {
            JsonElement element = object.get(key.getKey());
            if (element == null || element.isJsonNull()) {
                return;
            }
            try {
                F value = key.getCodec().decode(element);
                for (Validator<? super F> validator : validators) {
                    validator.accept(value);
                }
                setter.accept(target, value);
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException(key.getKey() + ": " + exception.getMessage(), exception);
            }
        }

        private void encode(T source, JsonObject object) {
            F value = getter.apply(source);
            if (value != null) {
                object.add(key.getKey(), key.getCodec().encode(value));
            }
        }
    }
}
