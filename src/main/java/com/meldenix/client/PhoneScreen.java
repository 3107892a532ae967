/*
 * Turns each server snapshot into things to draw and keeps the player's view across snapshots. The
 * constructor and update both hand the localized payload to setData, which indexes nations and
 * settlements by id and marks both the rows and the map dirty. The rebuild that follows needs a
 * font, so render also rebuilds whenever a dirty flag is still set. List tabs become Row objects
 * plus a prefix array of row tops, used for binary search and culling; MAP becomes flat int
 * buffers of runs and pixels in screen coordinates. Input changes the tab, outlet, open-section
 * keys or scroll offset and then rebuilds, while tick keeps at most one refresh request pending.
 */
package com.meldenix.client;

import com.meldenix.civ.Company;
import com.meldenix.civ.Currency;
import com.meldenix.civ.Deposits;
import com.meldenix.civ.Flag;
import com.meldenix.civ.Good;
import com.meldenix.civ.Leadership;
import com.meldenix.civ.NationEconomy;
import com.meldenix.civ.Statecraft;
import com.meldenix.civ.Tactic;
import com.meldenix.civ.Territory;
import com.meldenix.civ.War;
import com.meldenix.network.PhoneDataPayload;
import com.meldenix.network.PhoneDataPayload.EventInfo;
import com.meldenix.network.PhoneDataPayload.NationInfo;
import com.meldenix.network.PhoneDataPayload.SettlementInfo;
import com.meldenix.network.PhoneDataPayload.SiegeInfo;
import com.meldenix.network.PhoneDataPayload.WarInfo;
import com.meldenix.network.PhoneRefreshPayload;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The phone: a browser over the simulated world, fed by {@link PhoneDataPayload} snapshots.
 *
 * Seven tabs share one frame. MAP draws territory, roads, cities, ruins and war markers from
 * geometry rasterised once per snapshot (the ops view zooms on the main war's fronts); the
 * other tabs are lists of rows built once per snapshot, or when a section is opened, and only
 * the rows inside the viewport are drawn. While open, the phone asks the server for a fresh
 * snapshot every few seconds and keeps its tab, scroll position, open sections, news outlet and
 * map view across refreshes. The game keeps running behind it.
 */
public class PhoneScreen extends Screen {

    /** The tabs, in the order of the tab bar. */
    public enum Tab { MAP, NATIONS, ECONOMY, DIPLOMACY, NEWS, HISTORY, MARKET }

    // ---- Performance counters, read and reset by the client's self-test ---------------------

    static long perfRenderNanos;
    /**
     * Frames and updates counted, so the self-test can divide the matching nanosecond totals into
     * mean times.
     */
    static int perfFrames;
    static long perfUpdateNanos;
    static int perfUpdates;
    /**
     * Summed over frames by drawList; skipped counts every row not drawn, above the viewport as
     * well as below it.
     */
    static int perfRowsDrawn;
    static int perfRowsSkipped;
    /** Map drawing time per part: territory, roads, cities, ruins, markers, labels, rest. */
    static final long[] perfMap = new long[7];

    /** Ticks between refresh requests while the phone is open. */
    private static final int REFRESH_TICKS = 100;

    /**
     * Row heights in pixels for a plain row, a heading and a chart row; tops and contentH are sums
     * of these, so rowAt and scrolling work in exact pixels.
     */
    private static final int ROW = 10;
    private static final int HEAD = 13;
    private static final int CHART = 34;
    /**
     * Tab bar height; content starts two pixels below it, and on NEWS the outlet bar takes
     * NEWS_BAR more off the top of the list.
     */
    private static final int TAB_H = 14;
    private static final int NEWS_BAR = 22;

    /**
     * Colours are ARGB with full alpha, as fill and text drawing take them; HEAD_BG alone is a
     * translucent white wash over the screen colour.
     */
    private static final int TEXT = 0xFFE6E8EB;
    private static final int DIM = 0xFF9AA0A8;
    private static final int ACCENT = 0xFF9FD6FF;
    private static final int GOOD = 0xFF8FE08F;
    private static final int BAD = 0xFFFF8A7A;
    private static final int WARN = 0xFFFFD84A;
    private static final int HEAD_BG = 0x28FFFFFF;
    private static final int SCREEN_BG = 0xFF16181C;
    private static final int LAND = 0xFF24272B;

    /** Personality axes, in the order of {@code Personality.dominant()}. */
    private static final String[] AXES = {"expansion", "peace", "economy", "cooperation", "isolation", "vengeance"};

    /**
     * The snapshot on show, already localized; the two maps index its lists by id for the
     * per-entry lookups the row builders and the map make.
     */
    private PhoneDataPayload data;
    private final Int2ObjectOpenHashMap<NationInfo> nations = new Int2ObjectOpenHashMap<>();
    private final Int2ObjectOpenHashMap<SettlementInfo> towns = new Int2ObjectOpenHashMap<>();

    private Tab tab = Tab.MAP;
    /** MAP shows the ops view: zoomed on the main war's staging points, targets and fronts. */
    private boolean ops;
    /** News outlet: 0 = world press, 1.. = the nations in payload order. */
    private int outlet;
    /** Open sections, by key ("g" + good ordinal on MARKET, "e<nation>.<section>" on ECONOMY). */
    private final Set<String> expanded = new HashSet<>();
    /** Open every section met by the next list build (then the player decides again). */
    private boolean expandAll;

    // Layout: the phone body, its screen, and the content area below the tab bar.
    private int x0, y0, x1, y1;
    private int sx0, sy0, sx1;
    /**
     * cy1 ends ten pixels above the body's bottom, leaving room for the home bar drawn in
     * renderBackground.
     */
    private int cx0, cy0, cx1, cy1;
    /** Top of the scrolling list (below the outlet switcher on NEWS). */
    private int listTop;

    // The list and its scrollbar; the self-test reads these fields by reflection.
    private final List<Row> rows = new ArrayList<>();
    /**
     * tops[i] is the content offset of row i, the running sum of the heights before it; rebuild
     * recreates it with rows, and rowAt and drawList index both together.
     */
    private int[] tops = new int[0];
    /**
     * Sum of the row heights plus a four-pixel bottom margin.
     */
    private int contentH;
    private boolean rowsDirty = true;
    /**
     * Content offset shown at the top of the viewport, held in 0..maxScroll by scrollBy.
     */
    private int listScroll;
    private boolean barShown;
    /**
     * Scrollbar geometry in screen pixels; mouseClicked hit-tests it, so placeThumb refreshes it
     * on every scroll, rebuild and list draw.
     */
    private int barTrackTop, barThumbTop, barThumb;
    private boolean dragging;
    /**
     * Where inside the thumb the press landed, so dragging keeps the thumb under that point
     * instead of jumping.
     */
    private int dragOffset;

    // Refresh protocol: ticks since opening, when data last came, and the open request (-1 none).
    private int ticks;
    /**
     * Tick of the last update, so the next request is timed from the last reply rather than the
     * last request.
     */
    private int lastData;
    /**
     * A request is sent only while this is negative, so the server never gets a second request
     * before it answers the first.
     */
    private int requestedAt = -1;

    public PhoneScreen(PhoneDataPayload payload) {
        super(Component.translatable("meldenix.phone.title"));
        // The font is still null here, so no rows are built yet; init builds the first ones.
        setData(payload.localized());
    }

    /** Takes a fresh snapshot into the open screen, keeping what the player was looking at. */
    public void update(PhoneDataPayload payload) {
        long t0 = System.nanoTime();
        setData(payload.localized());
        // Clearing the pending request lets tick ask again once REFRESH_TICKS have passed since
        // this reply.
        requestedAt = -1;
        lastData = ticks;
        // Before init the rebuild would return at once; the dirty flags set by setData make render
        // rebuild later instead.
        if (font != null) rebuild();
        perfUpdateNanos += System.nanoTime() - t0;
        perfUpdates++;
    }

    /**
     * Tab, scroll offset, open sections and ops stay untouched here, which is how a refresh keeps
     * what the player was looking at.
     */
    private void setData(PhoneDataPayload payload) {
        data = payload;
        nations.clear();
        for (NationInfo n : payload.nations()) nations.put(n.id(), n);
        towns.clear();
        for (SettlementInfo s : payload.settlements()) towns.put(s.id(), s);
        // Outlets past 0 count nations in payload order, so a snapshot with fewer nations may
        // leave the index past the end; it then falls back to world press.
        if (outlet >= NewsDesk.outletCount(payload)) outlet = 0;
        rowsDirty = true;
        mapDirty = true;
    }

    /**
     * Usable before the screen opens: it only sets state and a dirty flag, and leaves the rebuild
     * to init or render.
     */
    public PhoneScreen withTab(Tab tab) {
        this.tab = tab;
        // A new tab starts at its top; the old offset belongs to another list.
        listScroll = 0;
        rowsDirty = true;
        return this;
    }

    public PhoneScreen withAllExpanded() {
        // Lasts for one list build only: rebuild clears it afterwards, so later clicks can close
        // sections again.
        expandAll = true;
        rowsDirty = true;
        return this;
    }

    /** Opens one market row; keys are "g" + the good's ordinal. */
    public PhoneScreen withMarketExpanded(String key) {
        // The key stays in expanded across refreshes, so the row stays open until clicked.
        expanded.add(key);
        rowsDirty = true;
        return this;
    }

    /** Opens the map zoomed on the main war. */
    public PhoneScreen withOps() {
        tab = Tab.MAP;
        ops = true;
        mapDirty = true;
        return this;
    }

    public PhoneScreen withOutlet(int outlet) {
        // floorMod wraps any integer, negatives included, into 0..count-1; with three outlets, -1
        // becomes 2.
        this.outlet = Math.floorMod(outlet, NewsDesk.outletCount(data));
        rowsDirty = true;
        return this;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        ticks++;
        // ticks counts from opening and lastData starts at 0, so the first request goes out on
        // tick 100; after a reply at tick 130 the next waits for tick 230.
        if (requestedAt < 0 && ticks - lastData >= REFRESH_TICKS) {
            requestedAt = ticks;
            PacketDistributor.sendToServer(PhoneRefreshPayload.INSTANCE);
        }
    }

    @Override
    public void removed() {
        // A reply still on its way must not reopen the phone the player just put away.
        if (requestedAt >= 0) ClientPacketHandler.staleReply = true;
    }

    // ---- Layout and frame ---------------------------------------------------------------------

    @Override
    protected void init() {
        // The body is at most 440 by 290 and keeps margins on small windows: a 320 by 240 GUI
        // gives 304 by 228 placed at (8, 6).
        int w = Math.min(width - 16, 440);
        int h = Math.min(height - 12, 290);
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        x1 = x0 + w;
        y1 = y0 + h;
        // The screen sits 6 pixels inside the body; the content sits 2 inside the screen and below
        // the tab bar.
        sx0 = x0 + 6;
        sy0 = y0 + 6;
        sx1 = x1 - 6;
        cx0 = sx0 + 2;
        cy0 = sy0 + TAB_H + 2;
        cx1 = sx1 - 2;
        cy1 = y1 - 10;
        // A resize changes the content size, and the map's scale and screen-space buffers depend
        // on it, so the map is rasterised again.
        mapDirty = true;
        rebuild();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // A dark outline with a lighter face one pixel in; the screen fill stops at y1 - 8, above
        // the home bar.
        g.fill(x0, y0, x1, y1, 0xFF0A0A0C);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF2B2D31);
        g.fill(sx0, sy0, sx1, y1 - 8, SCREEN_BG);
        g.fill((x0 + x1) / 2 - 16, y1 - 5, (x0 + x1) / 2 + 16, y1 - 3, 0xFF5A5E66); // home bar
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long t0 = System.nanoTime();
        super.render(g, mouseX, mouseY, partialTick);
        // Rows rebuild on their flag on any tab, the map only while it is shown; a map left dirty
        // on another tab waits until the player opens it.
        if (rowsDirty || (tab == Tab.MAP && mapDirty)) rebuild();
        drawTabs(g);
        long mapParts = 0;
        if (tab == Tab.MAP) {
            // The map has no scrollbar; clearing barShown keeps a thumb left from a list tab from
            // taking clicks meant for the map.
            barShown = false;
            mapParts = drawMap(g, partialTick);
        } else {
            if (tab == Tab.NEWS) drawOutletBar(g);
            drawList(g);
        }
        long spent = System.nanoTime() - t0;
        // The map's last slot gets the frame time outside drawMap's timed parts: background, tabs,
        // the ops panel and its button.
        if (tab == Tab.MAP) perfMap[6] += spent - mapParts;
        perfRenderNanos += spent;
        perfFrames++;
    }

    private void drawTabs(GuiGraphics g) {
        Tab[] all = Tab.values();
        int w = sx1 - sx0;
        for (int i = 0; i < all.length; i++) {
            // Tab edges come from integer division of the screen width; mouseClicked inverts the
            // same split to find the tab under the pointer.
            int a = sx0 + w * i / all.length, b = sx0 + w * (i + 1) / all.length;
            boolean on = all[i] == tab;
            // b - 1 leaves a one-pixel gap between neighbouring tabs.
            g.fill(a, sy0, b - 1, sy0 + TAB_H, on ? 0xFF3A4250 : 0xFF202328);
            if (on) g.fill(a, sy0 + TAB_H - 2, b - 1, sy0 + TAB_H, 0xFF9FD6FF);
            String label = fit(tabName(all[i]), b - a - 4);
            small(g, label, (a + b) / 2 - swidth(label) / 2, sy0 + 4, on ? TEXT : DIM);
        }
    }

    private static String tabName(Tab t) {
        return I18n.get("meldenix.phone.tab." + t.name().toLowerCase(Locale.ROOT));
    }

    // ---- Input --------------------------------------------------------------------------------

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The list scrolls wherever the pointer is: the phone is the only thing on screen.
        if (tab == Tab.MAP) return false;
        // One notch up (scrollY 1) moves the list 10 pixels toward its top; scrollBy clamps the
        // result to the content.
        scrollBy((int) Math.round(-scrollY * ROW));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int mx = (int) Math.floor(mouseX), my = (int) Math.floor(mouseY);
        // Checks run in order: scrollbar, tab bar, ops button, outlet arrows, list rows; the first
        // that takes the click returns. The scrollbar's hit area is the rightmost 6 pixels from
        // the track top to the content bottom.
        if (button == 0 && barShown && mx >= cx1 - 6 && mx <= cx1 && my >= barTrackTop && my < cy1) {
            if (my >= barThumbTop && my < barThumbTop + barThumb) {
                dragging = true;
                dragOffset = my - barThumbTop;
            } else {
                // A click on the track pages toward it.
                int page = Math.max(ROW, cy1 - listTop - ROW);
                scrollBy(my < barThumbTop ? -page : page);
            }
            return true;
        }
        if (button == 0 && my >= sy0 && my < sy0 + TAB_H && mx >= sx0 && mx < sx1) {
            // Same proportional split as drawTabs: with 7 tabs over 420 pixels, a click 130 pixels
            // in gives 130 * 7 / 420 = 2, ECONOMY.
            Tab next = Tab.values()[(mx - sx0) * Tab.values().length / (sx1 - sx0)];
            if (next != tab) {
                withTab(next);
                // withTab only marks rows dirty; rebuilding now gives placeThumb the new content
                // height before the next frame.
                rebuild();
            }
            return true;
        }
        if (button == 0 && tab == Tab.MAP && opsButton(mx, my)) {
            // Switching view changes the map's bounds and scale, so it must be rasterised again.
            ops = !ops;
            mapDirty = true;
            return true;
        }
        if (button == 0 && tab == Tab.NEWS && my >= cy0 && my < listTop) {
            // The outlet bar's outer 18 pixels on each side are the arrows; a click between them
            // does nothing here and falls through.
            int step = mx < cx0 + 18 ? -1 : mx >= cx1 - 18 ? 1 : 0;
            if (step != 0) {
                outlet = Math.floorMod(outlet + step, NewsDesk.outletCount(data));
                // Each outlet has its own list, so scrolling restarts from the top.
                listScroll = 0;
                rebuild();
                return true;
            }
        }
        if (button == 0 && tab != Tab.MAP && my >= listTop && my < cy1 && mx >= cx0 && mx < cx1) {
            // Turns screen y into a content offset; rowAt gives -1 in the bottom margin, where
            // nothing toggles.
            int i = rowAt(my - listTop + listScroll);
            String key = i < 0 ? null : rows.get(i).toggle;
            if (key != null) {
                // Set.remove returns false when the key was absent, so one call closes an open
                // section and otherwise opens it.
                if (!expanded.remove(key)) expanded.add(key);
                rebuild();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!dragging) return false;
        // Distance the thumb can travel along the track; with no room there is nothing to map.
        int room = cy1 - listTop - barThumb;
        if (room > 0) {
            // The thumb's top, relative to the track, maps onto 0..maxScroll: with a 100-pixel
            // view and a 20-pixel thumb whose top is dragged 40 pixels down, at is 40 / 80 = 0.5
            // and the list goes to half its maximum scroll.
            double at = (mouseY - dragOffset - barTrackTop) / room;
            listScroll = (int) Math.round(at * maxScroll());
            // scrollBy(0) clamps a pointer dragged past either end and moves the thumb to match.
            scrollBy(0);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release counts as handled only when it ended a drag.
        boolean was = dragging;
        dragging = false;
        return was;
    }

    private int maxScroll() {
        // How far the content overhangs the viewport; 0 when it all fits.
        return Math.max(0, contentH - (cy1 - listTop));
    }

    /** Moves the list and keeps the scrollbar fields current between frames. */
    private void scrollBy(int dy) {
        listScroll = Math.max(0, Math.min(maxScroll(), listScroll + dy));
        placeThumb();
    }

    private void placeThumb() {
        int viewH = cy1 - listTop;
        barTrackTop = listTop;
        barShown = contentH > viewH;
        if (!barShown) return;
        // Thumb height is proportional to the visible share, at least 12 pixels: a 200-pixel view
        // over 800 pixels of content gives 50.
        barThumb = Math.max(12, viewH * viewH / contentH);
        // The thumb's top moves in proportion to listScroll over maxScroll; the long product
        // cannot overflow, and max(1, ...) keeps the divisor above zero.
        barThumbTop = barTrackTop + (int) ((long) (viewH - barThumb) * listScroll / Math.max(1, maxScroll()));
    }

    /** Index of the row under content offset y, or -1. */
    private int rowAt(int y) {
        // Binary search over tops, which rise with the index; row i covers [tops[i], tops[i] + h).
        // With tops 0, 13 and 23 (a heading, then plain rows), y = 15 lands in row 1.
        int lo = 0, hi = rows.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (tops[mid] + rows.get(mid).h <= y) lo = mid + 1;
            else if (tops[mid] > y) hi = mid - 1;
            else return mid;
        }
        return -1;
    }

    // ---- The list -----------------------------------------------------------------------------

    /** One list row. Cells are text at a fraction of the row's width (negative: right-aligned);
     *  a row may also carry a flag, a colour chip, a bar, a line chart or an expand toggle. */
    private static final class Row {
        final int h;
        final List<Cell> cells = new ArrayList<>(4);
        /**
         * Full-size text, one pixel lower; head rows set it.
         */
        boolean big;
        int indent;
        /**
         * Background fill colour, 0 for none.
         */
        int bg;
        Flag flag;
        /**
         * Colour chip before the text; 0 means none, which is why callers OR in full alpha.
         */
        int chip;
        /**
         * Key in expanded that this row opens and closes; null for rows that cannot be clicked.
         */
        String toggle;
        /**
         * Bar fill fraction, negative for no bar and capped at 1 when drawn; barAt is where the
         * bar starts, as a share of the row's text width.
         */
        float bar = -1;
        float barAt = 0.55f;
        int barColor;
        /**
         * Drawn as a chart over its last count values; only chart rows, CHART tall, have room for
         * it below the label line.
         */
        float[] series;
        int count;
        int seriesColor;

        Row(int h) {
            this.h = h;
        }

        Row cell(float at, String text, int color) {
            cells.add(new Cell(at, text, color));
            return this;
        }
    }

    /**
     * at is a share of the row's text width for left-aligned text; any negative value marks the
     * cell right-aligned.
     */
    private record Cell(float at, String text, int color) {}

    /** Rebuilds the rows (or the map) for the current tab and data. */
    private void rebuild() {
        // Row widths depend on the font, so nothing is built before init; the dirty flags stay set
        // until a later call succeeds.
        if (font == null) return;
        // Set on every rebuild and used by input and drawing alike, so switching to or from NEWS
        // moves the list's top by the outlet bar.
        listTop = cy0 + (tab == Tab.NEWS ? NEWS_BAR : 0);
        if (tab == Tab.MAP) {
            if (mapDirty) buildMap();
        } else {
            // Rows are rebuilt from scratch each time; open sections live in expanded rather than
            // in the rows, which is how they survive.
            rows.clear();
            switch (tab) {
                case NATIONS -> buildNations();
                case ECONOMY -> buildEconomy();
                case DIPLOMACY -> buildDiplomacy();
                case NEWS -> buildNews();
                case HISTORY -> buildHistory();
                case MARKET -> buildMarket();
                default -> { }
            }
            // An empty tab gets one placeholder row, so rowAt always finds a row at offset 0.
            if (rows.isEmpty()) row().cell(0, I18n.get("meldenix.phone.none"), DIM);
            expandAll = false;
            // Prefix sums of the heights: rows of 13, 10 and 10 give tops 0, 13, 23 and contentH
            // 37.
            tops = new int[rows.size()];
            int y = 0;
            for (int i = 0; i < rows.size(); i++) {
                tops[i] = y;
                y += rows.get(i).h;
            }
            contentH = y + 4;
        }
        // Also cleared on the map tab without building rows; withTab sets it again before a list
        // tab is shown.
        rowsDirty = false;
        // Clamps the kept offset to the new content, which may be shorter than the old, and places
        // the thumb.
        scrollBy(0);
    }

    private void drawList(GuiGraphics g) {
        scrollBy(0);
        // Seven pixels on the right are kept clear for the scrollbar.
        int right = cx1 - 7;
        g.enableScissor(cx0, listTop, cx1, cy1);
        // Rows above the viewport are skipped by binary search instead of a scan; -1, an offset in
        // the bottom margin, falls back to row 0.
        int first = Math.max(0, rowAt(listScroll));
        int drawn = 0;
        for (int i = first; i < rows.size(); i++) {
            int y = listTop + tops[i] - listScroll;
            // Rows are in tops order, so the first one starting below the viewport ends the loop;
            // the scissor clips the row cut by the bottom edge.
            if (y >= cy1) break;
            drawRow(g, rows.get(i), y, cx0, right);
            drawn++;
        }
        g.disableScissor();
        perfRowsDrawn += drawn;
        perfRowsSkipped += rows.size() - drawn;
        if (barShown) {
            g.fill(cx1 - 4, barTrackTop, cx1, cy1, 0xFF2A2D33);
            g.fill(cx1 - 4, barThumbTop, cx1, barThumbTop + barThumb, dragging ? 0xFFD0D4DA : 0xFF7A808A);
        }
    }

    private void drawRow(GuiGraphics g, Row r, int y, int left, int right) {
        if (r.bg != 0) g.fill(left, y, right, y + r.h - 1, r.bg);
        // x moves past each optional prefix in turn (toggle arrow, flag, chip); cell positions are
        // shares of the width that remains after them.
        int x = left + 2 + r.indent;
        int ty = y + (r.big ? 3 : 2);
        if (r.toggle != null) {
            // The arrow follows the expanded set, not the row, so it flips on the frame after a
            // click's rebuild.
            small(g, expanded.contains(r.toggle) ? "▼" : "▶", x, ty, DIM);
            x += 9;
        }
        if (r.flag != null) {
            int fh = r.big ? 8 : 6;
            // Flags keep a 3:2 shape, 9 by 6 on plain rows and 12 by 8 on headings, centred in the
            // row's height.
            FlagTextures.draw(g, r.flag, x + 1, y + (r.h - fh) / 2, fh * 3 / 2, fh);
            x += fh * 3 / 2 + 5;
        }
        if (r.chip != 0) {
            g.fill(x, ty, x + 6, ty + 6, r.chip);
            x += 9;
        }
        int w = right - x;
        int rightEdge = right - 2;
        // Right-aligned cells go first: each is cut to half the width and drawn flush with the
        // right edge, and rightEdge ends 6 pixels left of the last one drawn, as the limit for the
        // bar and the left cells.
        for (Cell c : r.cells) {
            if (c.at() >= 0) continue;
            String s = fit(c.text(), w / 2);
            rightEdge = right - 2 - width(s, r.big);
            text(g, s, rightEdge, ty, c.color(), r.big);
            rightEdge -= 6;
        }
        if (r.bar >= 0) {
            // The bar runs from barAt of the width to the right-hand text and is drawn only with
            // more than 8 pixels free; left cells then stop 4 pixels before it.
            int bx = x + (int) (w * r.barAt), bx1 = rightEdge;
            if (bx1 - bx > 8) {
                g.fill(bx, ty + 1, bx1, ty + 5, 0xFF30343A);
                g.fill(bx, ty + 1, bx + (int) ((bx1 - bx) * Math.min(1f, r.bar)), ty + 5, r.barColor);
                rightEdge = bx - 4;
            }
        }
        List<Cell> cells = r.cells;
        for (int i = 0; i < cells.size(); i++) {
            Cell c = cells.get(i);
            if (c.at() < 0) continue;
            int cx = x + (int) (w * c.at());
            int limit = rightEdge;
            // A left cell is cut 4 pixels before the next left cell starts, or at rightEdge for
            // the last one; on a 300-pixel width, cells at 0 and 0.26 give the first 74 pixels.
            if (i + 1 < cells.size() && cells.get(i + 1).at() >= 0) {
                limit = Math.min(limit, x + (int) (w * cells.get(i + 1).at()) - 4);
            }
            text(g, fit(c.text(), limit - cx), cx, ty, c.color(), r.big);
        }
        // The chart fills the row below its 11-pixel label line, leaving 3 pixels at the bottom
        // and 4 at the right.
        if (r.series != null) chart(g, r.series, r.count, r.seriesColor, x, y + 11, right - 4, y + r.h - 3);
    }

    /** A line chart over the last {@code count} values of a series (oldest first), min to max. */
    private void chart(GuiGraphics g, float[] series, int count, int color, int ax0, int ay0, int ax1, int ay1) {
        g.fill(ax0, ay0, ax1, ay1, 0xFF202328);
        // Only the newest n values are drawn, n being count capped at the array length.
        int n = Math.min(count, series.length);
        // A line needs two points and a few pixels of width; otherwise a note takes its place.
        if (n < 2 || ax1 - ax0 < 4) {
            small(g, I18n.get("meldenix.phone.no_history"), ax0 + 3, ay0 + 3, DIM);
            return;
        }
        int from = series.length - n;
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (int i = from; i < series.length; i++) {
            lo = Math.min(lo, series[i]);
            hi = Math.max(hi, series[i]);
        }
        // A flat series would divide by zero; with span 1 it is drawn along the bottom.
        float span = hi - lo < 1e-6f ? 1 : hi - lo;
        int h = ay1 - ay0 - 2;
        int prevY = 0;
        for (int px = ax0; px < ax1; px++) {
            // t maps each pixel column to a fractional index in 0..n-1, and k is capped at n - 2
            // so k + 1 stays in range. With n 5 over 81 columns, column 40 gives t = 40 / 80 * 4 =
            // 2.0, exactly series[from + 2].
            float t = (px - ax0) / (float) Math.max(1, ax1 - ax0 - 1) * (n - 1);
            int k = Math.min(n - 2, (int) t);
            float v = series[from + k] + (series[from + k + 1] - series[from + k]) * (t - k);
            // Higher values go up: lo sits at ay1 - 1 and hi h pixels above it.
            int py = ay1 - 1 - (int) ((v - lo) / span * h);
            // Each column is filled from the previous column's y to its own, so steep segments
            // stay joined instead of breaking into dots.
            int top = px == ax0 ? py : Math.min(py, prevY), bottom = px == ax0 ? py : Math.max(py, prevY);
            g.fill(px, top, px + 1, bottom + 1, color);
            prevY = py;
        }
        small(g, num(hi), ax0 + 2, ay0 + 1, DIM);
        small(g, num(lo), ax0 + 2, ay1 - 7, DIM);
    }

    private Row row() {
        Row r = new Row(ROW);
        rows.add(r);
        return r;
    }

    private Row head(String text, int color) {
        Row r = new Row(HEAD);
        r.big = true;
        r.bg = HEAD_BG;
        rows.add(r);
        return r.cell(0, text, color);
    }

    /** An expandable section title; true when it is open. */
    private boolean section(String key, String title, int indent) {
        // Under expandAll each section met is opened by adding its key, so it stays open after the
        // flag clears.
        if (expandAll) expanded.add(key);
        Row r = row().cell(0, title, ACCENT);
        r.toggle = key;
        r.indent = indent;
        return expanded.contains(key);
    }

    /** Two label/value pairs on one row. */
    private void pairs(int indent, String l1, String v1, String l2, String v2) {
        // Label at 0 and value at 0.26; the second pair sits at 0.5 and 0.76, and a null l2 leaves
        // a single pair.
        Row r = row().cell(0, l1, DIM).cell(0.26f, v1, TEXT);
        if (l2 != null) r.cell(0.5f, l2, DIM).cell(0.76f, v2, TEXT);
        r.indent = indent;
    }

    private void chartRow(int indent, String label, float[] series, int count, int color) {
        Row r = new Row(CHART);
        r.indent = indent;
        r.cell(0, label, DIM);
        int n = Math.min(count, series.length);
        // The right cell shows the newest value, the array's last, only when the window has any
        // values.
        if (n > 0) r.cell(-1, num(series[series.length - 1]), TEXT);
        r.series = series;
        r.count = count;
        r.seriesColor = color;
        rows.add(r);
    }

    /** Text split over as many rows as it needs. */
    private void wrapped(int indent, String text, int color) {
        // The same width drawRow gives the row's text: the list's right limit, less 2 pixels of
        // padding on each side, less the indent.
        for (String line : wrap(text, cx1 - 7 - cx0 - 4 - indent)) row().cell(0, line, color).indent = indent;
    }

    // ---- NATIONS ------------------------------------------------------------------------------

    private void buildNations() {
        for (NationInfo n : data.nations()) {
            Row h = head(n.name(), nationColor(n.id()));
            h.flag = n.flag();
            h.cell(-1, I18n.get("meldenix.government." + n.government()), DIM);
            // The profile may be null; rows that need it are then left out or show a dash.
            PhoneDataPayload.Profile p = data.diplo().profile(n.id());
            String leader = n.leader() == null ? "" : n.leader();
            if (p != null && p.traits().length > 0) {
                List<String> traits = new ArrayList<>();
                for (int t : p.traits()) {
                    // Trait indices outside the enum are dropped rather than shown.
                    if (t >= 0 && t < Leadership.Trait.values().length) {
                        traits.add(named("trait", Leadership.Trait.values()[t].key()));
                    }
                }
                leader += " (" + String.join(", ", traits) + ")";
            }
            row().cell(0, I18n.get("meldenix.phone.leader"), DIM).cell(0.26f, leader, TEXT).indent = 4;
            Row era = row().cell(0, I18n.get("meldenix.phone.era"), DIM)
                    .cell(0.26f, I18n.get("meldenix.era." + n.era()), TEXT)
                    .cell(-1, I18n.get("meldenix.phone.research", n.researchPerYear()), DIM);
            era.indent = 4;
            // The era's progress fills a bar that starts at barAt's default of 0.55.
            era.bar = n.eraProgress();
            era.barColor = ACCENT;
            List<SettlementInfo> own = data.settlementsOf(n.id());
            long pop = 0;
            for (SettlementInfo s : own) pop += s.population();
            // A capital missing from the snapshot shows a dash instead of a name.
            SettlementInfo cap = towns.get(n.capitalId());
            pairs(4, I18n.get("meldenix.phone.capital"),
                    cap == null ? "—" : cap.name() + " · " + I18n.get("meldenix.stage." + cap.stage()),
                    I18n.get("meldenix.phone.founded"), I18n.get("meldenix.phone.years_ago", n.years()));
            pairs(4, I18n.get("meldenix.phone.settlements"), String.valueOf(own.size()),
                    I18n.get("meldenix.phone.population"), num(pop));
            String character = n.personality() >= 0 && n.personality() < AXES.length
                    ? I18n.get("meldenix.phone.axis." + AXES[n.personality()]) : "—";
            String goal = "—";
            if (p != null && p.goal() >= 0 && p.goal() < Statecraft.Goal.values().length) {
                goal = named("goal", Statecraft.Goal.values()[p.goal()].key());
                NationInfo target = nations.get(p.goalTarget());
                // The target is named only when it is another nation present in the snapshot.
                if (target != null && target.id() != n.id()) goal += " → " + target.name();
            }
            pairs(4, I18n.get("meldenix.phone.character"), character, I18n.get("meldenix.phone.goal"), goal);
            if (p != null) {
                // The overlord pair appears only when the overlord is a known nation other than
                // this one; otherwise pairs gets a null label and shows a single pair.
                NationInfo lord = nations.get(p.overlord());
                pairs(4, I18n.get("meldenix.phone.reputation"), String.format(Locale.ROOT, "%.0f", p.reputation()),
                        lord == null || lord.id() == n.id() ? null : I18n.get("meldenix.phone.overlord"),
                        lord == null ? null : lord.name());
            }
        }
    }

    // ---- ECONOMY ------------------------------------------------------------------------------

    private void buildEconomy() {
        for (NationInfo n : data.nations()) {
            PhoneDataPayload.Economics e = n.economy();
            Row h = head(n.name(), nationColor(n.id()));
            h.flag = n.flag();
            h.cell(-1, I18n.get("meldenix.phone.gdp_value", num(e.gdp())), TEXT);
            pairs(4, I18n.get("meldenix.phone.treasury"), num(e.treasury()),
                    I18n.get("meldenix.phone.income"), signed(e.incomePerYear()));
            pairs(4, I18n.get("meldenix.phone.gdp"), num(e.gdp()), I18n.get("meldenix.phone.growth"), pct(e.growth()));
            pairs(4, I18n.get("meldenix.phone.cpi"), String.format(Locale.ROOT, "%.2f", e.cpi()),
                    I18n.get("meldenix.phone.inflation"), pct(e.inflation()));
            pairs(4, I18n.get("meldenix.phone.unemployment"), pct0(e.unemployment()),
                    I18n.get("meldenix.phone.stability"), String.format(Locale.ROOT, "%.0f", e.stability()));
            pairs(4, I18n.get("meldenix.phone.debt"), num(e.debt()), I18n.get("meldenix.phone.tax"), pct0(e.taxRate()));
            // The sign of phase picks the cycle's key: negative recession, positive boom, zero
            // steady.
            String phase = e.phase() < 0 ? "recession" : e.phase() > 0 ? "boom" : "steady";
            pairs(4, I18n.get("meldenix.phone.confidence"), num(e.confidence()),
                    I18n.get("meldenix.phone.cycle"), I18n.get("meldenix.phone.phase." + phase));
            List<String> trouble = new ArrayList<>();
            if (e.debtCrisis()) trouble.add(I18n.get("meldenix.phone.debt_crisis"));
            if (e.strike()) trouble.add(I18n.get("meldenix.phone.strike"));
            if (e.drought()) trouble.add(I18n.get("meldenix.phone.drought"));
            if (!trouble.isEmpty()) row().cell(0, String.join(" · ", trouble), BAD).indent = 4;

            // Keys are "e", the nation id and a dot before the section name, e.g. "e3.money", so
            // each nation's sections open separately and survive refreshes.
            String key = "e" + n.id() + ".";
            if (section(key + "goods", I18n.get("meldenix.phone.section.goods"), 4)) goodsTable(e);
            if (section(key + "charts", I18n.get("meldenix.phone.section.charts"), 4)) {
                // Every history chart of a nation shares its historyCount, so the five charts
                // cover the same span.
                chartRow(14, I18n.get("meldenix.phone.gdp"), e.historyGdp(), e.historyCount(), 0xFF7ADB7A);
                chartRow(14, I18n.get("meldenix.phone.cpi"), e.historyCpi(), e.historyCount(), 0xFFFFB060);
                chartRow(14, I18n.get("meldenix.phone.unemployment"), e.historyUnemployment(), e.historyCount(), BAD);
                chartRow(14, I18n.get("meldenix.phone.debt"), e.historyDebt(), e.historyCount(), 0xFFB08AFF);
                chartRow(14, I18n.get("meldenix.phone.stability"), e.historyStability(), e.historyCount(), ACCENT);
            }
            if (section(key + "money", I18n.get("meldenix.phone.section.money"), 4)) {
                pairs(14, I18n.get("meldenix.phone.currency"), currencyName(e.currencyUnit()),
                        I18n.get("meldenix.phone.reforms"), String.valueOf(e.reforms()));
                pairs(14, I18n.get("meldenix.phone.fx_rate"), String.format(Locale.ROOT, "%.3f", e.fxRate()),
                        I18n.get("meldenix.phone.change"), pct(e.fxChange()));
                chartRow(14, I18n.get("meldenix.phone.fx_rate"), e.fxHistory(), e.historyCount(), WARN);
                pairs(14, I18n.get("meldenix.phone.stock_index"), num(e.stockIndex()),
                        I18n.get("meldenix.phone.change"), pct(e.stockChange()));
                chartRow(14, I18n.get("meldenix.phone.stock_index"), e.stockHistory(), e.historyCount(), GOOD);
                pairs(14, I18n.get("meldenix.phone.rate"), pct(e.rate()),
                        I18n.get("meldenix.phone.leverage"), String.format(Locale.ROOT, "%.2f", e.leverage()));
            }
            if (section(key + "industry", I18n.get("meldenix.phone.section.industry"), 4)) {
                pairs(14, I18n.get("meldenix.phone.food"), pct0(e.foodRatio()),
                        I18n.get("meldenix.phone.goods_supply"), pct0(e.goodsRatio()));
                pairs(14, I18n.get("meldenix.phone.industry_share"), pct0(e.industryShare()),
                        I18n.get("meldenix.phone.tech"), String.format(Locale.ROOT, "%.2f", e.tech()));
                pairs(14, I18n.get("meldenix.phone.smelters"), pct0(e.smelter()),
                        I18n.get("meldenix.phone.factories"), pct0(e.factory()));
                pairs(14, I18n.get("meldenix.phone.machine_shops"), pct0(e.machine()), null, null);
                Row skills = row().cell(0, I18n.get("meldenix.phone.skill"), DIM);
                skills.indent = 14;
                // Cells step 0.185 of the width from 0.26: 0.26, 0.445, 0.63, 0.815, so a fifth
                // would start at the right edge.
                for (int k = 0; k < NationEconomy.SKILL_GOODS.length && k < e.skill().length; k++) {
                    skills.cell(0.26f + 0.185f * k, goodName(NationEconomy.SKILL_GOODS[k].ordinal())
                            + String.format(Locale.ROOT, " %.2f", e.skill()[k]), TEXT);
                }
                Row rich = row().cell(0, I18n.get("meldenix.phone.deposits"), DIM);
                rich.indent = 14;
                for (int k = 0; k < Deposits.KEYS.length && k < e.deposits().length; k++) {
                    rich.cell(0.26f + 0.185f * k, named("deposit", Deposits.KEYS[k]) + " " + e.deposits()[k], TEXT);
                }
            }
        }
    }

    /**
     * Starts of the six figure columns in goodsTable, 0.13 apart after the good's name.
     */
    private static final float[] GOOD_COLS = {0.22f, 0.35f, 0.48f, 0.61f, 0.74f, 0.87f};

    private void goodsTable(PhoneDataPayload.Economics e) {
        String[] heads = {"stock", "price", "made", "used", "imports", "exports"};
        Row top = row();
        top.indent = 14;
        top.cell(0, I18n.get("meldenix.phone.col.good"), DIM);
        for (int c = 0; c < heads.length; c++) top.cell(GOOD_COLS[c], I18n.get("meldenix.phone.col." + heads[c]), DIM);
        // Lines up with heads; an array shorter than Good.COUNT shows a dash for the goods it
        // lacks.
        float[][] cols = {e.stock(), e.price(), e.produced(), e.consumed(), e.imported(), e.exported()};
        for (int i = 0; i < Good.COUNT; i++) {
            Row r = row().cell(0, goodName(i), TEXT);
            r.indent = 14;
            // Good colours are RGB, so full alpha is added to make the chip non-zero and opaque.
            r.chip = 0xFF000000 | Good.ALL[i].color;
            for (int c = 0; c < cols.length; c++) r.cell(GOOD_COLS[c], i < cols[c].length ? num(cols[c][i]) : "—", TEXT);
        }
    }

    // ---- MARKET -------------------------------------------------------------------------------

    private void buildMarket() {
        PhoneDataPayload.MarketInfo m = data.market();
        head(I18n.get("meldenix.phone.section.market"), TEXT);
        Row top = row().cell(0, I18n.get("meldenix.phone.col.good"), DIM)
                .cell(0.30f, I18n.get("meldenix.phone.col.price"), DIM)
                .cell(0.46f, I18n.get("meldenix.phone.col.vs_base"), DIM)
                .cell(0.62f, I18n.get("meldenix.phone.col.supply"), DIM)
                .cell(0.80f, I18n.get("meldenix.phone.col.wanted"), DIM);
        // Indent 9 lines the header up with the rows below, whose toggle arrow takes 9 pixels.
        top.indent = 9;
        for (int i = 0; i < Good.COUNT && i < m.price().length; i++) {
            Good good = Good.ALL[i];
            String key = "g" + i;
            // Market rows open by key like sections, so expandAll applies to them too.
            if (expandAll) expanded.add(key);
            float price = m.price()[i];
            // Price relative to the good's base: base 2.0 and price 2.6 give +30.0%, shown in the
            // bad colour past +25% and the good one below -25%.
            float vs = (float) (price / good.basePrice - 1);
            Row r = row().cell(0, goodName(i), TEXT)
                    .cell(0.30f, String.format(Locale.ROOT, "%.2f", price), TEXT)
                    .cell(0.46f, pct(vs), vs > 0.25f ? BAD : vs < -0.25f ? GOOD : DIM)
                    .cell(0.62f, num(at(m.supply(), i)), TEXT)
                    .cell(0.80f, num(at(m.wanted(), i)), TEXT);
            r.toggle = key;
            r.chip = 0xFF000000 | good.color;
            // The detail rows follow their good's row directly, pushing the rest of the table
            // down.
            if (expanded.contains(key)) marketDetail(m, i);
        }

        head(I18n.get("meldenix.phone.section.stocks"), TEXT);
        Row cols = row().cell(0, I18n.get("meldenix.phone.col.nation"), DIM)
                .cell(0.30f, I18n.get("meldenix.phone.stock_index"), DIM)
                .cell(0.46f, I18n.get("meldenix.phone.change"), DIM)
                .cell(0.60f, I18n.get("meldenix.phone.currency"), DIM)
                .cell(0.78f, I18n.get("meldenix.phone.fx_rate"), DIM);
        cols.indent = 4;
        for (NationInfo n : data.nations()) {
            PhoneDataPayload.Economics e = n.economy();
            Row r = row().cell(0, n.name(), nationColor(n.id()))
                    .cell(0.30f, num(e.stockIndex()), TEXT)
                    .cell(0.46f, pct(e.stockChange()), e.stockChange() < 0 ? BAD : GOOD)
                    .cell(0.60f, currencyName(e.currencyUnit()), TEXT)
                    .cell(0.78f, String.format(Locale.ROOT, "%.3f %s", e.fxRate(), pct(e.fxChange())), TEXT);
            r.indent = 4;
        }

        head(I18n.get("meldenix.phone.section.companies"), TEXT);
        for (PhoneDataPayload.CompanyInfo c : data.legacy().companies()) {
            Company.Sector[] sectors = Company.Sector.values();
            // Sector indices outside the enum show a dash and no chip.
            Company.Sector sec = c.sector() >= 0 && c.sector() < sectors.length ? sectors[c.sector()] : null;
            Row r = row().cell(0, c.city(), TEXT)
                    .cell(0.30f, nationName(c.nation()), nationColor(c.nation()))
                    .cell(0.58f, sec == null ? "—" : named("sector", sec.key), DIM)
                    .cell(-1, num(c.value()), TEXT);
            r.indent = 4;
            if (sec != null) r.chip = 0xFF000000 | sec.color;
        }
    }

    /** An open market row: price history, each nation's side of the good, and the largest flows. */
    private void marketDetail(PhoneDataPayload.MarketInfo m, int i) {
        if (i < m.history().length) {
            chartRow(14, I18n.get("meldenix.phone.price_history"), m.history()[i], m.historyCount(),
                    0xFF000000 | Good.ALL[i].color);
        }
        Row cols = row().cell(0, I18n.get("meldenix.phone.col.nation"), DIM)
                .cell(0.30f, I18n.get("meldenix.phone.col.stock"), DIM)
                .cell(0.44f, I18n.get("meldenix.phone.col.price"), DIM)
                .cell(0.58f, I18n.get("meldenix.phone.col.made"), DIM)
                .cell(0.72f, I18n.get("meldenix.phone.col.used"), DIM)
                .cell(0.86f, I18n.get("meldenix.phone.col.net_trade"), DIM);
        cols.indent = 14;
        for (NationInfo n : data.nations()) {
            PhoneDataPayload.Economics e = n.economy();
            // Net trade is exports less imports, so a net importer shows a negative figure.
            Row r = row().cell(0, n.name(), nationColor(n.id()))
                    .cell(0.30f, num(at(e.stock(), i)), TEXT)
                    .cell(0.44f, String.format(Locale.ROOT, "%.2f", at(e.price(), i)), TEXT)
                    .cell(0.58f, num(at(e.produced(), i)), TEXT)
                    .cell(0.72f, num(at(e.consumed(), i)), TEXT)
                    .cell(0.86f, signed(at(e.exported(), i) - at(e.imported(), i)), TEXT);
            r.indent = 14;
        }
        // The largest yearly flows of this good between nations.
        List<float[]> flows = new ArrayList<>();
        for (PhoneDataPayload.RelationInfo r : data.relations()) {
            // Each relation can give one flow per direction; flows of 0.05 a year or less are left
            // out. The nation ids ride in the float array beside the amount and are cast back to
            // int when named.
            if (at(r.aToB(), i) > 0.05f) flows.add(new float[]{r.a(), r.b(), at(r.aToB(), i)});
            if (at(r.bToA(), i) > 0.05f) flows.add(new float[]{r.b(), r.a(), at(r.bToA(), i)});
        }
        // Sorted largest first; only the first five become rows.
        flows.sort((p, q) -> Float.compare(q[2], p[2]));
        for (int k = 0; k < Math.min(5, flows.size()); k++) {
            float[] f = flows.get(k);
            Row r = row().cell(0, I18n.get("meldenix.phone.flow", nationName((int) f[0]), nationName((int) f[1])), DIM)
                    .cell(-1, I18n.get("meldenix.phone.per_year", num(f[2])), TEXT);
            r.indent = 14;
        }
    }

    // ---- DIPLOMACY ----------------------------------------------------------------------------

    private void buildDiplomacy() {
        PhoneDataPayload.StrategicInfo st = data.legacy().strategic();
        if (st.winterYears() > 0) banner(I18n.get("meldenix.phone.winter", st.winterYears()), 0x60A0A0B0);
        if (st.debrisYears() > 0) banner(I18n.get("meldenix.phone.debris", st.debrisYears()), 0x60A06040);
        // The cold war needs two nation ids and a third value for the translation, so shorter
        // arrays show no banner.
        if (data.coldWar().length >= 3) {
            banner(I18n.get("meldenix.phone.cold_war", nationName(data.coldWar()[0]),
                    nationName(data.coldWar()[1]), data.coldWar()[2]), 0x604060A0);
        }
        if (st.npt()) banner(I18n.get("meldenix.phone.npt"), 0x40407040);

        if (!data.wars().isEmpty()) head(I18n.get("meldenix.phone.section.wars"), BAD);
        for (WarInfo w : data.wars()) war(w);

        // One strategic heading covers the four lists below and is left out when all of them are
        // empty.
        if (!st.arsenal().isEmpty() || !st.crises().isEmpty() || !st.zones().isEmpty() || !st.broken().isEmpty()) {
            head(I18n.get("meldenix.phone.section.strategic"), WARN);
        }
        for (PhoneDataPayload.Arsenal a : st.arsenal()) {
            List<String> parts = new ArrayList<>();
            if (a.warheads() > 0) parts.add(I18n.get(a.mirv() ? "meldenix.phone.warheads_mirv" : "meldenix.phone.warheads", a.warheads()));
            // Programme progress shows only for a nation that has no warheads yet.
            if (a.progress() >= 0 && a.warheads() <= 0) parts.add(I18n.get("meldenix.phone.programme", pct0(a.progress())));
            if (a.satellites() > 0) parts.add(I18n.get("meldenix.phone.satellites", a.satellites()));
            if (a.shield() > 0) parts.add(I18n.get("meldenix.phone.shield", a.shield()));
            if (a.md() > 0) parts.add(I18n.get("meldenix.phone.missile_defense", a.md()));
            // Cannon 1 reads as ready; any other positive value as charging.
            if (a.cannon() > 0) parts.add(I18n.get(a.cannon() == 1 ? "meldenix.phone.cannon_ready" : "meldenix.phone.cannon_charging"));
            Row r = row().cell(0, nationName(a.nation()), nationColor(a.nation())).cell(0.28f, String.join(" · ", parts), TEXT);
            r.indent = 4;
        }
        for (PhoneDataPayload.CrisisInfo c : st.crises()) {
            // Crisis levels are clamped to 1..4 to pick the key; levels 1 and 2 show in the bad
            // colour, 3 and 4 as a warning.
            Row r = row().cell(0, I18n.get("meldenix.phone.crisis", nationName(c.nation()), nationName(c.enemy())), TEXT)
                    .cell(-1, I18n.get("meldenix.phone.crisis." + Math.max(1, Math.min(4, c.level()))), c.level() <= 2 ? BAD : WARN);
            r.indent = 4;
        }
        for (PhoneDataPayload.ZoneInfo z : st.zones()) {
            String place = z.place().isEmpty() ? I18n.get("meldenix.phone.zone_unnamed") : z.place();
            Row r = row().cell(0, I18n.get("meldenix.phone.zone", place, Math.round(z.radius())), 0xFFC8F060)
                    .cell(-1, I18n.get("meldenix.phone.years_left", z.yearsLeft()), DIM);
            r.indent = 4;
        }
        for (int[] pair : st.broken()) {
            // Pairs with fewer than two ids are skipped.
            if (pair.length < 2) continue;
            row().cell(0, I18n.get("meldenix.phone.balance_broken", nationName(pair[0]), nationName(pair[1])), BAD).indent = 4;
        }

        union();
        relations();
        treaties();

        if (!data.diplo().deals().isEmpty()) head(I18n.get("meldenix.phone.section.deals"), ACCENT);
        for (PhoneDataPayload.DealInfo d : data.diplo().deals()) {
            String o = d.outcome();
            // Accepted and renewed read as good, countered as a warning, any other outcome as bad.
            int oc = o.equals("accepted") || o.equals("renewed") ? GOOD : o.equals("countered") ? WARN : BAD;
            Row r = row().cell(0, String.valueOf(d.year()), DIM)
                    .cell(0.09f, I18n.get("meldenix.phone.flow", nationName(d.proposer()), nationName(d.receiver())), TEXT)
                    .cell(0.56f, named("deal", d.kind()), ACCENT)
                    .cell(0.74f, named("outcome", o), oc);
            // A deal value of 0 is left out.
            if (d.value() != 0) r.cell(-1, String.valueOf(d.value()), DIM);
            r.indent = 4;
        }
    }

    private void banner(String text, int bg) {
        Row r = head(text, TEXT);
        r.bg = bg;
    }

    private void war(WarInfo w) {
        // A side is named by its first member plus a count of the rest, so three members read
        // "Name +2"; an empty side takes the unknown name.
        String a = nationName(w.sideA().length > 0 ? w.sideA()[0] : -1) + (w.sideA().length > 1 ? " +" + (w.sideA().length - 1) : "");
        String b = nationName(w.sideB().length > 0 ? w.sideB()[0] : -1) + (w.sideB().length > 1 ? " +" + (w.sideB().length - 1) : "");
        String kind = w.kind() >= 0 && w.kind() < War.Kind.values().length
                ? named("war", War.Kind.values()[w.kind()].name().toLowerCase(Locale.ROOT)) : "—";
        Row h = row().cell(0, I18n.get("meldenix.phone.versus", a, b), TEXT)
                .cell(-1, (w.worldWar() ? I18n.get("meldenix.phone.world_war") + " · " : "") + kind
                        + " · " + I18n.get("meldenix.phone.since", w.startYear()), w.worldWar() ? BAD : DIM);
        h.bg = 0x30FF6050;
        h.indent = 2;
        Row s = row().cell(0, I18n.get("meldenix.phone.strength"), DIM)
                .cell(0.26f, w.strengthA() + " : " + w.strengthB(), TEXT);
        s.indent = 6;
        // Side A's share of total strength: 30 against 10 fills 0.75, and max(1, ...) keeps 0 : 0
        // from dividing by zero.
        s.bar = w.strengthA() / (float) Math.max(1, w.strengthA() + w.strengthB());
        // The bar takes side A's colour, so its filled part reads as that side.
        s.barColor = 0xFF000000 | color(w.sideA().length > 0 ? w.sideA()[0] : -1);
        pairs(6, I18n.get("meldenix.phone.captured"), w.capturedA() + " : " + w.capturedB(),
                I18n.get("meldenix.phone.casualties"), num(w.casualtiesA()) + " : " + num(w.casualtiesB()));
        // Full member lists appear only when a side has more than one member.
        if (w.sideA().length > 1 || w.sideB().length > 1) {
            row().cell(0, I18n.get("meldenix.phone.sides", names(w.sideA()), names(w.sideB())), DIM).indent = 6;
        }
        for (SiegeInfo sg : w.sieges()) {
            Row r = row().cell(0, I18n.get("meldenix.phone.flow", nationName(sg.besieger()), sg.target()), nationColor(sg.besieger()))
                    .cell(0.42f, I18n.get(sg.siege() ? "meldenix.phone.siege" : "meldenix.phone.front"), sg.siege() ? BAD : WARN)
                    .cell(-1, tacticName(sg.tacticA()) + " / " + tacticName(sg.tacticD()), DIM);
            r.indent = 10;
            // Siege progress gets its own bar, starting further right than the default to clear
            // the wider label cells.
            r.bar = sg.progress();
            r.barAt = 0.58f;
            r.barColor = sg.siege() ? BAD : WARN;
        }
    }

    private void union() {
        PhoneDataPayload.UnionInfo u = data.union();
        // No union rows at all until one is founded.
        if (!u.founded()) return;
        head(I18n.get("meldenix.phone.section.union"), ACCENT)
                .cell(-1, I18n.get("meldenix.phone.union_founded", u.foundedYear(), u.members().length), DIM);
        wrapped(4, I18n.get("meldenix.phone.members", names(u.members())), TEXT);
        if (data.diplo().permanent().length > 0) {
            wrapped(4, I18n.get("meldenix.phone.permanent", names(data.diplo().permanent())), DIM);
        }
        if (!u.resolution().isEmpty()) {
            String outcome = named("union", u.resolution());
            wrapped(4, I18n.get("meldenix.phone.resolution", u.year(), named("union.kind", data.diplo().unionKind()),
                    u.target(), u.yes(), u.no(), outcome), u.resolution().equals("passed") ? GOOD : WARN);
        }
        int k = 1;
        // Blocs are numbered from 1 in payload order.
        for (int[] bloc : u.blocs()) wrapped(4, I18n.get("meldenix.phone.bloc", k++, names(bloc)), DIM);
    }

    /**
     * Parallel to REL_KEYS: the flag at index k tags the relation with the key at index k.
     */
    private static final int[] REL_FLAGS = {
            PhoneDataPayload.RelationInfo.DIPLOMATIC, PhoneDataPayload.RelationInfo.BORDER,
            PhoneDataPayload.RelationInfo.TRADE, PhoneDataPayload.RelationInfo.PACT,
            PhoneDataPayload.RelationInfo.ALLIANCE, PhoneDataPayload.RelationInfo.SANCTIONS};
    private static final String[] REL_KEYS = {"diplomatic", "border", "trade", "pact", "alliance", "sanctions"};

    private void relations() {
        if (data.relations().isEmpty()) return;
        head(I18n.get("meldenix.phone.section.relations"), ACCENT);
        for (PhoneDataPayload.RelationInfo r : data.relations()) {
            List<String> tags = new ArrayList<>();
            for (int k = 0; k < REL_FLAGS.length; k++) {
                if (r.has(REL_FLAGS[k])) tags.add(I18n.get("meldenix.phone.rel." + REL_KEYS[k]));
            }
            Row h = row().cell(0, nationName(r.a()), nationColor(r.a()))
                    .cell(0.3f, nationName(r.b()), nationColor(r.b()))
                    .cell(-1, String.join(" · ", tags), r.has(PhoneDataPayload.RelationInfo.SANCTIONS) ? BAD : DIM);
            h.bg = 0x14FFFFFF;
            h.indent = 2;
            // Both directions are shown, since each side holds its own opinion and reasons.
            opinion(nationName(r.a()), r.opinionA(), r.reasonsA());
            opinion(nationName(r.b()), r.opinionB(), r.reasonsB());
            // Trade figures appear only when there is trade or a dependence above half a percent.
            if (r.tradePerYear() > 0 || r.dependence() > 0.005f) {
                pairs(8, I18n.get("meldenix.phone.trade_per_year"), num(r.tradePerYear()),
                        I18n.get("meldenix.phone.dependence"), pct0(r.dependence()));
            }
        }
    }

    /** One side's opinion of the other, with the reasons that weigh most. */
    private void opinion(String who, float value, List<PhoneDataPayload.ReasonInfo> reasons) {
        List<String> parts = new ArrayList<>();
        for (PhoneDataPayload.ReasonInfo why : reasons) {
            // Positive reasons get an explicit plus sign; negative ones carry their own minus.
            parts.add(named("reason", why.key()) + " " + (why.value() > 0 ? "+" : "") + why.value());
        }
        // An opinion of +20 or more shows in the good colour, -20 or less in the bad one.
        Row r = row().cell(0, who, DIM)
                .cell(0.26f, String.format(Locale.ROOT, "%+.0f", value), value >= 20 ? GOOD : value <= -20 ? BAD : TEXT)
                .cell(0.36f, String.join(", ", parts), DIM);
        r.indent = 8;
    }

    private void treaties() {
        // The heading is added just before the first treaty with anything to show, so treaties
        // with nothing to list leave no heading.
        boolean any = false;
        for (PhoneDataPayload.Treaty t : data.diplo().treaties()) {
            List<String> parts = new ArrayList<>();
            if (t.tradeLeft() > 0) parts.add(I18n.get("meldenix.phone.treaty.trade", t.tradeLeft()));
            if (t.pactLeft() > 0) parts.add(I18n.get("meldenix.phone.treaty.pact", t.pactLeft()));
            if (t.allianceLeft() > 0) {
                parts.add(I18n.get(t.defensive() ? "meldenix.phone.treaty.defensive" : "meldenix.phone.treaty.alliance", t.allianceLeft()));
            }
            if (t.borderSettled()) parts.add(I18n.get("meldenix.phone.treaty.border"));
            // Tariffs show when either side's rate is above half a percent.
            if (t.tariffA() > 0.005f || t.tariffB() > 0.005f) {
                parts.add(I18n.get("meldenix.phone.treaty.tariffs", pct0(t.tariffA()), pct0(t.tariffB())));
            }
            if (t.embargoA() != 0) parts.add(I18n.get("meldenix.phone.treaty.embargo", nationName(t.a()), embargoed(t.embargoA())));
            if (t.embargoB() != 0) parts.add(I18n.get("meldenix.phone.treaty.embargo", nationName(t.b()), embargoed(t.embargoB())));
            // Influence is a 0..100 standing in the other nation.
            if (t.influenceA() >= 1) parts.add(I18n.get("meldenix.phone.treaty.influence", nationName(t.a()), Math.round(t.influenceA())));
            if (t.influenceB() >= 1) parts.add(I18n.get("meldenix.phone.treaty.influence", nationName(t.b()), Math.round(t.influenceB())));
            // A treaty with nothing to list gets no rows.
            if (parts.isEmpty()) continue;
            if (!any) head(I18n.get("meldenix.phone.section.treaties"), ACCENT);
            any = true;
            Row h = row().cell(0, nationName(t.a()), nationColor(t.a())).cell(0.3f, nationName(t.b()), nationColor(t.b()));
            h.indent = 2;
            wrapped(8, String.join(" · ", parts), TEXT);
        }
    }

    /** Goods named by an embargo bitmask (1 << good ordinal). */
    private static String embargoed(int mask) {
        List<String> goods = new ArrayList<>();
        // Bit i names good i: mask 5, bits 0 and 2, names the first and third goods; bits at or
        // above Good.COUNT are ignored.
        for (int i = 0; i < Good.COUNT; i++) if ((mask & 1 << i) != 0) goods.add(goodName(i));
        return String.join(", ", goods);
    }

    // ---- NEWS and HISTORY ---------------------------------------------------------------------

    private void buildNews() {
        for (NewsDesk.Headline h : NewsDesk.headlines(data, outlet)) {
            // Text starts at 0.26 of the width, leaving room for the year and tag columns.
            entry(h.year(), h.tag(), h.tagColor(), 0xFF000000 | h.nationColor(), h.text(), 0.26f);
        }
    }

    /** A dated entry: the year and an optional tag in columns, then the text wrapped under itself. */
    private void entry(int year, String tag, int tagColor, int chip, String text, float textAt) {
        // The width drawRow gives a row with a chip: the list's right limit, less 2 pixels of
        // padding, less 9 for the chip; tx, the text column's offset, is fixed from it.
        int w = cx1 - 7 - cx0 - 2 - 9;
        int tx = (int) (w * textAt);
        // Lines wrap to what remains after the text column's start, less 4 pixels.
        List<String> lines = wrap(text, w - tx - 4);
        for (int k = 0; k < lines.size(); k++) {
            Row r = row();
            if (k == 0) {
                r.chip = chip;
                r.cell(0, String.valueOf(year), DIM);
                if (tag != null) r.cell(0.09f, tag, tagColor);
                r.cell(textAt, lines.get(0), TEXT);
            } else {
                // Continuation rows have no chip, so indent 9 + tx puts their text exactly under
                // the first line's.
                r.indent = 9 + tx;
                r.cell(0, lines.get(k), TEXT);
            }
        }
    }

    private void drawOutletBar(GuiGraphics g) {
        // The bar fills the NEWS_BAR band above the list, less two pixels at its bottom.
        g.fill(cx0, cy0, cx1, listTop - 2, 0xFF20242A);
        small(g, "◀", cx0 + 5, cy0 + 7, ACCENT);
        small(g, "▶", cx1 - 11, cy0 + 7, ACCENT);
        int x = cx0 + 20;
        // A nation outlet shows its flag and the name in the nation's colour; a null nation, world
        // press, has neither.
        NationInfo n = NewsDesk.outletNation(data, outlet);
        if (n != null) {
            FlagTextures.draw(g, n.flag(), x, cy0 + 4, 18, 12);
            x += 24;
        }
        String count = (outlet + 1) + "/" + NewsDesk.outletCount(data);
        int right = cx1 - 20 - swidth(count) - 6;
        small(g, count, cx1 - 20 - swidth(count), cy0 + 7, DIM);
        // The name is drawn full-size, cut to stop 6 pixels before the outlet counter.
        g.drawString(font, fit(NewsDesk.outletName(data, outlet), right - x, true), x, cy0 + 2,
                n == null ? TEXT : nationColor(n.id()));
        small(g, fit(NewsDesk.outletTone(data, outlet), right - x), x, cy0 + 12, DIM);
    }

    private void buildHistory() {
        if (!data.legacy().fallen().isEmpty()) head(I18n.get("meldenix.phone.section.fallen"), DIM);
        for (PhoneDataPayload.FallenInfo f : data.legacy().fallen()) {
            Row h = row().cell(0, f.name(), 0xFF000000 | ClientHud.brighten(f.color()))
                    .cell(0.40f, f.founded() + "–" + f.fallen(), DIM)
                    .cell(-1, I18n.get("meldenix.era." + f.era()), DIM);
            h.flag = f.flag();
            String cause = f.by().isEmpty()
                    ? named("fallen", f.cause())
                    : I18n.get("meldenix.phone.fallen_by", named("fallen", f.cause()), f.by());
            pairs(6, I18n.get("meldenix.phone.capital"), f.capital().isEmpty() ? "—" : f.capital(),
                    I18n.get("meldenix.phone.peak"), num(f.peakPopulation()));
            row().cell(0, cause, BAD).indent = 6;
        }
        head(I18n.get("meldenix.phone.section.chronicle"), TEXT);
        for (EventInfo e : data.history()) {
            // The event's subject goes through nationNamed; an unmatched subject gets a grey chip.
            NationInfo subject = data.nationNamed(e.a());
            entry(e.year(), null, 0, subject == null ? 0xFF5A5E66 : 0xFF000000 | subject.color(),
                    NewsDesk.eventText(e).getString(), 0.1f);
        }
    }

    // ---- MAP ----------------------------------------------------------------------------------

    /** World-to-screen transform: screen = origin + (world - min) * scale; scale 0 = nothing to show. */
    private double mapScale, mapWx, mapWz;
    private boolean mapDirty = true;
    /** Territory with disputed hatching, as horizontal runs: x0, y, x1, colour. */
    private final IntArrayList terrRuns = new IntArrayList();
    /** Road and rail pixels, then city cell pixels: x, y, colour. */
    private final IntArrayList roadPix = new IntArrayList();
    private final IntArrayList cityPix = new IntArrayList();
    /** Nation label anchors: nation id, x, y (the centroid of its tiles). */
    private final IntArrayList nationLabels = new IntArrayList();
    /**
     * Chosen when the map is built; null outside the ops view or when no war has sieges or fronts.
     */
    private WarInfo opsWar;

    private int mx(double wx) {
        // floor rounds negative offsets down, so pixel edges stay consistent on both sides of the
        // origin.
        return cx0 + (int) Math.floor((wx - mapWx) * mapScale);
    }

    private int my(double wz) {
        return cy0 + (int) Math.floor((wz - mapWz) * mapScale);
    }

    /** The war the ops view follows: the one with the most sieges at the walls, then the most fronts. */
    private WarInfo opsWar() {
        WarInfo best = null;
        int bestScore = 0;
        for (WarInfo w : data.wars()) {
            int score = 0;
            // A siege scores 100 and a front 1, so one siege outranks up to 99 fronts; a war needs
            // a score above 0, and ties keep the earlier war.
            for (SiegeInfo s : w.sieges()) score += s.siege() ? 100 : 1;
            if (score > bestScore) {
                best = w;
                bestScore = score;
            }
        }
        return best;
    }

    private boolean opsButton(int x, int y) {
        // Same rectangle drawMap paints the button in, and only while a war qualifies.
        return opsWar() != null && x >= cx1 - 34 && x < cx1 - 2 && y >= cy0 + 2 && y < cy0 + 14;
    }

    private void buildMap() {
        mapDirty = false;
        terrRuns.clear();
        roadPix.clear();
        cityPix.clear();
        nationLabels.clear();
        int w = cx1 - cx0, h = cy1 - cy0;
        // Ops with no qualifying war falls back to the whole-world view.
        opsWar = ops ? opsWar() : null;
        // Bounding box minX, minZ, maxX, maxZ, starting inverted so the first point sets it.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        int pad;
        if (opsWar != null) {
            for (SiegeInfo s : opsWar.sieges()) {
                grow(b, s.center());
                grow(b, s.staging());
                grow(b, s.frontX(), s.frontZ());
                // A sea position of 0 means the siege has no naval approach.
                if (s.sea() != 0) grow(b, s.sea());
            }
            pad = 24;
        } else {
            for (PhoneDataPayload.TerritoryInfo t : data.territory()) {
                for (long k : t.tiles()) {
                    // Both opposite corners of each tile go in, so the box covers whole tiles.
                    grow(b, Territory.tileX(k) * Territory.TILE, Territory.tileZ(k) * Territory.TILE);
                    grow(b, (Territory.tileX(k) + 1) * Territory.TILE, (Territory.tileZ(k) + 1) * Territory.TILE);
                }
            }
            for (SettlementInfo s : data.settlements()) grow(b, s.center());
            pad = 12;
        }
        // Nothing was added (min still above max) or the content has no area; scale 0 makes
        // drawMap show the no-map note.
        if (b[0] > b[2] || w <= 0 || h <= 0) {
            mapScale = 0;
            return;
        }
        // Each span is at least 48 blocks, then padded on both sides, so a lone town is not blown
        // up to fill the screen.
        double spanX = Math.max(48, b[2] - b[0]) + 2 * pad, spanZ = Math.max(48, b[3] - b[1]) + 2 * pad;
        // The smaller ratio fits both axes: 400 by 250 pixels over spans of 800 and 300 blocks
        // gives min(0.5, 0.833) = 0.5 pixels per block.
        mapScale = Math.min(w / spanX, h / spanZ);
        // The origin puts the box's centre at the content area's centre.
        mapWx = (b[0] + b[2]) / 2 - w / 2.0 / mapScale;
        mapWz = (b[1] + b[3]) / 2 - h / 2.0 / mapScale;

        // Territory is painted into a screen-sized grid first, so a frame draws one run per
        // colour change per line however many tiles there are.
        int[] grid = new int[w * h];
        for (PhoneDataPayload.TerritoryInfo t : data.territory()) {
            // The fill is the nation colour scaled to 72% with full alpha, so it is never 0, the
            // grid's empty value.
            int c = 0xFF000000 | shade(color(t.nationId()), 0.72f);
            double sumX = 0, sumZ = 0;
            for (long k : t.tiles()) {
                paintTile(grid, w, h, Territory.tileX(k), Territory.tileZ(k), c);
                // Centroid in tile units, at tile centres; it is scaled by TILE to blocks before
                // mapping to the screen.
                sumX += Territory.tileX(k) + 0.5;
                sumZ += Territory.tileZ(k) + 0.5;
            }
            if (t.tiles().length > 0) {
                nationLabels.add(t.nationId());
                nationLabels.add(mx(sumX / t.tiles().length * Territory.TILE));
                nationLabels.add(my(sumZ / t.tiles().length * Territory.TILE));
            }
        }
        // Disputed tiles are painted after every owner, so the hatching lies over them.
        for (long k : data.disputed()) paintTile(grid, w, h, Territory.tileX(k), Territory.tileZ(k), 0);
        for (int y = 0; y < h; y++) {
            int x = 0;
            while (x < w) {
                int c = grid[y * w + x], e = x + 1;
                while (e < w && grid[y * w + e] == c) e++;
                if (c != 0) {
                    terrRuns.add(cx0 + x);
                    terrRuns.add(cy0 + y);
                    terrRuns.add(cx0 + e);
                    terrRuns.add(c);
                }
                x = e;
            }
        }

        // Rail first, so a shared pixel shows the rail.
        BitSet seen = new BitSet(w * h);
        for (int pass = 0; pass < 2; pass++) {
            for (PhoneDataPayload.RouteLine r : data.routes()) {
                // Pass 0 takes rail lines and pass 1 roads; seen lets the first writer keep each
                // pixel.
                if (r.rail() != (pass == 0)) continue;
                // International lines are lighter than domestic ones, for rail and road alike.
                int c = r.rail() ? (r.international() ? 0xFF9AA6C0 : 0xFF5E6674) : (r.international() ? 0xFFF0E0B0 : 0xFFB89A6A);
                for (long p : r.path()) pixel(roadPix, seen, w, h, BlockPos.of(p), c);
            }
        }
        // Cleared so town cells may land on road pixels; towns still take each pixel once among
        // themselves.
        seen.clear();
        for (SettlementInfo s : data.settlements()) {
            int c = 0xFF000000 | lift(s.color());
            for (long p : s.cells()) pixel(cityPix, seen, w, h, BlockPos.of(p), c);
        }
    }

    /** Paints one territory tile; colour 0 hatches it as disputed over what is there. */
    private void paintTile(int[] grid, int w, int h, int tx, int tz, int color) {
        int px0 = mx(tx * Territory.TILE) - cx0, py0 = my(tz * Territory.TILE) - cy0;
        // Tile edges go through the transform and stay at least one pixel wide and tall, so tiles
        // smaller than a pixel still show; anything outside the grid is clipped.
        int px1 = Math.max(px0 + 1, mx((tx + 1) * Territory.TILE) - cx0);
        int py1 = Math.max(py0 + 1, my((tz + 1) * Territory.TILE) - cy0);
        for (int y = Math.max(0, py0); y < Math.min(h, py1); y++) {
            for (int x = Math.max(0, px0); x < Math.min(w, px1); x++) {
                // Hatching is diagonal stripes, two pixels on and two off by (x + y) mod 4; the
                // off pixels keep the owner's colour, or turn dark red where no nation owns the
                // tile.
                if (color != 0) grid[y * w + x] = color;
                else if ((x + y) % 4 < 2) grid[y * w + x] = 0xFFE05040;
                else if (grid[y * w + x] == 0) grid[y * w + x] = 0xFF4A2A28;
            }
        }
    }

    private void pixel(IntArrayList out, BitSet seen, int w, int h, BlockPos p, int color) {
        int x = mx(p.getX() + 0.5) - cx0, y = my(p.getZ() + 0.5) - cy0;
        // Off-screen pixels and pixels already taken in this buffer's pass are skipped, so each
        // screen pixel appears once per buffer.
        if (x < 0 || y < 0 || x >= w || y >= h || seen.get(y * w + x)) return;
        seen.set(y * w + x);
        out.add(cx0 + x);
        out.add(cy0 + y);
        out.add(color);
    }

    private static void grow(double[] b, long pos) {
        BlockPos p = BlockPos.of(pos);
        grow(b, p.getX(), p.getZ());
    }

    private static void grow(double[] b, double x, double z) {
        b[0] = Math.min(b[0], x);
        b[1] = Math.min(b[1], z);
        b[2] = Math.max(b[2], x);
        b[3] = Math.max(b[3], z);
    }

    /** Draws the map; returns the nanoseconds spent in the timed parts (the rest is counted by render). */
    private long drawMap(GuiGraphics g, float partialTick) {
        g.fill(cx0, cy0, cx1, cy1, LAND);
        if (mapScale <= 0) {
            g.drawCenteredString(font, I18n.get("meldenix.phone.no_map"), (cx0 + cx1) / 2, (cy0 + cy1) / 2 - 4, DIM);
            return 0;
        }
        g.enableScissor(cx0, cy0, cx1, cy1);
        long t0 = System.nanoTime();
        // Each run is one pixel tall, from its start to its exclusive end.
        for (int i = 0; i < terrRuns.size(); i += 4) {
            g.fill(terrRuns.getInt(i), terrRuns.getInt(i + 1), terrRuns.getInt(i + 2), terrRuns.getInt(i + 1) + 1, terrRuns.getInt(i + 3));
        }
        long t1 = System.nanoTime();
        for (int i = 0; i < roadPix.size(); i += 3) {
            g.fill(roadPix.getInt(i), roadPix.getInt(i + 1), roadPix.getInt(i) + 1, roadPix.getInt(i + 1) + 1, roadPix.getInt(i + 2));
        }
        long t2 = System.nanoTime();
        for (int i = 0; i < cityPix.size(); i += 3) {
            g.fill(cityPix.getInt(i), cityPix.getInt(i + 1), cityPix.getInt(i) + 1, cityPix.getInt(i + 1) + 1, cityPix.getInt(i + 2));
        }
        // A square of half-size 1 + stage / 2 inside a one-pixel border: stage 4 gives a 6-pixel
        // square in an 8-pixel one. Capitals are white with a warning-coloured border.
        for (SettlementInfo s : data.settlements()) {
            BlockPos c = BlockPos.of(s.center());
            int x = mx(c.getX() + 0.5), y = my(c.getZ() + 0.5), r = 1 + s.stage() / 2;
            g.fill(x - r - 1, y - r - 1, x + r + 1, y + r + 1, s.capital() ? WARN : 0xFF000000);
            g.fill(x - r, y - r, x + r, y + r, s.capital() ? 0xFFFFFFFF : 0xFF000000 | lift(s.color()));
        }
        long t3 = System.nanoTime();
        for (PhoneDataPayload.RuinMark r : data.legacy().ruins()) {
            BlockPos p = BlockPos.of(r.pos());
            int x = mx(p.getX() + 0.5), y = my(p.getZ() + 0.5), c = 0xFF000000 | r.color();
            // Landmarks draw with arms twice as long.
            int k = r.landmark() ? 2 : 1;
            // Memorials are a plus sign; other ruins a diagonal cross.
            if (r.memorial()) {
                g.fill(x - k, y, x + k + 1, y + 1, c);
                g.fill(x, y - k, x + 1, y + k + 1, c);
            } else {
                for (int d = -k; d <= k; d++) {
                    g.fill(x + d, y + d, x + d + 1, y + d + 1, c);
                    g.fill(x + d, y - d, x + d + 1, y - d + 1, c);
                }
            }
        }
        long t4 = System.nanoTime();
        markers(g, partialTick);
        long t5 = System.nanoTime();
        labels(g);
        long t6 = System.nanoTime();
        g.disableScissor();
        if (opsWar != null) opsPanel(g);
        // The button shows whenever a war qualifies: outside the ops view it switches in, inside
        // it switches back.
        if (opsWar() != null) {
            g.fill(cx1 - 34, cy0 + 2, cx1 - 2, cy0 + 14, ops ? 0xE0A03028 : 0xE0303640);
            String label = I18n.get(ops ? "meldenix.phone.map_all" : "meldenix.phone.ops");
            // Centred on cx1 - 18, the middle of the button's rectangle.
            small(g, fit(label, 30), cx1 - 18 - swidth(fit(label, 30)) / 2, cy0 + 5, TEXT);
        }
        perfMap[0] += t1 - t0;
        perfMap[1] += t2 - t1;
        perfMap[2] += t3 - t2;
        perfMap[3] += t4 - t3;
        perfMap[4] += t5 - t4;
        perfMap[5] += t6 - t5;
        // Only the timed parts are returned; render books the rest of the frame separately.
        return t6 - t0;
    }

    /** Fallout zones, alliance blocs, and each siege's staging point, front and target. */
    private void markers(GuiGraphics g, float partialTick) {
        for (PhoneDataPayload.ZoneInfo z : data.legacy().strategic().zones()) {
            BlockPos c = BlockPos.of(z.center());
            // Zone radius in blocks times the scale, at least 2 pixels.
            int x = mx(c.getX() + 0.5), y = my(c.getZ() + 0.5), r = Math.max(2, (int) (z.radius() * mapScale));
            for (int dy = -r; dy <= r; dy++) {
                // A filled disc drawn one scanline at a time with half-width sqrt(r² - dy²): r 5
                // gives half-widths 0, 3, 4, 4, 4, 5 from the edge to the middle.
                int dx = (int) Math.sqrt((double) r * r - (double) dy * dy);
                g.fill(x - dx, y + dy, x + dx + 1, y + dy + 1, 0x40C8F060);
            }
            ring(g, x, y, r, 0xFFC8F060);
        }
        for (int[] bloc : data.union().blocs()) {
            for (int i = 1; i < bloc.length; i++) {
                // Blocs are drawn as a chain between consecutive members' capitals; a member
                // without a known capital breaks the chain at its links.
                int[] a = capital(bloc[i - 1]), b = capital(bloc[i]);
                if (a != null && b != null) line(g, a[0], a[1], b[0], b[1], 0xA0FFFFFF, 2);
            }
        }
        float time = ticks + partialTick;
        for (WarInfo w : data.wars()) {
            boolean focus = w == opsWar;
            for (SiegeInfo s : w.sieges()) {
                BlockPos t = BlockPos.of(s.center()), st = BlockPos.of(s.staging());
                int tx = mx(t.getX() + 0.5), ty = my(t.getZ() + 0.5);
                int gx = mx(st.getX() + 0.5), gy = my(st.getZ() + 0.5);
                int fx = mx(s.frontX()), fy = my(s.frontZ());
                int c = 0xFF000000 | ClientHud.brighten(color(s.besieger()));
                // Staging to front: solid and two pixels wide for the followed war, dashed for the
                // others.
                line(g, gx, gy, fx, fy, c, focus ? 0 : 3);
                if (focus) line(g, gx + 1, gy, fx + 1, fy, c, 0);
                // Front to target: solid for a siege, dashed for a front.
                line(g, fx, fy, tx, ty, 0xFFFF6050, s.siege() ? 0 : 2);
                g.fill(gx - 2, gy - 2, gx + 2, gy + 2, c);
                if (s.siege()) ring(g, tx, ty, focus ? 6 : 4, 0xFFFF5040);
                // A yellow cross marks the front.
                g.fill(fx - 1, fy - 3, fx + 2, fy + 4, 0xFFFFD84A);
                g.fill(fx - 3, fy - 1, fx + 4, fy + 2, 0xFFFFD84A);
                if (s.sea() != 0) {
                    BlockPos sea = BlockPos.of(s.sea());
                    int sx = mx(sea.getX() + 0.5), sy = my(sea.getZ() + 0.5);
                    line(g, sx, sy, tx, ty, 0xFF4A90D8, 2);
                    g.fill(sx - 2, sy - 2, sx + 3, sy + 3, 0xFF4A90D8);
                }
                if (focus) {
                    // A pulse runs from the staging point to the front, so the advance reads.
                    float f = time % 40 / 40f;
                    // The pulse repeats every 40 ticks, two seconds at the game's 20 ticks a
                    // second; partialTick smooths it between ticks, and at time 50 it is a quarter
                    // of the way along.
                    int px = gx + (int) ((fx - gx) * f), py = gy + (int) ((fy - gy) * f);
                    g.fill(px - 1, py - 1, px + 2, py + 2, 0xFFFFFFFF);
                }
            }
        }
    }

    /** Nation names at their territory's centre; capitals (every town in the ops view) by name. */
    private void labels(GuiGraphics g) {
        for (SettlementInfo s : data.settlements()) {
            // Outside the ops view only capitals and towns of stage 3 or more are named.
            if (!s.capital() && s.stage() < 3 && opsWar == null) continue;
            BlockPos c = BlockPos.of(s.center());
            String name = fit(s.name(), 70);
            small(g, name, mx(c.getX() + 0.5) + 4, my(c.getZ() + 0.5) - 3, s.capital() ? 0xFFFFF0C0 : 0xFFD8DCE0);
        }
        // The ops view shows each siege's progress beside its front and no nation names.
        if (opsWar != null) {
            for (SiegeInfo s : opsWar.sieges()) {
                String p = pct0(s.progress());
                small(g, p, mx(s.frontX()) + 5, my(s.frontZ()) + 3, WARN);
            }
            return;
        }
        for (int i = 0; i < nationLabels.size(); i += 3) {
            NationInfo n = nations.get(nationLabels.getInt(i));
            if (n == null) continue;
            String name = fit(n.name(), 120, true);
            g.drawString(font, name, nationLabels.getInt(i + 1) - font.width(name) / 2, nationLabels.getInt(i + 2) - 4,
                    nationColor(n.id()));
        }
    }

    /** The ops view's key: the war, and per siege its besieger, target, progress and tactics. */
    private void opsPanel(GuiGraphics g) {
        WarInfo w = opsWar;
        List<String> lines = new ArrayList<>();
        lines.add(I18n.get("meldenix.phone.versus", nationName(w.sideA().length > 0 ? w.sideA()[0] : -1),
                nationName(w.sideB().length > 0 ? w.sideB()[0] : -1)));
        for (SiegeInfo s : w.sieges()) {
            lines.add(I18n.get("meldenix.phone.ops_line", nationName(s.besieger()), s.target(), pct0(s.progress()),
                    I18n.get(s.siege() ? "meldenix.phone.siege" : "meldenix.phone.front"),
                    tacticName(s.tacticA()), tacticName(s.tacticD()))
                    + (s.sea() != 0 ? " · " + I18n.get("meldenix.phone.naval") : ""));
        }
        // Lines are cut to two thirds of the map width, and the box fits the widest, 8 pixels a
        // line.
        int maxW = (cx1 - cx0) * 2 / 3, tw = 0;
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, fit(lines.get(i), maxW));
            tw = Math.max(tw, swidth(lines.get(i)));
        }
        g.fill(cx0 + 2, cy0 + 2, cx0 + tw + 10, cy0 + 6 + lines.size() * 8, 0xC0101114);
        // The first line, the war itself, is drawn in the bad colour.
        for (int i = 0; i < lines.size(); i++) small(g, lines.get(i), cx0 + 6, cy0 + 5 + i * 8, i == 0 ? BAD : TEXT);
    }

    private int[] capital(int nation) {
        NationInfo n = nations.get(nation);
        SettlementInfo s = n == null ? null : towns.get(n.capitalId());
        // No point when the nation or its capital is missing from the snapshot.
        if (s == null) return null;
        BlockPos c = BlockPos.of(s.center());
        return new int[]{mx(c.getX() + 0.5), my(c.getZ() + 0.5)};
    }

    /** A one-pixel line; dash > 0 leaves gaps of that many pixels. */
    private static void line(GuiGraphics g, int ax, int ay, int bx, int by, int color, int dash) {
        // Steps follow the longer axis, so each step moves one pixel along it.
        int steps = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
        if (steps > 4000) return; // far off screen
        for (int i = 0; i <= steps; i++) {
            // With dash 3, steps 3 to 5, 9 to 11 and so on are skipped.
            if (dash > 0 && i / dash % 2 == 1) continue;
            // Integer interpolation; steps 0 draws the single start pixel.
            int x = ax + (steps == 0 ? 0 : (bx - ax) * i / steps), y = ay + (steps == 0 ? 0 : (by - ay) * i / steps);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    private static void ring(GuiGraphics g, int x, int y, int r, int color) {
        // At least 12 dots, six per pixel of radius, each rounded to the nearest pixel on the
        // circle.
        int n = Math.max(12, r * 6);
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            int px = x + (int) Math.round(Math.cos(a) * r), py = y + (int) Math.round(Math.sin(a) * r);
            g.fill(px, py, px + 1, py + 1, color);
        }
    }

    // ---- Names, numbers and text --------------------------------------------------------------

    private String nationName(int id) {
        NationInfo n = nations.get(id);
        return n == null ? I18n.get("meldenix.phone.unknown") : n.name();
    }

    private String names(int[] ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(nationName(id));
        return String.join(", ", out);
    }

    private int color(int id) {
        NationInfo n = nations.get(id);
        // Unknown nations get a neutral grey.
        return n == null ? 0x8A8F98 : n.color();
    }

    /** A nation's colour, lifted so it reads as text on the dark screen. */
    private int nationColor(int id) {
        return 0xFF000000 | ClientHud.brighten(color(id));
    }

    private static String goodName(int ordinal) {
        return I18n.get("meldenix.good." + Good.ALL[ordinal].key());
    }

    private static String currencyName(int unit) {
        // floorMod maps any unit number, negatives included, into 0..UNITS-1 for the key.
        return I18n.get("meldenix.phone.currency." + Math.floorMod(unit, Currency.UNITS));
    }

    private static String tacticName(int ordinal) {
        Tactic t = Tactic.of(ordinal);
        return t == null ? "—" : named("tactic", t.key());
    }

    /** A value's name under a key family, or the value itself where no translation exists. */
    private static String named(String family, String value) {
        String key = "meldenix.phone." + family + "." + value;
        // Without a translation the raw value is shown with underscores as spaces: "some_value"
        // reads "some value".
        return I18n.exists(key) ? I18n.get(key) : value.replace('_', ' ');
    }

    private static float at(float[] values, int i) {
        // Missing trailing entries read as 0, for arrays shorter than Good.COUNT.
        return i < values.length ? values[i] : 0;
    }

    static String num(double v) {
        // 2,500,000 gives 2.5M, 12,345 gives 12.3k, 150.4 gives 150, 7 gives 7, 12.5 gives 12.5
        // and 3.14159 gives 3.14. The k suffix starts at ten thousand, so 9,999 prints in full.
        double a = Math.abs(v);
        if (a >= 1e9) return String.format(Locale.ROOT, "%.1fB", v / 1e9);
        if (a >= 1e6) return String.format(Locale.ROOT, "%.1fM", v / 1e6);
        if (a >= 1e4) return String.format(Locale.ROOT, "%.1fk", v / 1e3);
        if (a >= 100 || v == Math.rint(v)) return String.format(Locale.ROOT, "%.0f", v);
        return String.format(Locale.ROOT, a >= 10 ? "%.1f" : "%.2f", v);
    }

    private static String signed(double v) {
        // Only positive values get a plus sign; zero and negatives are left as num prints them.
        return (v > 0 ? "+" : "") + num(v);
    }

    private static String pct(double fraction) {
        // A fraction with sign and one decimal: 0.034 gives "+3.4%".
        return String.format(Locale.ROOT, "%+.1f%%", fraction * 100);
    }

    private static String pct0(double fraction) {
        // A whole percent without sign: 0.256 gives "26%".
        return String.format(Locale.ROOT, "%.0f%%", fraction * 100);
    }

    private int width(String s, boolean big) {
        return big ? font.width(s) : swidth(s);
    }

    /** Width of text drawn small (three quarters size). */
    private int swidth(String s) {
        // Small text is drawn at three quarters size; rounding up keeps measured text from
        // spilling past its limit.
        return (int) Math.ceil(font.width(s) * 0.75f);
    }

    private String fit(String s, int maxPx) {
        return fit(s, maxPx, false);
    }

    /** The text, cut with an ellipsis to fit the width. */
    private String fit(String s, int maxPx, boolean big) {
        if (s.isEmpty() || width(s, big) <= maxPx) return s;
        // Binary search for the longest prefix that still fits with an ellipsis; the upper mid
        // keeps the loop moving when lo and hi are adjacent.
        int lo = 0, hi = s.length();
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (width(s.substring(0, mid) + "…", big) <= maxPx) lo = mid;
            else hi = mid - 1;
        }
        // When not even one character fits beside the ellipsis, the result is empty.
        return lo == 0 ? "" : s.substring(0, lo) + "…";
    }

    /** Word-wraps small text to the width; a word wider than a line is broken anywhere. */
    private List<String> wrap(String text, int maxPx) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Words are split on single spaces, so runs of spaces give empty words.
        for (String word : text.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (swidth(next) <= maxPx) {
                line.setLength(0);
                line.append(next);
                continue;
            }
            // A word that does not fit closes the current line.
            if (line.length() > 0) lines.add(line.toString());
            line.setLength(0);
            // A word too wide for any line is cut into the longest prefixes that fit, at least one
            // character each; the rest carries on as the start of a new line.
            while (swidth(word) > maxPx && word.length() > 1) {
                int n = word.length() - 1;
                while (n > 1 && swidth(word.substring(0, n)) > maxPx) n--;
                lines.add(word.substring(0, n));
                word = word.substring(n);
            }
            line.append(word);
        }
        // Empty text still gives one empty line, so each entry gets its first row.
        if (line.length() > 0 || lines.isEmpty()) lines.add(line.toString());
        return lines;
    }

    private void text(GuiGraphics g, String s, int x, int y, int color, boolean big) {
        if (big) g.drawString(font, s, x, y, color);
        else small(g, s, x, y, color);
    }

    private void small(GuiGraphics g, String text, int x, int y, int color) {
        ClientHud.small(g, font, text, x, y, color);
    }

    /** Halfway to white: city cells stand out on their own territory. */
    private static int lift(int c) {
        // Each channel goes halfway to 255 by (c + 255) >> 1, so 0x204060 becomes 0x8F9FAF; alpha
        // is dropped and callers add it back.
        return (c >> 16 & 0xFF) + 255 >> 1 << 16 | (c >> 8 & 0xFF) + 255 >> 1 << 8 | (c & 0xFF) + 255 >> 1;
    }

    private static int shade(int c, float k) {
        // Each channel is scaled by k and truncated: 0x80 at 0.72 becomes 0x5C. Alpha is dropped,
        // so callers add it back.
        return (int) ((c >> 16 & 0xFF) * k) << 16 | (int) ((c >> 8 & 0xFF) * k) << 8 | (int) ((c & 0xFF) * k);
    }
}
