package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** Stand-in for Minecraft's {@code Property}: a named block state property and its possible values. */
public abstract class Property<T extends Comparable<T>> {
    /**
     * Identity equality here; Minecraft's compares name and value class.
     */
    private final String name;
    private final Class<T> clazz;
    private final List<T> values;

    protected Property(String name, Class<T> clazz, List<T> values) {
        this.name = name;
        this.clazz = clazz;
        this.values = List.copyOf(values);
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return clazz; }

    public List<T> getPossibleValues() { return values; }

    /** The value's name as written in state strings and saves. */
    public abstract String getName(T value);

    public Optional<T> getValue(String valueName) {
        for (T v : values) if (getName(v).equals(valueName)) return Optional.of(v);
        return Optional.empty();
    }

    @Override
    public String toString() { return name; }
}
