// Stand-in for Fabric API's FabricDataGenerator: packs of providers; a pack with none writes nothing.
package net.fabricmc.fabric.api.datagen.v1;

import java.util.ArrayList;
import java.util.List;

public class FabricDataGenerator {
    public final List<Pack> packs = new ArrayList<>();

    public Pack createPack() {
        Pack pack = new Pack();
        packs.add(pack);
        return pack;
    }

    /** A pack of data providers; the mod adds none. */
    public static class Pack {
    }
}
