// Stand-in for Brigadier's RequiredArgumentBuilder: only the members the mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Map;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    /**
     * Brigadier builders lack match; this stores the parsed value and returns the consumed length.
     */
    @Override
    public int match(String remaining, Map<String, Object> arguments) {
        if (remaining.isEmpty()) return -1;
        arguments.put(name, type.parse(remaining));
        return type.consumed(remaining);
    }
}
