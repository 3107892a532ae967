package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * Stand-in for Minecraft's {@code StateDefinition}: the properties of a block and its states.
 * States are made on first use and interned, so equal states are the same object, as in the game.
 */
public final class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final BiFunction<StateDefinition<O, S>, Object[], S> factory;
    private final Map<List<Object>, S> states = new HashMap<>();
    private final S any;

    private StateDefinition(O owner, List<Property<?>> properties, BiFunction<StateDefinition<O, S>, Object[], S> factory) {
        this.owner = owner;
        this.properties = properties;
        this.factory = factory;
        Object[] first = new Object[properties.size()];
        for (int i = 0; i < first.length; i++) first[i] = properties.get(i).getPossibleValues().get(0);
        this.any = state(first);
    }

    public O getOwner() { return owner; }

    public List<Property<?>> getProperties() { return properties; }

    /** The state with every property at its first value. */
    public S any() { return any; }

    /** Every state, each combination of property values once. */
    public List<S> getPossibleStates() {
        List<Object[]> combos = new ArrayList<>();
        combos.add(new Object[properties.size()]);
        for (int i = 0; i < properties.size(); i++) {
            List<Object[]> next = new ArrayList<>();
            for (Object[] c : combos) {
                for (Object v : properties.get(i).getPossibleValues()) {
                    Object[] copy = c.clone();
                    copy[i] = v;
                    next.add(copy);
                }
            }
            combos = next;
        }
        return combos.stream().map(this::state).toList();
    }

    /** Index of a property in this definition's value arrays, or -1. */
    public int indexOf(Property<?> property) { return properties.indexOf(property); }

    /** The interned state with these values (one per property, in order). */
    public synchronized S state(Object[] values) {
        return states.computeIfAbsent(Arrays.asList(values.clone()), k -> factory.apply(this, k.toArray()));
    }

    /** Collects the properties of a block. */
    public static final class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                if (properties.stream().anyMatch(q -> q.getName().equals(p.getName()))) {
                    throw new IllegalArgumentException(owner + " has duplicate property: " + p.getName());
                }
                properties.add(p);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<StateDefinition<O, S>, Object[], S> factory) {
            return new StateDefinition<>(owner, List.copyOf(properties), factory);
        }
    }
}
