package com.meldenix.client;

import com.meldenix.network.HudPayload;
import com.meldenix.network.InfraPayload;
import com.meldenix.network.PhoneDataPayload;
import com.meldenix.network.WarPayload;

import net.minecraft.client.Minecraft;

public final class ClientPacketHandler {

    private ClientPacketHandler() {}

    /** When set, the next phone reply arriving with no phone screen open is dropped instead of opening one. */
    static boolean staleReply;

    /** Refreshes an open phone screen in place; otherwise opens a new one unless the reply is stale. */
    public static void openPhone(PhoneDataPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof PhoneScreen current) {
            staleReply = false;
            current.update(payload);
        } else if (staleReply) {
            staleReply = false;
        } else {
            mc.setScreen(new PhoneScreen(payload));
        }
    }

    public static void updateInfra(InfraPayload payload) {
        ClientInfra.update(payload);
    }

    public static void updateWar(WarPayload payload) {
        ClientWar.update(payload);
    }

    public static void updateHud(HudPayload payload) {
        ClientHud.update(payload);
    }
}
