/*
 * Lets the player pick a nation name and design a flag, then sends both with the stored block
 * position to the server in a FoundNationPayload. The name, pattern, emblem, four colors and
 * selected slot live in fields that widget callbacks change and that render reads every frame to
 * draw the preview. init computes the layout fields that render, renderBackground and mouseClicked
 * all reuse. Palette clicks are handled in mouseClicked rather than by widgets, so their hit boxes
 * must match the swatches drawn in render.
 */
package com.meldenix.client;

import com.meldenix.Names;
import com.meldenix.civ.Flag;
import com.meldenix.civ.NameGenerator;
import com.meldenix.network.FoundNationPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.network.PacketDistributor;

/** The founding screen: a flag designer. Name on top, a preview, a pattern/emblem cycler,
 *  four independently colored slots and a color palette. The layout is absolute and self-sized. */
public class NationDesignScreen extends Screen {

	/**
	 * Index i labels slot button i and names the entry colors[i] that it edits.
	 */
	private static final String[] SLOT_KEYS = {
			"meldenix.design.color1", "meldenix.design.color2",
			"meldenix.design.color3", "meldenix.design.emblem_color"};

	private final BlockPos pos;
	private final RandomSource random = RandomSource.create();
	private EditBox nameBox;
	private String name;
	private int pattern;
	private int emblem;
	private final int[] colors = new int[4];  // c1, c2, c3, emblem color
	/**
	 * Index into colors that palette clicks overwrite; only the slot buttons change it, to 0
	 * through 3.
	 */
	private int slot;
	private final Button[] slotButtons = new Button[4];

	/**
	 * Layout geometry, recomputed in init on every open or resize and read by the render and click
	 * code.
	 */
	private int x0;
	private int y0;
	private int w;
	private int h;
	private int previewX;
	private int previewY;
	private int previewW;
	private int previewH;
	private int paletteX;
	private int paletteY;

	private static final int SWATCH = 14;

	public static void open(BlockPos pos) {
		Minecraft.getInstance().setScreen(new NationDesignScreen(pos));
	}

	private NationDesignScreen(BlockPos pos) {
		super(Component.translatable("meldenix.design.title"));
		this.pos = pos;
		// The name is kept in a field rather than only in the edit box because init rebuilds the
		// box and refills it from this field.
		this.name = Names.local(NameGenerator.generate(random));
		randomFlag();
	}

	private void randomFlag() {
		// A palette color is picked first and handed to Flag.random, which builds the rest of the
		// design.
		Flag f = Flag.random(random, Flag.PALETTE[random.nextInt(Flag.PALETTE.length)]);
		pattern = f.pattern();
		emblem = f.emblem();
		colors[0] = f.c1();
		colors[1] = f.c2();
		colors[2] = f.c3();
		colors[3] = f.emblemColor();
	}

	private Flag flag() {
		return new Flag(pattern, colors[0], colors[1], colors[2], emblem, colors[3]);
	}

	@Override
	protected void init() {
		// With a 400x300 window, w=300, h=214, x0=50 and y0=43.
		w = Math.min(width - 16, 300);
		h = Math.min(height - 4, 214);
		x0 = (width - w) / 2;
		y0 = (height - h) / 2;
		int inner = x0 + 10;

		// Name row.
		this.nameBox = new EditBox(font, inner, y0 + 30, w - 20 - 52, 18,
				Component.translatable("meldenix.design.name"));
		nameBox.setMaxLength(16);
		nameBox.setValue(name);
		nameBox.setResponder(v -> this.name = v);
		addRenderableWidget(nameBox);
		addRenderableWidget(Button.builder(Component.translatable("meldenix.design.random"), b -> {
			name = Names.local(NameGenerator.generate(random));
			nameBox.setValue(name);
		}).bounds(x0 + w - 10 - 48, y0 + 29, 48, 20).build());

		// Preview + pattern/emblem cycler.
		this.previewW = Math.min(108, (w - 30) / 2);
		// The preview keeps the flag's aspect ratio, using Flag.H over Flag.W.
		this.previewH = previewW * Flag.H / Flag.W;
		this.previewX = inner;
		this.previewY = y0 + 64;
		// Cycler column to the right of the preview; with w=300, inner=60, previewW=108, so cx=180
		// and cw=340-180=160.
		int cx = previewX + previewW + 12;
		int cw = (x0 + w - 10) - cx;
		addRenderableWidget(Button.builder(Component.literal("◀"),
				b -> pattern = Math.floorMod(pattern - 1, Flag.PATTERNS))
				.bounds(cx, y0 + 62, 16, 16).build());
		addRenderableWidget(Button.builder(Component.literal("▶"),
				b -> pattern = Math.floorMod(pattern + 1, Flag.PATTERNS))
				.bounds(cx + cw - 16, y0 + 62, 16, 16).build());
		addRenderableWidget(Button.builder(Component.literal("◀"),
				b -> emblem = Math.floorMod(emblem - 1, Flag.EMBLEMS))
				.bounds(cx, y0 + 82, 16, 16).build());
		addRenderableWidget(Button.builder(Component.literal("▶"),
				b -> emblem = Math.floorMod(emblem + 1, Flag.EMBLEMS))
				.bounds(cx + cw - 16, y0 + 82, 16, 16).build());

		// Four color slots.
		int sw = (cw - 6) / 4;
		for (int i = 0; i < 4; i++) {
			final int index = i;
			slotButtons[i] = addRenderableWidget(Button.builder(
					Component.translatable(SLOT_KEYS[i]), b -> slot = index)
					.bounds(cx + i * (sw + 2), y0 + 104, sw, 16).build());
		}
		this.paletteX = cx;
		this.paletteY = y0 + 136;

		// Grow the box if the palette needs more room.
		int by = paletteY + 2 * (SWATCH + 3) + 12;
		h = Math.max(h, by + 28 - y0);

		// Three equal buttons with 4-pixel gaps; w=300 gives bw=90.
		int bw = (w - 20 - 8) / 3;
		addRenderableWidget(Button.builder(Component.translatable("meldenix.design.random_flag"),
				b -> randomFlag()).bounds(inner, by, bw, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("meldenix.design.found"),
				b -> found()).bounds(inner + bw + 4, by, bw, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
				b -> onClose()).bounds(inner + 2 * (bw + 4), by, bw, 20).build());

		setInitialFocus(nameBox);
	}

	private void found() {
		// If the cleaned name is empty, nothing is sent and the screen stays open.
		String clean = FoundNationPayload.clean(name);
		if (clean.isEmpty()) {
			return;
		}
		PacketDistributor.sendToServer(new FoundNationPayload(pos, clean, flag()));
		onClose();
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		super.render(g, mouseX, mouseY, partialTick);
		g.drawCenteredString(font, title, x0 + w / 2, y0 + 8, 0xFFFFFFFF);
		g.drawString(font, Component.translatable("meldenix.design.name"),
				x0 + 10, y0 + 19, 0xFFB8BEC6);

		FlagTextures.draw(g, flag(), previewX, previewY, previewW, previewH);
		String shown = FoundNationPayload.clean(name);
		g.drawCenteredString(font, shown.isEmpty() ? "?" : shown,
				previewX + previewW / 2, previewY + previewH + 6, 0xFFFFE680);

		// Same column math as init, repeated here because the values are not stored.
		int cx = previewX + previewW + 12;
		int cw = (x0 + w - 10) - cx;
		g.drawCenteredString(font,
				Component.translatable("meldenix.design.pattern", pattern + 1, Flag.PATTERNS),
				cx + cw / 2, y0 + 66, 0xFFFFFFFF);
		g.drawCenteredString(font, Component.translatable("meldenix.design.emblem." + emblem),
				cx + cw / 2, y0 + 86, 0xFFFFFFFF);
		for (int i = 0; i < 4; i++) {
			Button b = slotButtons[i];
			int bx0 = b.getX();
			int bx1 = b.getX() + b.getWidth();
			// A color strip sits just below each slot button; a gold border marks the active slot.
			int top = b.getY() + 19;
			int bottom = b.getY() + 24;
			g.fill(bx0 - 1, top - 1, bx1 + 1, bottom + 1, i == slot ? 0xFFFFD84A : 0xFF000000);
			// OR-ing in 0xFF000000 forces full alpha on the RGB color value.
			g.fill(bx0, top, bx1, bottom, 0xFF000000 | colors[i]);
		}

		// Palette: rows of 7.
		for (int i = 0; i < Flag.PALETTE.length; i++) {
			// Swatch i goes to column i%7 and row i/7; for example, i=9 is column 2, row 1, at
			// paletteX+34, paletteY+17.
			int sx = paletteX + (i % 7) * (SWATCH + 3);
			int sy = paletteY + (i / 7) * (SWATCH + 3);
			// A white border marks the swatch that equals the active slot's current color.
			boolean selected = colors[slot] == Flag.PALETTE[i];
			boolean hover = mouseX >= sx && mouseX < sx + SWATCH && mouseY >= sy && mouseY < sy + SWATCH;
			g.fill(sx - 1, sy - 1, sx + SWATCH + 1, sy + SWATCH + 1,
					selected ? 0xFFFFFFFF : (hover ? 0xFFA0A0A0 : 0xFF000000));
			g.fill(sx, sy, sx + SWATCH, sy + SWATCH, 0xFF000000 | Flag.PALETTE[i]);
		}
	}

	@Override
	public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		super.renderBackground(g, mouseX, mouseY, partialTick);
		// The dark border and panel are drawn over the default background but beneath the widgets.
		g.fill(x0 - 2, y0 - 2, x0 + w + 2, y0 + h + 2, 0xFF0A0A0C);
		g.fill(x0, y0, x0 + w, y0 + h, 0xFF2B2D31);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Uses the same grid math as render, so the two must change together; a swatch hit sets
		// the color and consumes the click before the widgets see it.
		for (int i = 0; i < Flag.PALETTE.length; i++) {
			int sx = paletteX + (i % 7) * (SWATCH + 3);
			int sy = paletteY + (i / 7) * (SWATCH + 3);
			if (mouseX >= sx && mouseX < sx + SWATCH && mouseY >= sy && mouseY < sy + SWATCH) {
				colors[slot] = Flag.PALETTE[i];
				return true;
			}
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
