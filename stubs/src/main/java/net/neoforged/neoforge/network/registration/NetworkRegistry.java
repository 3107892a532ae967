package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Stand-in for NeoForge's {@code NetworkRegistry}: the registered payload types, and the connection between the
 * integrated server and its client. Every payload sent is encoded with its registered codec into a buffer and
 * decoded again before the handler of the receiving side runs with the decoded copy.
 *
 * <p>The client side is hooked in here: a client-bound handler runs at once (as on the network thread), and the
 * work it enqueues goes to {@link #clientExecutor}. By default that work waits in a queue until
 * {@link #runClientWork()}; the client sets {@code clientExecutor} to its own task queue and {@link #clientPlayer}
 * to its player.
 */
public final class NetworkRegistry {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec,
                                                                IPayloadHandler<T> handler) {}

    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new HashMap<>();
    private static final Queue<Runnable> CLIENT_WORK = new ArrayDeque<>();

    /** Where client-bound handlers' enqueued work goes (default: a queue drained by {@link #runClientWork()}). */
    public static Consumer<Runnable> clientExecutor = CLIENT_WORK::add;
    /** The client's player, handed to client-bound handlers as {@code context.player()}. */
    public static Supplier<Player> clientPlayer = () -> null;

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {
        Map<ResourceLocation, Registration<?>> map = toClient ? TO_CLIENT : TO_SERVER;
        if (map.containsKey(type.id())) throw new IllegalStateException("Duplicate payload registration: " + type.id());
        map.put(type.id(), new Registration<>(codec, handler));
    }

    /** Runs the client work waiting in the default queue; returns how many tasks ran. */
    public static int runClientWork() {
        int n = 0;
        for (Runnable task; (task = CLIENT_WORK.poll()) != null; n++) task.run();
        return n;
    }

    /** Sends a payload to the client of the player. */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        deliver(TO_CLIENT, payload, new IPayloadContext() {
            @Override public Player player() { return clientPlayer.get(); }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return enqueue(clientExecutor, task); }
        });
    }

    /** Sends a payload from the client to the server, as the player. */
    public static void sendToServer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(TO_SERVER, payload, new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return enqueue(player.getServer()::execute, task); }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<ResourceLocation, Registration<?>> map,
                                                                CustomPacketPayload payload, IPayloadContext context) {
        Registration<T> reg = (Registration<T>) map.get(payload.type().id());
        if (reg == null) throw new IllegalStateException("Attempted to send unregistered payload: " + payload.type().id());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            reg.codec().encode(buf, (T) payload);
            T decoded = reg.codec().decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            }
            reg.handler().handle(decoded, context);
        } finally {
            buf.release();
        }
    }

    /** Queues the task and gives a future completed when it has run; a failure is also rethrown to the queue. */
    private static CompletableFuture<Void> enqueue(Consumer<Runnable> executor, Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        executor.accept(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }
}
