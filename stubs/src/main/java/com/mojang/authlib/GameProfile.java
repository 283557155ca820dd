// Stand-in for authlib's GameProfile: the id and name record that the mod reads.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
