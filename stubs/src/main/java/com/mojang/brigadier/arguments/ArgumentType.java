// Stand-in for Brigadier's ArgumentType: only the members the mod calls.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Parses the start of the remaining input; returns the value and how much it consumed. */
    T parse(String remaining);

    int consumed(String remaining);
}
