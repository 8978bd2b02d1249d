package com.moe.network.client.feature;

import com.moe.network.utils.Command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The requests awaiting replies; a reply completes the one with its packID.
 */
public class CommandFeatureManager {
    private static final Map<String, CommandFeature> WAITING = new ConcurrentHashMap<>();

    public static void addCommandFeature(CommandFeature feature) {
        WAITING.put(feature.getPackID(), feature);
    }

    public static void onResponse(Command response) {
        String packID = response.getStringParam("packID");
        CommandFeature feature = packID == null ? null : WAITING.remove(packID);
        if (feature != null) {
            feature.complete(response);
        }
    }

    public static void clear() {
        WAITING.clear();
    }
}
