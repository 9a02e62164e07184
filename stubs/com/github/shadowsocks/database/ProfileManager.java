// Stand-in for shadowsocks-android's ProfileManager: keeps profiles in memory and gives each a
// new id.
package com.github.shadowsocks.database;

import java.util.HashMap;
import java.util.Map;

public final class ProfileManager {
    public static final ProfileManager INSTANCE = new ProfileManager();

    private final Map<Long, Profile> profiles = new HashMap<>();
    private long nextId = 1;

    private ProfileManager() {
    }

    public synchronized Profile createProfile(Profile profile) {
        profile.id = nextId++;
        profiles.put(profile.id, profile);
        return profile;
    }

    public synchronized Profile getProfile(long id) {
        return profiles.get(id);
    }
}
