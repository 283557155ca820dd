/*
 * Adds one PlusNativeModule per PlusFeature to the module list reached by reflection, and keeps
 * handles to the six modules that have settings so sync can reconcile them. register resolves that
 * list and the categories by class and member names. It skips any feature whose display name is
 * already listed and marks itself done only after the whole loop succeeds. Any reflective or
 * runtime failure is rethrown as IllegalStateException with the cause attached.
 */
package dev.zalvatia.catleanplus.nativeui;

import dev.zalvatia.catleanplus.RalneTroPlus;
import dev.zalvatia.catleanplus.features.PlusFeature;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import su.ralnetro._g;
import su.ralnetro.fu;

public final class PlusNativeRegistry {
    /**
     * Set only after every feature is processed. A failure partway leaves it false so a later call
     * retries, and containsModule keeps the retry from adding a module twice.
     */
    private static boolean registered;
    private static PlusNativeModule autoEzModule;
    private static PlusNativeModule teamLinkModule;
    private static PlusNativeModule clientGreetingsModule;
    private static PlusNativeModule pullDownModule;
    private static PlusNativeModule rangeStandoffModule;
    private static PlusNativeModule playerFollowModule;

    private PlusNativeRegistry() {
    }

    public static synchronized void register() {
        if (registered) return;
        try {
            ArrayList<Object> modules = moduleList();
            fu combatCategory = categoryOf("su.ralnetro.um", "E");
            fu movementCategory = categoryOf("su.ralnetro.uc", "Y");
            // Needles are tried in the order given, so a category containing "misc" wins over one
            // containing "player".
            fu fallbackCategory = findCategory("misc", "player", "utility", "client");
            // With no categories found at all, non-combat, non-movement features fall back to the
            // movement category.
            if (fallbackCategory == null) fallbackCategory = movementCategory;

            for (PlusFeature feature : PlusFeature.values()) {
                if (containsModule(modules, feature.displayName)) continue;
                // The feature's category string is matched exactly and case-sensitively; any other
                // value, such as "combat" in lower case, uses the fallback.
                fu category = switch (feature.category) {
                    case "Combat" -> combatCategory;
                    case "Movement" -> movementCategory;
                    default -> fallbackCategory;
                };
                PlusNativeModule module = new PlusNativeModule(feature, category);
                modules.add(module);
                // Only features with settings get a handle; others never need syncing.
                if (feature == PlusFeature.AUTO_EZ) autoEzModule = module;
                else if (feature == PlusFeature.TEAM_LINK) teamLinkModule = module;
                else if (feature == PlusFeature.CLIENT_GREETINGS) clientGreetingsModule = module;
                else if (feature == PlusFeature.PULL_DOWN) pullDownModule = module;
                else if (feature == PlusFeature.RANGE_STANDOFF) rangeStandoffModule = module;
                else if (feature == PlusFeature.PLAYER_FOLLOW) playerFollowModule = module;
            }
            registered = true;
            RalneTroPlus.LOGGER.info("Registered {} RalneTro Plus modules in native ClickGUI", PlusFeature.values().length);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("RalneTro native module registry is unavailable", e);
        }
    }

    /**
     * Safe to call before register: all handles are still null and nothing runs. It is not
     * synchronized with register.
     */
    public static void sync() {
        if (autoEzModule != null) {
            autoEzModule.syncSettings();
        }
        if (teamLinkModule != null) {
            teamLinkModule.syncSettings();
        }
        if (clientGreetingsModule != null) {
            clientGreetingsModule.syncSettings();
        }
        if (pullDownModule != null) {
            pullDownModule.syncSettings();
        }
        if (rangeStandoffModule != null) {
            rangeStandoffModule.syncSettings();
        }
        if (playerFollowModule != null) {
            playerFollowModule.syncSettings();
        }
    }

    private static ArrayList<Object> moduleList() throws ReflectiveOperationException {
        Class<?> registryClass = Class.forName("su.ralnetro.iq");
        Object registryInstance = registryClass.getField("a").get(null);
        // Method L is invoked on the instance read from the static field a.
        Object list = registryClass.getMethod("L").invoke(registryInstance);
        // The list must be an ArrayList; the unchecked cast lets PlusNativeModule instances be
        // added to it.
        if (!(list instanceof ArrayList<?> arrayList)) {
            throw new IllegalStateException("RalneTro module registry changed type");
        }
        return (ArrayList<Object>) arrayList;
    }

    private static fu categoryOf(String className, String fieldName) throws ReflectiveOperationException {
        // The static field must hold a _g; its N() result is used as the category for every
        // feature mapped to it.
        _g module = (_g) Class.forName(className).getField(fieldName).get(null);
        return module.N();
    }

    private static fu findCategory(String... needles) throws ReflectiveOperationException {
        Class<?> categoriesClass = Class.forName("su.ralnetro.jt");
        List<fu> categories = new ArrayList<>();
        // getDeclaredMethods returns methods in no specified order, so the first-category fallback
        // below can differ between runs or JVMs.
        for (Method method : categoriesClass.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers())
                || method.getParameterCount() != 0
                || !method.getReturnType().getName().equals("su.ralnetro.fu")) {
                continue;
            }
            categories.add((fu) method.invoke(null));
        }

        for (String needle : needles) {
            for (fu category : categories) {
                // The category's q() text is lower-cased with Locale.ROOT so matching does not
                // depend on the default locale; needles must already be lower case.
                if (category.q().toLowerCase(Locale.ROOT).contains(needle)) return category;
            }
        }
        // Null only when the class declares no matching method.
        return categories.isEmpty() ? null : categories.get(0);
    }

    private static boolean containsModule(List<Object> modules, String name) {
        for (Object object : modules) {
            // Entries that are not _g are ignored; names are compared case-insensitively, so "Auto
            // EZ" matches "auto ez".
            if (object instanceof _g module && module.U().equalsIgnoreCase(name)) return true;
        }
        return false;
    }
}
