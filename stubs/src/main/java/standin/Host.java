// Stand-in for the host program around the mod: what Fabric Loader and the game do for it.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_442;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_746;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import su.ralnetro._g;
import su.ralnetro.iq;

public final class Host {
    public static final class_310 CLIENT = class_310.method_1551();
    private static final Pattern CLIENT_ENTRYPOINT = Pattern.compile("\"client\"\\s*:\\s*\\[\\s*\"([^\"]+)\"");
    private static CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();

    private Host() {
    }

    /** Opens the title screen, then creates the client entrypoint named in fabric.mod.json and starts it. */
    public static void start() throws Exception {
        CLIENT.method_1507(new class_442());
        try (InputStream in = Host.class.getResourceAsStream("/fabric.mod.json")) {
            // Only the first plain string in the "client" array is started, and an entry written
            // in object form is not matched; Fabric Loader starts every client entrypoint listed,
            // in either form.
            Matcher matcher = CLIENT_ENTRYPOINT.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!matcher.find()) throw new IllegalStateException("fabric.mod.json names no client entrypoint");
            ((ClientModInitializer) Class.forName(matcher.group(1)).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
    }

    /** One client tick: queued tasks, the screen's tick, then END_CLIENT_TICK. */
    public static void tick() {
        // No START_CLIENT_TICK is fired here, unlike Fabric, which fires it at the start of each
        // client tick.
        CLIENT.runTasks();
        if (CLIENT.field_1755 != null) CLIENT.field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
    }

    public static class_746 join(String name) {
        class_634 handler = new class_634();
        class_638 world = new class_638(new class_5321("minecraft:overworld"));
        class_746 player = new class_746(name, handler);
        player.world = world;
        world.entities.add(player);
        handler.playerList.put(player.method_5667(), new class_640(player.method_7334()));
        CLIENT.networkHandler = handler;
        CLIENT.field_1687 = world;
        CLIENT.field_1724 = player;
        CLIENT.method_1507(null);
        // Fabric registers client commands for each connection.
        dispatcher = new CommandDispatcher<>();
        // The registry access argument is null here, where Fabric passes a real command registry
        // access.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, new PacketSender() { }, CLIENT);
        return player;
    }

    public static void leave() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(CLIENT.method_1562(), CLIENT);
        CLIENT.field_1724 = null;
        CLIENT.field_1687 = null;
        CLIENT.networkHandler = null;
        CLIENT.method_1507(new class_442());
    }

    /** Another listed player, three blocks ahead of us. */
    public static class_1657 addPlayer(String name) {
        class_1657 player = new class_1657(name);
        player.world = CLIENT.field_1687;
        player.z = 3.0;
        CLIENT.field_1687.entities.add(player);
        CLIENT.method_1562().playerList.put(player.method_5667(), new class_640(player.method_7334()));
        return player;
    }

    public static class_1297 find(String name) {
        if (CLIENT.field_1687 == null) return null;
        for (class_1297 entity : CLIENT.field_1687.entities) if (entity.name.equalsIgnoreCase(name)) return entity;
        return null;
    }

    public static int command(String line) throws CommandSyntaxException {
        return dispatcher.execute(line, new FabricClientCommandSource() { });
    }

    public static _g module(String name) {
        for (_g module : iq.a.L()) if (module.U().equalsIgnoreCase(name)) return module;
        throw new IllegalArgumentException("no module " + name);
    }

    /** Calls a mixin handler where Mixin would inject it; the mixin is an instance of a subclass. */
    public static void hook(Object mixin, String name, Object... args) throws Exception {
        for (Method method : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (!method.getName().equals(name)) continue;
            Object[] full = Arrays.copyOf(args, args.length + 1);
            // The CallbackInfo is always built non-cancellable, whatever cancellable value the
            // handler's @Inject declares, unlike Mixin, which follows that setting.
            full[args.length] = new CallbackInfo(name, false);
            method.setAccessible(true);
            method.invoke(mixin, full);
            return;
        }
        throw new NoSuchMethodException(name);
    }
}
