/*
 * Fabric's common mod entrypoint; its initialization hook does nothing.
 */
package com.fenvavex.housingstudio;

import net.fabricmc.api.ModInitializer;

public class Main implements ModInitializer {
    @Override
    public void onInitialize() {
    }
}
