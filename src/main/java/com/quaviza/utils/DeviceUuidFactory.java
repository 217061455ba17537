package com.quaviza.utils;

import android.content.Context;

import java.util.UUID;

/**
 * Gives this installation a random UUID, created on first use and kept in the app's preferences
 * so every later request sends the same DeviceId.
 */
public class DeviceUuidFactory {
    private static final String DEVICE_UUID_KEY = "deviceuuid";
    private UUID uuid;

    public DeviceUuidFactory(Context context) {
        String id = SharedUtils.getData(context, DEVICE_UUID_KEY, "").toString();
        if (id.isEmpty()) {
            uuid = UUID.randomUUID();
            SharedUtils.saveData(context, DEVICE_UUID_KEY, uuid.toString());
        } else {
            uuid = UUID.fromString(id);
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
