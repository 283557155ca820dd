package example;

import com.mojang.authlib.GameProfile;

import dev.zalvatia.catleanplus.autoez.mixin.ChatHudMixin;
import dev.zalvatia.catleanplus.autoez.mixin.ClientPlayNetworkHandlerMixin;
import dev.zalvatia.catleanplus.autoez.mixin.ClientPlayerInteractionManagerMixin;
import dev.zalvatia.catleanplus.features.ClientMessageSettings;
import dev.zalvatia.catleanplus.features.PlusCombatHooks;
import dev.zalvatia.catleanplus.hud.TargetWinChanceHud;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2663;
import net.minecraft.class_2724;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_5321;
import net.minecraft.class_7469;
import net.minecraft.class_7471;
import net.minecraft.class_746;
import net.minecraft.class_7591;
import net.minecraft.class_7827;
import net.minecraft.class_8589;
import su.ralnetro.CriticalAttackGate;
import su.ralnetro._g;
import su.ralnetro._w;
import su.ralnetro.cl;
import su.ralnetro.cq;
import su.ralnetro.cw;
import su.ralnetro.iq;
import su.ralnetro.StandInSetting;
import su.ralnetro.lj;
import standin.Host;

/** The host's part around the mod: reads commands from standard input and drives the stand-ins. */
public final class ConsoleHost {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private static final class_310 CLIENT = class_310.method_1551();
    private static final ChatHudMixin CHAT_HOOKS = new ChatHudMixin() { };
    private static final ClientPlayNetworkHandlerMixin NETWORK_HOOKS = new ClientPlayNetworkHandlerMixin() { };
    private static final ClientPlayerInteractionManagerMixin ATTACK_HOOKS = new ClientPlayerInteractionManagerMixin() { };
    private static final class_338 CHAT_HUD = new class_338();
    private static long nextTickNs;

    private ConsoleHost() {
    }

    /** The host's intro and exit sound; the mod calls its L(long). */
    public static final class HostSound {
        private final String name;

        HostSound(String name) {
            this.name = name;
        }

        public void L(long seed) {
            System.out.println("[sound] " + name + " played (seed " + seed + ")");
        }
    }

    public static void main(String[] args) throws Exception {
        Host.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; CLIENT.running && (line = input.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            try {
                if (!run(line.trim())) break;
            } catch (Exception exception) {
                System.out.println("[error] " + exception);
            }
        }
        System.exit(0);
    }

    static boolean run(String line) throws Exception {
        if (line.startsWith("/")) {
            try {
                Host.command(line.substring(1));
            } catch (com.mojang.brigadier.exceptions.CommandSyntaxException exception) {
                System.out.println("[command] " + exception.getMessage());
            }
            return true;
        }
        List<String> words = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(line);
        while (matcher.find()) words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        String rest = String.join(" ", words.subList(Math.min(words.size(), 2), words.size()));
        switch (words.get(0)) {
            case "tick" -> tick(words.size() > 1 ? Integer.parseInt(words.get(1)) : 1);
            case "render" -> {
                BufferedImage image = new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB);
                if (CLIENT.field_1755 != null) CLIENT.field_1755.method_25394(new class_332(image), 0, 0, 1.0f);
                save(image, words.get(1));
            }
            case "join" -> Host.join(words.get(1));
            case "leave" -> Host.leave();
            case "player" -> Host.addPlayer(words.get(1));
            case "entity" -> {
                class_1297 entity = entity(words.get(1));
                for (String assignment : words.subList(2, words.size())) set(entity, assignment);
            }
            case "attack" -> attack(entity(words.get(1)));
            case "aura" -> aura(entity(words.get(1)));
            case "status" -> {
                class_2663 packet = new class_2663(entity(words.get(1)), Byte.parseByte(words.get(2)));
                CLIENT.method_1562().method_11148(packet);
                Host.hook(NETWORK_HOOKS, "ralnetroPlus$onEntityStatus", packet);
            }
            case "respawn" -> {
                boolean same = words.get(1).equals("same");
                class_2724 packet = new class_2724(new class_8589(same ? CLIENT.field_1687.dimension
                        : new class_5321("minecraft:the_nether")), (byte) (words.contains("keep") ? 3 : 0));
                Host.hook(NETWORK_HOOKS, "ralnetroPlus$onServerRespawn", packet);
                CLIENT.method_1562().method_11117(packet);
                CLIENT.field_1687.dimension = packet.comp_1728().comp_1554();
                CLIENT.field_1724.health = CLIENT.field_1724.maxHealth;
            }
            case "chat" -> {
                String text = "<" + words.get(1) + "> " + rest;
                class_1297 sender = Host.find(words.get(1));
                GameProfile profile = sender instanceof class_1657 player ? player.method_7334() : new class_1657(words.get(1)).method_7334();
                ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(class_2561.method_43470(text), new class_7471(),
                        profile, new class_2556.class_7602(), Instant.now());
                show(text);
            }
            case "system" -> {
                String text = line.substring(line.indexOf(' ') + 1);
                ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(text), false);
                show(text);
            }
            case "profileless" -> {
                class_7827 packet = new class_7827(class_2561.method_43470(line.substring(line.indexOf(' ') + 1)));
                Host.hook(NETWORK_HOOKS, "ralnetroPlus$onProfilelessChat", packet);
                CLIENT.method_1562().method_45724(packet);
                show(packet.comp_1097().getString());
            }
            case "gui" -> gui();
            case "toggle" -> {
                _g module = Host.module(words.get(1));
                module.D(!module.f(0L), 0L);
                System.out.println("[gui] " + module.U() + (module.f(0L) ? " on" : " off"));
            }
            case "setting" -> setting(Host.module(words.get(1)), words.get(2), words.get(3));
            case "bind" -> Host.module(words.get(1)).N(new lj(Integer.parseInt(words.get(2)),
                    words.contains("mouse"), words.contains("hold")), 0L);
            case "hud" -> hud(entity(words.get(1)), words.get(2));
            case "sound" -> {
                HostSound sound = new HostSound(words.get(1));
                if (words.get(1).equals("welcome")) ClientMessageSettings.playWelcome(sound, 1L);
                else ClientMessageSettings.playFarewell(sound, 2L);
            }
            case "quit" -> {
                return false;
            }
            default -> System.out.println("[error] unknown command " + words.get(0));
        }
        return true;
    }

    static void tick(int count) throws InterruptedException {
        for (int index = 0; index < count && CLIENT.running; index++) {
            long now = System.nanoTime();
            if (nextTickNs > now) Thread.sleep((nextTickNs - now) / 1_000_000L);
            nextTickNs = Math.max(now, nextTickNs) + 50_000_000L;
            Host.tick();
        }
    }

    static void attack(class_1297 target) throws Exception {
        class_746 player = CLIENT.field_1724;
        Host.hook(ATTACK_HOOKS, "ralnetroPlus$recordAttack", player, target);
        CLIENT.field_1761.method_2918(player, target);
        Host.hook(ATTACK_HOOKS, "ralnetroPlus$finishAttack", player, target);
    }

    /** The host aura's turn: rotation from the crit-timed mode, the gates, then the attack. */
    static void aura(class_1297 target) throws Exception {
        class_746 player = CLIENT.field_1724;
        double dx = target.x - player.x;
        double dy = target.y - player.y;
        double dz = target.z - player.z;
        CriticalAttackGate.notifyTargetState(target, dx * dx + dy * dy + dz * dz);
        _w rotation = CriticalAttackGate.INSTANCE.o(target, 0x5EEDL, new _w(0.0f, 0L, 0.0f, false, null, 0, null), true);
        System.out.println("[aura] rotation " + rotation + " aim " + CriticalAttackGate.INSTANCE.B(0L, target)
                + " box " + target.method_5829());
        boolean gate = CriticalAttackGate.allowAttack(target);
        boolean hooks = PlusCombatHooks.allowAttack(target);
        System.out.println("[aura] " + (gate && hooks ? "attack" : "held back") + " (gate " + gate + ", hooks " + hooks + ")");
        if (!gate || !hooks) return;
        attack(target);
        PlusCombatHooks.onAttackSent(target);
        CriticalAttackGate.afterAttack(target);
    }

    static void gui() {
        for (_g module : iq.a.L()) {
            StringBuilder line = new StringBuilder("[gui] " + module.U() + " | " + module.N().q() + " | "
                    + (module.f(0L) ? "on" : "off") + " | bind " + module.m(0L));
            for (Object setting : module.c()) line.append(" | ").append(settingName(setting)).append('=').append(settingValue(setting));
            System.out.println(line);
        }
    }

    static void setting(_g module, String name, String value) {
        for (Object setting : module.c()) {
            if (!settingName(setting).equalsIgnoreCase(name)) continue;
            if (setting instanceof cq toggle) toggle.H(Boolean.parseBoolean(value));
            else if (setting instanceof cl text) text.H(value);
            else if (setting instanceof cw choice) {
                for (Object constant : choice.F().getClass().getEnumConstants()) {
                    if (constant.toString().equalsIgnoreCase(value) || ((Enum<?>) constant).name().equalsIgnoreCase(value)) choice.H(constant);
                }
            }
            System.out.println("[gui] " + module.U() + " " + settingName(setting) + "=" + settingValue(setting));
            return;
        }
        System.out.println("[error] no setting " + name + " in " + module.U());
    }

    static void hud(class_1297 target, String file) throws Exception {
        BufferedImage image = new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332(image);
        context.method_25294(0, 0, 854, 480, 0xFF4A6B3A);
        // The host's Target Info panel, 120 x 55 at (20, 20).
        context.method_25294(20, 20, 140, 75, 0xE0141019);
        context.method_51439(CLIENT.field_1772, target.method_5477(), 26, 26, 0xFFFFFFFF, false);
        if (target instanceof net.minecraft.class_1309 living) {
            context.method_51439(CLIENT.field_1772, class_2561.method_43470(String.format(Locale.ROOT, "%.1f HP", living.health + living.absorption)),
                    26, 40, 0xFFFF8080, false);
            TargetWinChanceHud.render(context, living, 20.0f, 20.0f);
        }
        save(image, file);
    }

    static void show(String text) throws Exception {
        class_2561 message = class_2561.method_43470(text);
        Host.hook(CHAT_HOOKS, "ralnetroPlus$onRenderedMessage", message, new class_7469(), new class_7591());
        CHAT_HUD.method_44811(message, new class_7469(), new class_7591());
    }

    static void set(class_1297 entity, String assignment) throws Exception {
        String key = assignment.substring(0, assignment.indexOf('='));
        String value = assignment.substring(key.length() + 1);
        if (key.equals("ping")) {
            CLIENT.method_1562().method_2871(entity.method_5667()).latency = Integer.parseInt(value);
            return;
        }
        key = switch (key) {
            case "hurtTime" -> "field_6235";
            case "fallDistance" -> "field_6017";
            case "horizontalCollision" -> "field_5976";
            default -> key;
        };
        Field field = entity.getClass().getField(key);
        Class<?> type = field.getType();
        if (type == double.class) field.setDouble(entity, Double.parseDouble(value));
        else if (type == float.class) field.setFloat(entity, Float.parseFloat(value));
        else if (type == int.class) field.setInt(entity, Integer.parseInt(value));
        else if (type == boolean.class) field.setBoolean(entity, Boolean.parseBoolean(value));
        else if (type == class_243.class) {
            String[] parts = value.split(",");
            field.set(entity, new class_243(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2])));
        } else if (type == class_1799.class) {
            String[] parts = value.split("\\*");
            class_1792 item = value.startsWith("enchanted") ? class_1802.field_8367
                    : value.startsWith("golden") ? class_1802.field_8463 : class_1802.field_8162;
            field.set(entity, new class_1799(item, parts.length > 1 ? Integer.parseInt(parts[1]) : 1));
        } else throw new IllegalArgumentException("cannot set " + key);
    }

    static class_1297 entity(String name) {
        class_1297 entity = Host.find(name);
        if (entity == null) throw new IllegalArgumentException("no entity " + name);
        return entity;
    }

    static String settingName(Object setting) {
        return ((StandInSetting) setting).name;
    }

    static Object settingValue(Object setting) {
        return ((StandInSetting) setting).F();
    }

    static void save(BufferedImage image, String file) throws Exception {
        ImageIO.write(image, "png", new File(file));
        System.out.println("[render] " + file);
    }
}
