package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for NeoForge's {@code ModLoader} (FML): finds the mods as FML does and starts them, once per run.
 * It scans each classpath location holding a {@code META-INF/neoforge.mods.toml} for classes outside the game's
 * packages, constructs each {@code @Mod} class (its constructor gets the mod bus, the
 * {@link ModContainer} and the {@link Dist} it asks for), registers each {@code @EventBusSubscriber} class's static
 * {@code @SubscribeEvent} methods for this side ({@link Dist#CLIENT}: a client with an integrated server),
 * each by its event type (mod-bus events to the mod bus, the rest to {@link NeoForge#EVENT_BUS}), and posts the
 * registry events ({@link RegisterEvent} per registry, then {@link RegisterPayloadHandlersEvent}). Commands are
 * registered by each server as it starts. The client posts its own mod-bus events through {@link #postModEvent}.
 */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String[] GAME_PACKAGES = {"net/minecraft/", "net/neoforged/", "com/mojang/"};
    private static final Dist DIST = Dist.CLIENT;

    private static IEventBus modBus;
    private static final List<ModContainer> MODS = new ArrayList<>();

    private ModLoader() {}

    /** Loads the mods (the first call; later calls do nothing). */
    public static synchronized void load() {
        if (modBus != null) return;
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        List<Class<?>> classes = new ArrayList<>();
        for (String name : modClassNames()) {
            try {
                classes.add(Class.forName(name, false, ModLoader.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.debug("Skipping {}: {}", name, e.toString());
            }
        }
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null) construct(c, new ModContainer(mod.value()));
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && Arrays.asList(sub.value()).contains(DIST)
                    && (sub.modid().isEmpty() || MODS.stream().anyMatch(m -> m.getModId().equals(sub.modid())))) {
                subscribe(c, sub);
            }
        }
        BuiltInRegistries.REGISTRIES.forEach(registry -> modBus.post(new RegisterEvent(registry)));
        modBus.post(new RegisterPayloadHandlersEvent());
        LOGGER.info("Loaded mods: {}", MODS.stream().map(ModContainer::getModId).toList());
    }

    /** Posts an event on the mod bus (the client's registration events). */
    public static <T extends Event & IModBusEvent> T postModEvent(T event) {
        return modBus.post(event);
    }

    private static void construct(Class<?> modClass, ModContainer container) {
        Constructor<?> ctor = modClass.getConstructors()[0];
        Object[] args = Arrays.stream(ctor.getParameterTypes()).map(t -> t == IEventBus.class ? modBus
                : t == ModContainer.class ? container : t == Dist.class ? DIST : null).toArray();
        try {
            ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + container.getModId(), e);
        }
        MODS.add(container);
    }

    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> c, EventBusSubscriber sub) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent se = m.getAnnotation(SubscribeEvent.class);
            if (se == null) continue;
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method must be static with one Event parameter: " + m);
            }
            Class<Event> type = (Class<Event>) m.getParameterTypes()[0];
            boolean modEvent = sub.bus().length > 0 ? sub.bus()[0] == EventBusSubscriber.Bus.MOD : IModBusEvent.class.isAssignableFrom(type);
            m.setAccessible(true);
            Consumer<Event> call = event -> {
                try {
                    m.invoke(null, event);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException r) throw r;
                    if (e.getCause() instanceof Error err) throw err;
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
            (modEvent ? modBus : NeoForge.EVENT_BUS).addListener(se.priority(), se.receiveCanceled(), type, call);
        }
    }

    /**
     * Binary names of the classes outside the game's packages in each mod location: a classpath directory or jar
     * holding {@code META-INF/neoforge.mods.toml}, as FML finds mods.
     */
    private static List<String> modClassNames() {
        List<String> names = new ArrayList<>();
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources(MODS_TOML))) {
                if (url.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false); // a jar of its own, which may be closed
                    try (JarFile jar = connection.getJarFile()) {
                        jar.stream().forEach(e -> addClass(names, e.getName()));
                    }
                } else {
                    Path root = Path.of(url.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        files.map(f -> root.relativize(f).toString().replace(java.io.File.separatorChar, '/'))
                                .forEach(n -> addClass(names, n));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot scan the mods", e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static void addClass(List<String> names, String file) {
        if (!file.endsWith(".class") || file.endsWith("module-info.class")) return;
        for (String p : GAME_PACKAGES) if (file.startsWith(p)) return;
        names.add(file.substring(0, file.length() - ".class".length()).replace('/', '.'));
    }
}
