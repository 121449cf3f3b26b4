// Stand-in for Mojang's authlib GameProfile: only what Servus calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
