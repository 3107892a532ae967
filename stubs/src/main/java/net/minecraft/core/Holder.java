package net.minecraft.core;

/** Stand-in for Minecraft's {@code Holder}: a reference to a registered value. */
public interface Holder<T> {
    T value();

    /** A holder of a value known at creation. */
    final class Reference<T> implements Holder<T> {
        private final T value;

        public Reference(T value) { this.value = value; }

        @Override
        public T value() { return value; }
    }
}
