/*
 * Draws two client GUI layers. One is a territory box under the boss bar that shows the last HUD
 * payload while a phone is held. The other sits above everything and holds the strike whiteout, a
 * blinking incoming-strike banner, and winter, debris and zone notices. update stores the
 * localized payload and the world tick it arrived at, and render stops drawing once that tick is
 * more than 60 old, so the box only stays up while updates keep coming. renderStrategic keeps no
 * state of its own and reads StrikeFx, WinterFx and ClientWar each frame.
 */
package com.meldenix.client;

import com.meldenix.MeldeNix;
import com.meldenix.network.HudPayload;
import com.meldenix.network.WarPayload;
import com.meldenix.registry.ModRegistries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** HUD layers: what the client is standing in while a phone is in hand, plus strike and fallout warnings. */
@EventBusSubscriber(modid = "meldenix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientHud {

    private ClientHud() {}

    /**
     * Shared between update, clear and render; null means the territory box draws nothing.
     */
    private static HudPayload last;
    /**
     * World tick at which the last payload arrived, or 0 if no level was loaded; render compares
     * it with the current tick.
     */
    private static long receivedAt;

    public static void update(HudPayload payload) {
        last = payload.localized();
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded this stores 0, so the box stays hidden from then on unless the
        // world's game time is 60 or less.
        receivedAt = mc.level == null ? 0 : mc.level.getGameTime();
    }

    public static void clear() {
        // Only the payload is dropped; receivedAt can stay stale because render checks last first.
        last = null;
    }

    @SubscribeEvent
    public static void registerLayers(RegisterGuiLayersEvent event) {
        // The territory HUD shows what you're standing in.
        event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, MeldeNix.id("territory_hud"), ClientHud::render);
        // Strike warnings show even with the phone down; the whiteout ignores hideGui.
        event.registerAboveAll(MeldeNix.id("strategic_hud"), ClientHud::renderStrategic);
    }

    private static void renderStrategic(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // A fractional tick, the whole game time plus the partial tick, so flash and countdown
        // values change smoothly between ticks.
        double time = mc.level.getGameTime() + delta.getGameTimeDeltaPartialTick(false);
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();

        float flash = StrikeFx.screenFlash(time, cam);
        if (flash > 0.01f) {
            // flash scales the alpha byte over a near-white colour: 0.5 gives alpha 122. The 0.01
            // threshold skips fills that would be almost invisible.
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), (int) (flash * 245) << 24 | 0xFFFCF0);
        }

        // The whiteout above is drawn before this check, so it still shows with the GUI hidden;
        // the text notices below do not.
        if (mc.options.hideGui) return;
        Font font = mc.font;

        // A negative value means no countdown is shown; zero still draws the banner.
        int incoming = StrikeFx.incomingSeconds(time, cam);
        if (incoming >= 0) {
            // Flips every 8 ticks between a brighter and a darker red background.
            boolean blink = (long) time / 8 % 2 == 0;
            String text = Component.translatable("meldenix.hud.nuke_incoming", incoming).getString();
            int w = font.width(text) + 20;
            int x0 = (g.guiWidth() - w) / 2;
            int y0 = g.guiHeight() / 4;
            // The banner is the text width plus 20 px, centred, a quarter of the way down, 18 px
            // tall, and its last row is overdrawn by a gold line.
            g.fill(x0, y0, x0 + w, y0 + 18, blink ? 0xE0A01010 : 0xE0501010);
            g.fill(x0, y0 + 17, x0 + w, y0 + 18, 0xFFFFD040);
            g.drawCenteredString(font, text, g.guiWidth() / 2, y0 + 5, 0xFFFFF0E0);
        }

        // The notices stack up from the bottom-left 14 px apart: debris at height−74, winter at
        // −60, zone at −46. Winter also needs a visible WinterFx strength, while debris needs only
        // its year count.
        if (ClientWar.winterYears() > 0 && WinterFx.strength() > 0.02f) {
            String text = Component.translatable("meldenix.hud.winter", ClientWar.winterYears()).getString();
            int x0 = 6, y0 = g.guiHeight() - 60;
            g.fill(x0 - 2, y0 - 2, x0 + font.width(text) + 4, y0 + 10, 0xB0302A26);
            g.drawString(font, text, x0 + 1, y0, 0xFFD8D0C4);
        }
        if (ClientWar.debrisYears() > 0) {
            String text = Component.translatable("meldenix.hud.debris", ClientWar.debrisYears()).getString();
            int x0 = 6, y0 = g.guiHeight() - 74;
            g.fill(x0 - 2, y0 - 2, x0 + font.width(text) + 4, y0 + 10, 0xB0201C28);
            g.drawString(font, text, x0 + 1, y0, 0xFFFFD0A0);
        }
        WarPayload.Zone zone = StrikeFx.zoneAt(mc.player.position());
        if (zone != null) {
            String text = Component.translatable("meldenix.hud.zone", zone.age(),
                    Math.max(1, Math.round(zone.left() * 40))).getString();
            int x0 = 6, y0 = g.guiHeight() - 46;
            g.fill(x0 - 2, y0 - 2, x0 + font.width(text) + 4, y0 + 10, 0xB0202810);
            g.drawString(font, text, x0 + 1, y0, 0xFFC8F060);
        }
    }

    /** Territory info is shown only while a phone is in either hand. */
    static boolean holdingPhone(Player player) {
        return player.getMainHandItem().is(ModRegistries.PHONE.get())
                || player.getOffhandItem().is(ModRegistries.PHONE.get());
    }

    /**
     * Draws a box centred at the top. Its title is the nation or "unclaimed", with a 0.75-scale
     * status line and place line under it. It bails out when there is no payload, no world, the
     * GUI is hidden or no phone is held.
     */
    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (last == null || mc.player == null || mc.level == null
                || mc.options.hideGui || !holdingPhone(mc.player)) return;
        // Hide after ~3s if no update arrives.
        if (mc.level.getGameTime() - receivedAt > 60) return;
        Font font = mc.font;
        HudPayload h = last;

        String title;
        int titleColor;
        // A nationId of 0 means unclaimed, which gives a grey title and no government status.
        if (h.nationId() == 0) {
            title = Component.translatable("meldenix.hud.unclaimed").getString();
            titleColor = 0xFFD0D0D0;
        } else {
            title = h.nation();
            // Brightened so that dark nation colours stay readable on the dark box; the alpha is
            // forced opaque.
            titleColor = 0xFF000000 | brighten(h.color());
        }
        // Disputed wins over everything else; unclaimed land gets an empty status, which small()
        // skips.
        String status = h.disputed()
                ? Component.translatable("meldenix.hud.disputed").getString()
                : h.nationId() == 0
                ? ""
                : Component.translatable("meldenix.hud.territory",
                Component.translatable("meldenix.government." + h.government())).getString();
        String place = h.place().isEmpty()
                ? ""
                : Component.translatable(h.capital()
                        ? "meldenix.hud.place_capital" : "meldenix.hud.place",
                h.place(), Component.translatable("meldenix.stage." + h.stage()),
                h.population(), h.distance()).getString();

        int flagW = h.flag() == null ? 0 : 30;
        // The small lines are drawn at 0.75 scale, so their widths are scaled too. With a title of
        // 60 and a status of 100, textW is 75, and with a flag the width is 30+8+75+16=129.
        int textW = Math.max(font.width(title),
                Math.max((int) (font.width(status) * 0.75), (int) (font.width(place) * 0.75)));
        int w = flagW + (flagW > 0 ? 8 : 0) + textW + 16;
        int x0 = (g.guiWidth() - w) / 2;
        int y0 = 4;
        int boxH = 34;

        g.fill(x0, y0, x0 + w, y0 + boxH, 0xB0101114);
        // The bottom stripe uses the raw nation colour, not the brightened one, unless the land is
        // disputed.
        g.fill(x0, y0 + boxH - 1, x0 + w, y0 + boxH,
                h.disputed() ? 0xFFFF7A6A : 0xFF000000 | h.color());

        int tx = x0 + 8;
        if (h.flag() != null) {
            FlagTextures.draw(g, h.flag(), x0 + 8, y0 + 7, 30, 20);
            tx += flagW + 8;
        }
        g.drawString(font, title, tx, y0 + 5, titleColor);
        small(g, font, status, tx, y0 + 16, h.disputed() ? 0xFFFF9A8A : 0xFFB8BEC6);
        small(g, font, place, tx, y0 + 25, 0xFF9AA0A8);

        if (h.ruin() != null) {
            // The ruin box sits 4 px below the territory box.
            renderRuin(g, font, h.ruin(), y0 + boxH + 4);
        }
    }

    /** The ruin's history, drawn in a box below the territory HUD. */
    private static void renderRuin(GuiGraphics g, Font font, HudPayload.RuinStory r, int y0) {
        // Stage 0 counts as a memorial, which changes the title, the last line and the colours.
        boolean memorial = r.stage() == 0;
        String title = Component.translatable(memorial
                        ? "meldenix.ruin.title_memorial"
                        : r.landmark() ? "meldenix.ruin.title_landmark" : "meldenix.ruin.title",
                r.place()).getString();

        List<String> lines = new ArrayList<>();
        if (!r.builder().isEmpty()) {
            lines.add(Component.translatable("meldenix.ruin.built", r.builder(),
                    Component.translatable("meldenix.era." + r.era())).getString());
        }
        // Cause 2 and 3 pick the nuclear and orbital texts. Cause 0 picks the war text, or the
        // unknown-war text when no destroyer is named, and any other value picks the abandoned
        // text.
        if (r.cause() == 2) {
            lines.add(Component.translatable("meldenix.ruin.nuclear", r.year(), r.destroyer()).getString());
        } else if (r.cause() == 3) {
            lines.add(Component.translatable("meldenix.ruin.orbital", r.year(), r.destroyer()).getString());
        } else if (r.cause() == 0) {
            lines.add(r.destroyer().isEmpty()
                    ? Component.translatable("meldenix.ruin.war_unknown", r.year()).getString()
                    : Component.translatable("meldenix.ruin.war", r.year(), r.destroyer()).getString());
        } else {
            lines.add(Component.translatable("meldenix.ruin.abandoned", r.year()).getString());
        }
        if (memorial) {
            lines.add(Component.translatable("meldenix.ruin.memorial",
                    r.memorialYear(), r.memorialBy()).getString());
        } else {
            // A sacred-until suffix is added only when sacredUntil is positive.
            lines.add(Component.translatable("meldenix.ruin.stage." + r.stage()).getString()
                    + (r.sacredUntil() > 0
                    ? " · " + Component.translatable("meldenix.ruin.sacred", r.sacredUntil()).getString()
                    : ""));
        }

        int flagW = r.flag() == null ? 0 : 24;
        int textW = font.width(title);
        for (String line : lines) textW = Math.max(textW, (int) (font.width(line) * 0.75));
        int w = flagW + (flagW > 0 ? 8 : 0) + textW + 16;
        // 14 px for the title, 9 per line and 4 px padding, so three lines give 45 px.
        int h = 14 + lines.size() * 9 + 4;
        int x0 = (g.guiWidth() - w) / 2;

        g.fill(x0, y0, x0 + w, y0 + h, 0xB0141210);
        // The builder colour is masked to RGB before being made opaque.
        g.fill(x0, y0 + h - 1, x0 + w, y0 + h, memorial ? 0xFFE8D8A0 : 0xFF000000 | (r.builderColor() & 0xFFFFFF));

        int tx = x0 + 8;
        if (r.flag() != null) {
            FlagTextures.draw(g, r.flag(), x0 + 8, y0 + 5, 24, 16);
            tx += flagW + 8;
        }
        g.drawString(font, title, tx, y0 + 4, memorial ? 0xFFF0E0B0 : 0xFFD8D0C0);
        for (int i = 0; i < lines.size(); i++) {
            small(g, font, lines.get(i), tx, y0 + 15 + i * 9, 0xFFB0A898);
        }
    }

    /**
     * Draws text at 0.75 scale by translating to (x, y) and then scaling, so it draws at the
     * origin. The push and pop keep the scale from leaking into later draws.
     */
    static void small(GuiGraphics g, Font font, String text, int x, int y, int color) {
        if (text.isEmpty()) return;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        g.drawString(font, text, 0, 0, color);
        g.pose().popPose();
    }

    /**
     * Scales all channels so the brightest one reaches 170. 0x005500 has a maximum of 85 and k
     * 2.0, giving 0x00AA00. Black stays black because max(1, …) avoids dividing by zero. The
     * result carries no alpha; callers add it.
     */
    static int brighten(int c) {
        int r = c >> 16 & 0xFF, gr = c >> 8 & 0xFF, b = c & 0xFF;
        int max = Math.max(r, Math.max(gr, b));
        if (max >= 170) return c & 0xFFFFFF;
        float k = 170f / Math.max(1, max);
        return Math.min(255, (int) (r * k)) << 16 | Math.min(255, (int) (gr * k)) << 8 | Math.min(255, (int) (b * k));
    }
}
