package com.meldenix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dev automation started as a developer starts it: the game with {@code -Dmeldenix.autotest=true}, in a
 * working directory holding {@code autotest_from.txt}. It runs in a JVM of its own, as its switch and state
 * are read once per run.
 */
class DevAutoTestTest {
    /**
     * Marks the automation's lines among everything else the game prints.
     */
    private static final String TAG = "[meldenix autotest] ";

    @Test
    void territoryMapRunCreatesItsWorldShowsTheCapturedTownsAndStops(@TempDir Path dir) throws Exception {
        // The file names the run to start.
        Files.writeString(dir.resolve("autotest_from.txt"), "terrmap\n");
        List<String> log = autotest(dir);

        assertEquals("demo founded 2 nations at BlockPos{x=0, y=67, z=0}", log.get(0));
        assertTrue(log.get(1).startsWith("terr map: west "), log.get(1));
        List<String> rows = log.stream().filter(l -> l.startsWith("terr |")).toList();
        String map = String.join("", rows);
        // Both nations hold land, and the two towns the east took are marked inside its territory.
        assertTrue(map.contains("W") && map.contains("E"), map);
        assertEquals(2, map.chars().filter(c -> c == '*').count(), map);
        for (String row : rows) {
            int at = row.indexOf('*');
            // A * marks a captured town, so the cell beside it on the row must be the east's E.
            if (at >= 0) assertTrue(row.charAt(at - 1) == 'E' || row.charAt(at + 1) == 'E', row);
        }
        assertEquals(List.of("Saved screenshot as meldenix_terr_map.png", "done (terrmap)"),
                log.subList(log.size() - 2, log.size()));

        // The screenshot shows the phone open on its map.
        Path shots = dir.resolve("screenshots");
        assertTrue(Files.size(shots.resolve("meldenix_terr_map.png")) > 0);
        String frame = Files.readString(shots.resolve("meldenix_terr_map.txt"));
        assertTrue(frame.contains("screen PhoneScreen") && frame.contains(": Map\n"), frame);
    }

    /** Runs the game in {@code dir} until it stops by itself; returns the automation's log lines. */
    private static List<String> autotest(Path dir) throws IOException, InterruptedException {
        // Uses the same Java and class path as the test, so the child process runs the same game
        // and classes.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dmeldenix.autotest=true", "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main", "--gameDir", dir.toString())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("game.log").toFile())
                .start();
        // Gives up after two minutes instead of hanging the build; a killed game then fails the
        // check below.
        boolean stopped = game.waitFor(120, TimeUnit.SECONDS);
        if (!stopped) game.destroyForcibly();
        List<String> out = Files.readAllLines(dir.resolve("game.log"), StandardCharsets.UTF_8);
        // The game's whole output becomes the message, so a failed run shows what went wrong.
        assertTrue(stopped && game.exitValue() == 0, String.join("\n", out));
        // Keeps only the tagged lines and cuts everything up to and including the tag, so they
        // compare without the log's own prefix.
        return out.stream().filter(l -> l.contains(TAG)).map(l -> l.substring(l.indexOf(TAG) + TAG.length())).toList();
    }
}
