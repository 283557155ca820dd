package dev.zalvatia.catleanplus;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RalneTroPlus {
    public static final String MOD_ID = "ralnetro";
    public static final Logger LOGGER = LoggerFactory.getLogger("ralnetro-plus");

    private RalneTroPlus() {
    }

    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }
}
