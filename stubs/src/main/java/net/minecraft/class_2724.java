// Stand-in for Minecraft's class_2724 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public record class_2724(class_8589 comp_1728, byte flags) {
    public boolean method_48016(byte flag) {
        return (flags & flag) != 0;
    }
}
