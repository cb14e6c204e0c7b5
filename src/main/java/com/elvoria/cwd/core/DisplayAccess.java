/*
 * Holds the immutable access rules for one display: owner, visibility, a public permission set and
 * per-player grants. Every change method builds a new instance through the compact constructor.
 * That constructor replaces a null owner with `NO_PLAYER` and a null visibility with PUBLIC,
 * derives the public set from visibility, and copies the grant map into an unmodifiable form.
 * `can` answers permission checks against these parts, and the storage string plus bitmask helpers
 * let the rules be saved and restored.
 */
package com.elvoria.cwd.core;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public record DisplayAccess(
        UUID ownerId,
        DisplayVisibility visibility,
        Set<DisplayPermission> publicPermissions,
        Map<UUID, Set<DisplayPermission>> playerPermissions
) {
    /**
     * Sentinel that null player ids normalize to; it is never treated as an owner and never
     * receives grants.
     */
    public static final UUID NO_PLAYER = new UUID(0L, 0L);

    public DisplayAccess {
        ownerId = normalizePlayer(ownerId);
        visibility = visibility == null ? DisplayVisibility.PUBLIC : visibility;
        // The public set passed in is always discarded and rebuilt from visibility: every
        // permission for PUBLIC, none for PRIVATE.
        publicPermissions = defaultPublicPermissions(visibility);
        // The copy drops `NO_PLAYER` keys and empty sets, so any stored player has at least one
        // permission.
        playerPermissions = immutablePlayerPermissions(playerPermissions);
    }

    public static DisplayAccess publicFor(UUID ownerId) {
        return new DisplayAccess(ownerId, DisplayVisibility.PUBLIC, allPermissions(), Map.of());
    }

    public static DisplayAccess privateFor(UUID ownerId) {
        return new DisplayAccess(ownerId, DisplayVisibility.PRIVATE, Set.of(), Map.of());
    }

    /**
     * Checks run in order: null permission, owner, then public access, then per-player grants. A
     * null permission is refused even for the owner.
     */
    public boolean can(UUID playerId, DisplayPermission permission) {
        if (permission == null) return false;
        UUID normalizedPlayer = normalizePlayer(playerId);
        if (isOwner(normalizedPlayer)) return true;
        if (visibility == DisplayVisibility.PUBLIC && permission == DisplayPermission.VIEW) return true;
        if (publicPermissions.contains(permission)) return true;
        // Reached only for PRIVATE displays; a player with no entry gets an empty set and is
        // refused.
        return playerPermissions.getOrDefault(normalizedPlayer, Set.of()).contains(permission);
    }

    public boolean isOwner(UUID playerId) {
        UUID normalizedPlayer = normalizePlayer(playerId);
        // A display whose owner is `NO_PLAYER` has no owner, so a null caller cannot match it.
        return !ownerId.equals(NO_PLAYER) && ownerId.equals(normalizedPlayer);
    }

    public DisplayAccess withOwner(UUID ownerId) {
        // The public set passed here is rebuilt from visibility by the constructor anyway.
        return new DisplayAccess(ownerId, visibility, publicPermissions, playerPermissions);
    }

    public DisplayAccess withVisibility(DisplayVisibility visibility) {
        return new DisplayAccess(ownerId, visibility, defaultPublicPermissions(visibility), playerPermissions);
    }

    public DisplayAccess grant(UUID playerId, DisplayPermission permission) {
        UUID normalizedPlayer = normalizePlayer(playerId);
        if (normalizedPlayer.equals(NO_PLAYER) || permission == null) return this;
        EnumSet<DisplayPermission> permissions = copyPermissions(playerPermissions.get(normalizedPlayer));
        // Every grant also gives VIEW; granting INPUT to a player with no entry yields {VIEW,
        // INPUT}.
        permissions.add(DisplayPermission.VIEW);
        permissions.add(permission);
        Map<UUID, Set<DisplayPermission>> updated = new LinkedHashMap<>(playerPermissions);
        updated.put(normalizedPlayer, permissions);
        return new DisplayAccess(ownerId, visibility, publicPermissions, updated);
    }

    public DisplayAccess grantAll(UUID playerId) {
        UUID normalizedPlayer = normalizePlayer(playerId);
        if (normalizedPlayer.equals(NO_PLAYER)) return this;
        Map<UUID, Set<DisplayPermission>> updated = new LinkedHashMap<>(playerPermissions);
        updated.put(normalizedPlayer, allPermissions());
        return new DisplayAccess(ownerId, visibility, publicPermissions, updated);
    }

    public DisplayAccess revoke(UUID playerId, DisplayPermission permission) {
        UUID normalizedPlayer = normalizePlayer(playerId);
        if (normalizedPlayer.equals(NO_PLAYER) || permission == null) return this;
        EnumSet<DisplayPermission> permissions = copyPermissions(playerPermissions.get(normalizedPlayer));
        permissions.remove(permission);
        Map<UUID, Set<DisplayPermission>> updated = new LinkedHashMap<>(playerPermissions);
        // Revoking VIEW removes the whole entry; for {VIEW, MOVE}, revoking MOVE leaves {VIEW},
        // while revoking VIEW leaves nothing.
        if (permissions.isEmpty() || permission == DisplayPermission.VIEW) {
            updated.remove(normalizedPlayer);
        } else {
            updated.put(normalizedPlayer, permissions);
        }
        return new DisplayAccess(ownerId, visibility, publicPermissions, updated);
    }

    public DisplayAccess revokeAll(UUID playerId) {
        UUID normalizedPlayer = normalizePlayer(playerId);
        if (normalizedPlayer.equals(NO_PLAYER)) return this;
        Map<UUID, Set<DisplayPermission>> updated = new LinkedHashMap<>(playerPermissions);
        updated.remove(normalizedPlayer);
        return new DisplayAccess(ownerId, visibility, publicPermissions, updated);
    }

    /**
     * Each permission's ordinal is its bit: VIEW 1, INPUT 2, MOVE 4, CONTENT 8. So {VIEW, CONTENT}
     * gives 9 and the full set gives 15.
     */
    public static int toMask(Set<DisplayPermission> permissions) {
        int mask = 0;
        if (permissions == null) return 0;
        for (DisplayPermission permission : permissions) {
            if (permission != null) mask |= 1 << permission.ordinal();
        }
        return mask;
    }

    /**
     * Inverse of `toMask`, so 9 gives {VIEW, CONTENT}; bits above the last ordinal are ignored.
     */
    public static Set<DisplayPermission> fromMask(int mask) {
        EnumSet<DisplayPermission> permissions = EnumSet.noneOf(DisplayPermission.class);
        for (DisplayPermission permission : DisplayPermission.values()) {
            if ((mask & (1 << permission.ordinal())) != 0) permissions.add(permission);
        }
        return permissions.isEmpty() ? Set.of() : Collections.unmodifiableSet(permissions);
    }

    /**
     * Format is owner;VISIBILITY;publicMask;id=mask,id=mask. The trailing semicolon is written
     * even when there are no grants, and grant order follows the map's insertion order.
     */
    public String toStorageString() {
        StringBuilder builder = new StringBuilder();
        builder.append(ownerId)
                .append(';')
                .append(visibility.name())
                .append(';')
                .append(toMask(publicPermissions))
                .append(';');
        boolean first = true;
        for (Map.Entry<UUID, Set<DisplayPermission>> entry : playerPermissions.entrySet()) {
            if (!first) builder.append(',');
            first = false;
            builder.append(entry.getKey()).append('=').append(toMask(entry.getValue()));
        }
        return builder.toString();
    }

    public static DisplayAccess fromStorageString(String value) {
        // Blank or short input falls back to a public display with no owner.
        if (value == null || value.isBlank()) return publicFor(NO_PLAYER);
        // The limit of -1 keeps a trailing empty field, so "a;b;c;" splits into four parts.
        String[] parts = value.split(";", -1);
        if (parts.length < 3) return publicFor(NO_PLAYER);
        // A malformed UUID, visibility name or number throws an IllegalArgumentException or a
        // subclass of it, rather than falling back.
        UUID ownerId = UUID.fromString(parts[0]);
        DisplayVisibility visibility = DisplayVisibility.valueOf(parts[1]);
        // Parsed for completeness, but the constructor replaces it from visibility.
        Set<DisplayPermission> publicPermissions = fromMask(Integer.parseInt(parts[2]));
        Map<UUID, Set<DisplayPermission>> playerPermissions = new LinkedHashMap<>();
        if (parts.length >= 4 && !parts[3].isBlank()) {
            for (String grant : parts[3].split(",")) {
                String[] grantParts = grant.split("=", 2);
                // Entries without '=' are skipped; entries with a zero mask are later dropped by
                // the constructor.
                if (grantParts.length != 2) continue;
                playerPermissions.put(UUID.fromString(grantParts[0]), fromMask(Integer.parseInt(grantParts[1])));
            }
        }
        return new DisplayAccess(ownerId, visibility, publicPermissions, playerPermissions);
    }

    private static UUID normalizePlayer(UUID playerId) {
        return playerId == null ? NO_PLAYER : playerId;
    }

    private static Set<DisplayPermission> defaultPublicPermissions(DisplayVisibility visibility) {
        return visibility == DisplayVisibility.PUBLIC ? allPermissions() : Set.of();
    }

    private static Set<DisplayPermission> allPermissions() {
        return Collections.unmodifiableSet(EnumSet.allOf(DisplayPermission.class));
    }

    private static Set<DisplayPermission> immutablePermissions(Set<DisplayPermission> permissions) {
        EnumSet<DisplayPermission> copy = copyPermissions(permissions);
        // An empty result becomes the shared `Set.of()` rather than a wrapped EnumSet.
        return copy.isEmpty() ? Set.of() : Collections.unmodifiableSet(copy);
    }

    private static Map<UUID, Set<DisplayPermission>> immutablePlayerPermissions(Map<UUID, Set<DisplayPermission>> permissions) {
        if (permissions == null || permissions.isEmpty()) return Map.of();
        Map<UUID, Set<DisplayPermission>> copy = new LinkedHashMap<>();
        for (Map.Entry<UUID, Set<DisplayPermission>> entry : permissions.entrySet()) {
            UUID playerId = normalizePlayer(entry.getKey());
            if (playerId.equals(NO_PLAYER)) continue;
            Set<DisplayPermission> granted = immutablePermissions(entry.getValue());
            if (!granted.isEmpty()) copy.put(playerId, granted);
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Null members are skipped; a null input gives an empty, mutable set that callers may add to.
     */
    private static EnumSet<DisplayPermission> copyPermissions(Set<DisplayPermission> permissions) {
        EnumSet<DisplayPermission> copy = EnumSet.noneOf(DisplayPermission.class);
        if (permissions == null) return copy;
        for (DisplayPermission permission : permissions) {
            if (permission != null) copy.add(permission);
        }
        return copy;
    }
}
