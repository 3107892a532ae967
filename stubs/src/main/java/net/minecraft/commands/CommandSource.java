package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's {@code CommandSource}: who receives a command's feedback. */
public interface CommandSource {
    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();
}
