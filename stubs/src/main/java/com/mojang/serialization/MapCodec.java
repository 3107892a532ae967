package com.mojang.serialization;

import java.util.function.Function;

/** Stand-in for Mojang's {@code MapCodec}: here only the recipe that rebuilds a block type from its settings. */
public final class MapCodec<A> {
    private final Function<Object, ? extends A> factory;

    public MapCodec(Function<Object, ? extends A> factory) {
        this.factory = factory;
    }

    /** Builds a value from the settings it was declared with. */
    public A create(Object settings) { return factory.apply(settings); }
}
