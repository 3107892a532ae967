package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Mojang's brigadier {@code FloatArgumentType}: a float within bounds. */
public final class FloatArgumentType implements ArgumentType<Float> {
    /**
     * Unlike brigadier's class, this stub gives no getters for these bounds, no examples, and no
     * equality or text form.
     */
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }

    public static float getFloat(CommandContext<?> context, String name) { return context.getArgument(name, Float.class); }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float result = reader.readFloat();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.create(result < minimum
                    ? "Float must not be less than " + minimum + ", found " + result
                    : "Float must not be more than " + maximum + ", found " + result, reader);
        }
        return result;
    }
}
