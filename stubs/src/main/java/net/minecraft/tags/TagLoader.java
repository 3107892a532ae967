/*
 * Builds a tag from its built-in set plus every matching classpath JSON; unlike Minecraft, which
 * fails a tag naming an unknown required id, this stub ignores the required flag and drops unknown
 * ids.
 */
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's {@code TagLoader}: reads {@code data/<ns>/tags/<dir>/<path>.json} from every
 * classpath root ({@code {"values": ["ns:id", "#ns:other_tag", {"id": ...}]}}), joined with the entries
 * the game gives in code. Ids that name nothing in the registry are skipped.
 */
final class TagLoader {
    private TagLoader() {}

    static <T> Set<T> load(Registry<T> registry, String dir, ResourceLocation tag, Map<ResourceLocation, Set<T>> builtIn) {
        Set<T> out = new HashSet<>(builtIn.getOrDefault(tag, Set.of()));
        String path = "data/" + tag.getNamespace() + "/tags/" + dir + "/" + tag.getPath() + ".json";
        try {
            for (URL url : Collections.list(TagLoader.class.getClassLoader().getResources(path))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                    for (JsonElement e : json.getAsJsonArray("values")) {
                        String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (id.startsWith("#")) {
                            out.addAll(load(registry, dir, ResourceLocation.parse(id.substring(1)), builtIn));
                        } else if (registry.containsKey(ResourceLocation.parse(id))) {
                            out.add(registry.get(ResourceLocation.parse(id)));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read tag " + path, e);
        }
        return out;
    }
}
