// Stand-in for Brigadier's LiteralArgumentBuilder: only the members the mod calls.
package com.mojang.brigadier.builder;

import java.util.Map;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    /**
     * Brigadier builders lack match; first word must equal the literal, else -1.
     */
    @Override
    public int match(String remaining, Map<String, Object> arguments) {
        String word = remaining.split(" ", 2)[0];
        return word.equals(literal) ? word.length() : -1;
    }
}
