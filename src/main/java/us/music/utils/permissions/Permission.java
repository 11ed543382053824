/*
 * Each constant carries the manifest permission string that runtime permission checks and requests
 * need.
 */
package us.music.utils.permissions;

import android.Manifest;

/**
 * The runtime permissions the app checks, with their Android names.
 */
public enum Permission {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    public final String name;

    Permission(String name) {
        this.name = name;
    }
}
