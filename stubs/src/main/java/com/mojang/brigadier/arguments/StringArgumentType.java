// Stand-in for Brigadier's StringArgumentType (greedy form): only the members the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String remaining) {
        return remaining;
    }

    @Override
    public int consumed(String remaining) {
        return remaining.length();
    }
}
