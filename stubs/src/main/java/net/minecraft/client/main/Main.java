/*
 * Minecraft's Main parses many launch options and then hands over to the client's render loop;
 * this one reads only --gameDir, creates a world when the title screen opened none, and then
 * either ticks by itself or turns console lines into player input.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's {@code Main}: starts single-player with the mods on the classpath. It starts the
 * client (which loads the mods and posts the registration events), opens the title screen and, unless a
 * listener opened a world from there, creates a new creative world and joins it as its operator. Then it reads
 * lines from standard input: a line starting with {@code /} is a command typed in chat; the other lines are
 * what a player does at the keyboard and mouse ({@code help} lists them). Chat and action-bar lines print as
 * they arrive. With {@code -Dmeldenix.autotest=true} it runs the game loop by itself until the game stops.
 * Argument: {@code --gameDir <dir>} (default: the working directory), where saves and screenshots go.
 */
public final class Main {
    public static final long SEED = 20261016L;
    private static final Map<String, Integer> KEYS = Map.of("escape", 256, "enter", 257, "tab", 258,
            "backspace", 259, "delete", 261, "right", 262, "left", 263, "down", 264, "up", 265);
    private static final String HELP = """
            /<command>                 run a command as the player
            tick [n]                   run n game ticks (default 1)
            give <item|empty> [count] [off]   put a stack in the main (or off) hand
            use [x y z [face]]         use the held item on a block's face (default up), or in the air
            break x y z                break a block
            tp x y z [dimension]       teleport (dimension: minecraft:overworld, minecraft:the_nether)
            respawn                    respawn at the world spawn
            frame                      draw one frame and print what it drew
            screen                     print the open screen's text
            click x y | type <text> | key [ctrl+]<escape|enter|tab|backspace|delete|left|right|up|down|letter|code>
            scroll <amount> [x y]      scroll the mouse wheel over the screen
            save | reload | quit | help""";

    private final Minecraft mc;
    private final PrintStream out;

    public Main(Minecraft mc, PrintStream out) {
        this.mc = mc;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        int dir = Arrays.asList(args).indexOf("--gameDir");
        Minecraft mc = start(new File(dir >= 0 && dir + 1 < args.length ? args[dir + 1] : "."));
        if (Boolean.getBoolean("meldenix.autotest")) {
            while (mc.isRunning()) mc.runTick(true);
        } else {
            Main console = new Main(mc, System.out);
            console.where();
            console.printMessages();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            boolean echo = System.console() == null;
            for (String line; mc.isRunning() && (line = in.readLine()) != null; ) {
                if (echo && !line.isBlank()) System.out.println("> " + line);
                console.run(line.strip());
            }
        }
        mc.destroy();
    }

    /**
     * Starts the game as a player does: the client (mods loaded, registration posted), the title screen, and,
     * unless the title screen's listeners opened a world, a new one in {@code <gameDir>/saves}.
     */
    public static Minecraft start(File gameDir) {
        Minecraft mc = new Minecraft(gameDir);
        mc.setScreen(null);
        mc.runAllTasks();
        // Minecraft opens no world by itself at startup; here a creative, peaceful one is made,
        // and its name gains a number in brackets, New World (1), (2) and so on, until no save
        // folder of that name exists.
        if (mc.level == null) {
            String name = "New World";
            for (int i = 1; new File(gameDir, "saves/" + name).exists(); i++) name = "New World (" + i + ")";
            mc.createWorldOpenFlows().createFreshLevel(name, new LevelSettings(name, GameType.CREATIVE, false,
                    Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(SEED, false, false), WorldPresets::createNormalWorldDimensions, mc.screen);
        }
        return mc;
    }

    /** Runs one input line; prints what it showed and the messages that arrived. */
    public void run(String line) {
        String[] a = line.split("\\s+");
        try {
            if (line.startsWith("/")) {
                server().getCommands().performPrefixedCommand(player().createCommandSourceStack(), line);
            } else {
                verb(a[0], a);
            }
        } catch (RuntimeException e) {
            out.println("error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        if (server() != null) server().runAllTasks(); // what each side sent the other is handled
        mc.runAllTasks();
        printMessages();
    }

    private void verb(String verb, String[] a) {
        switch (verb) {
            case "" -> { }
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n && mc.isRunning(); i++) {
                    mc.runTick(false);
                    printMessages();
                }
                if (mc.isPaused()) out.println("(paused while " + screenName() + " is open)");
            }
            case "give" -> {
                ItemStack stack = a[1].equals("empty") ? ItemStack.EMPTY
                        : new ItemStack(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1);
                player().setItemInHand(List.of(a).contains("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, stack);
                mc.player.sync(); // picked in the creative menu: the client holds it at once
            }
            case "use" -> use(a.length >= 4 ? new BlockPos(i(a[1]), i(a[2]), i(a[3])) : null,
                    a.length >= 5 ? Direction.valueOf(a[4].toUpperCase()) : Direction.UP);
            case "break" -> player().serverLevel().destroyBlock(new BlockPos(i(a[1]), i(a[2]), i(a[3])), false);
            case "tp" -> {
                ServerLevel level = a.length > 4 ? level(a[4]) : player().serverLevel();
                player().teleportTo(level, d(a[1]), d(a[2]), d(a[3]), player().getYRot(), player().getXRot());
                where();
            }
            case "respawn" -> {
                server().getPlayerList().respawn(player(), false);
                where();
            }
            case "frame" -> out.print(mc.gameRenderer.render(DeltaTracker.ZERO).summary());
            case "screen" -> printScreen();
            case "click" -> {
                Screen s = screen();
                s.mouseClicked(d(a[1]), d(a[2]), 0);
                s.mouseReleased(d(a[1]), d(a[2]), 0);
            }
            case "type" -> {
                Screen s = screen();
                String text = String.join(" ", Arrays.copyOfRange(a, 1, a.length));
                for (char c : text.toCharArray()) s.charTyped(c, 0);
            }
            case "key" -> {
                String key = a[1].toLowerCase().replace("ctrl+", "");
                int code = KEYS.containsKey(key) ? KEYS.get(key) : key.length() == 1 ? Character.toUpperCase(key.charAt(0)) : i(key);
                screen().keyPressed(code, 0, a[1].toLowerCase().startsWith("ctrl+") ? 2 : 0);
            }
            case "scroll" -> screen().mouseScrolled(a.length > 3 ? d(a[2]) : Minecraft.GUI_WIDTH / 2.0,
                    a.length > 3 ? d(a[3]) : Minecraft.GUI_HEIGHT / 2.0, 0, d(a[1]));
            case "save" -> {
                server().saveAll();
                out.println("Saved the world");
            }
            case "reload" -> {
                String name = server().getWorldPath().getFileName().toString();
                mc.disconnect(null);
                mc.runAllTasks();
                mc.createWorldOpenFlows().openWorld(name, () -> out.println("No world named " + name));
                out.println("Reopened " + name);
                where();
            }
            case "quit" -> mc.stop();
            case "help" -> out.println(HELP);
            default -> out.println("Unknown input: " + verb + " (help lists what you can do)");
        }
    }

    /**
     * Uses the held item as the game does, with the main hand, then the off hand if that did nothing: on the
     * client, then on the server (as the use arrives there).
     */
    private void use(BlockPos pos, Direction face) {
        for (InteractionHand hand : InteractionHand.values()) {
            boolean acted = false;
            // Both the client and the server player use the stack here, one call each; in
            // Minecraft the client sends the use to the server as a packet, and the server handles
            // it on its own side.
            for (Player p : List.<Player>of(mc.player, player())) {
                ItemStack stack = p.getItemInHand(hand);
                InteractionResult result = pos == null ? stack.use(p.level(), p, hand).getResult()
                        : stack.useOn(new UseOnContext(p, hand, new BlockHitResult(new Vec3(pos.getX() + 0.5
                        + face.getStepX() / 2.0, pos.getY() + 0.5 + face.getStepY() / 2.0, pos.getZ() + 0.5
                        + face.getStepZ() / 2.0), face, pos, false)));
                acted |= result != InteractionResult.PASS && result != InteractionResult.FAIL;
            }
            if (acted) return;
        }
    }

    /** Prints the chat and action-bar lines shown to the player since the last call. */
    public void printMessages() {
        if (server() == null) return;
        for (ServerPlayer.Message m : player().messages()) {
            out.println((m.actionBar() ? "[action bar] " : "[chat] ") + m.text().getString());
        }
        player().messages().clear();
    }

    private void printScreen() {
        out.println("screen " + screenName());
        if (mc.screen == null) return;
        GuiGraphics g = new GuiGraphics(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        mc.screen.render(g, -1, -1, 0);
        for (GuiGraphics.Op op : g.ops()) {
            if (op instanceof GuiGraphics.Text t) out.printf("%.0f,%.0f %s%n", t.x(), t.y(), t.text());
        }
    }

    private void where() {
        ServerPlayer p = player();
        out.printf("%s at %.1f %.1f %.1f in %s%n", p.getScoreboardName(), p.getX(), p.getY(), p.getZ(),
                p.serverLevel().dimension().location());
    }

    private String screenName() {
        return mc.screen == null ? "none" : mc.screen.getClass().getSimpleName();
    }

    private Screen screen() {
        if (mc.screen == null) throw new IllegalStateException("no screen is open");
        return mc.screen;
    }

    private MinecraftServer server() {
        return mc.getSingleplayerServer();
    }

    private ServerPlayer player() {
        return server().getPlayerList().getPlayers().get(0);
    }

    private ServerLevel level(String id) {
        for (var key : List.of(Level.OVERWORLD, Level.NETHER)) {
            if (key.location().toString().equals(id)) return server().getLevel(key);
        }
        throw new IllegalArgumentException("no dimension " + id);
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == null) throw new IllegalArgumentException("no item " + id);
        return item;
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }
}
