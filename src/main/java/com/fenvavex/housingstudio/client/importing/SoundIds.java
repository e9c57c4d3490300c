/*
 * Turns a saved sound name into a namespace-free, dotted Minecraft sound path. toSoundPath trims
 * the input and strips a `minecraft:` prefix, then tries three lookups in order. First an exact
 * match of the underscored form against the hand-written legacy table, then the collapsed form
 * against an index derived from that table, then the collapsed form against an index of the live
 * sound registry. The two legacy maps are filled once in the static initializer. The registry
 * index is built lazily on the first lookup that gets that far and is cached in a volatile field
 * for later calls. When nothing matches, the caller's original string comes back untouched,
 * including any surrounding whitespace.
 */
package com.fenvavex.housingstudio.client.importing;

import com.fenvavex.housingstudio.client.util.ModLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps saved sound names to Minecraft sound paths. Accepts legacy Bukkit names like
 * {@code LEVEL_UP}/{@code CAT_PURR}/{@code CREEPER_DEATH}, enum-style names like
 * {@code ENTITY_EXPERIENCE_ORB_PICKUP}, and ids with an optional {@code minecraft:} prefix.
 * Names that are neither legacy names nor a case- and punctuation-insensitive match against
 * the live sound registry are returned unchanged.
 */
final class SoundIds {
    /**
     * Used only when reading the sound registry throws, to report that lookups are falling back to
     * legacy names.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("HousingStudio/SoundIds");

    /**
     * Keys must be in the upper-case, underscore-joined form that underscore() produces, or the
     * exact lookup in toSoundPath never hits them. Several legacy names may share one target, as
     * CREEPER_HISS and FUSE both do.
     */
    private static final Map<String, String> LEGACY_SOUND_PATHS = new HashMap<>();
    /**
     * Built only from LEGACY_SOUND_PATHS in the static block below, keyed by collapse()
     * output; add new names to the map above, not here.
     */
    private static final Map<String, String> COLLAPSED_LEGACY_SOUNDS = new HashMap<>();

    /** Lazily populated from the live sound registry on first use; may be empty if unavailable. */
    private static volatile Map<String, String> collapsedModernSounds;

    static {
        // Values are registry paths without a namespace, in the same dotted form modernSounds()
        // stores, so every branch of toSoundPath returns the same shape. Each AMBIENCE_ key here
        // also becomes reachable under an AMBIENT_ spelling through the loop at the end of this
        // block.
        LEGACY_SOUND_PATHS.put("AMBIENCE_CAVE", "ambient.cave");
        LEGACY_SOUND_PATHS.put("AMBIENCE_RAIN", "weather.rain");
        LEGACY_SOUND_PATHS.put("AMBIENCE_THUNDER", "entity.lightning_bolt.thunder");
        LEGACY_SOUND_PATHS.put("ANVIL_BREAK", "block.anvil.destroy");
        LEGACY_SOUND_PATHS.put("ANVIL_LAND", "block.anvil.land");
        LEGACY_SOUND_PATHS.put("ANVIL_USE", "block.anvil.use");
        LEGACY_SOUND_PATHS.put("ARROW_HIT", "entity.arrow.hit");
        LEGACY_SOUND_PATHS.put("BAT_DEATH", "entity.bat.death");
        LEGACY_SOUND_PATHS.put("BAT_HURT", "entity.bat.hurt");
        LEGACY_SOUND_PATHS.put("BAT_IDLE", "entity.bat.ambient");
        LEGACY_SOUND_PATHS.put("BAT_LOOP", "entity.bat.loop");
        LEGACY_SOUND_PATHS.put("BAT_TAKEOFF", "entity.bat.takeoff");
        LEGACY_SOUND_PATHS.put("BLAZE_BREATH", "entity.blaze.ambient");
        LEGACY_SOUND_PATHS.put("BLAZE_DEATH", "entity.blaze.death");
        LEGACY_SOUND_PATHS.put("BLAZE_HIT", "entity.blaze.hurt");
        LEGACY_SOUND_PATHS.put("BURP", "entity.player.burp");
        LEGACY_SOUND_PATHS.put("CAT_HISS", "entity.cat.hiss");
        LEGACY_SOUND_PATHS.put("CAT_HIT", "entity.cat.hurt");
        LEGACY_SOUND_PATHS.put("CAT_MEOW", "entity.cat.ambient");
        LEGACY_SOUND_PATHS.put("CAT_PURR", "entity.cat.purr");
        LEGACY_SOUND_PATHS.put("CAT_PURREOW", "entity.cat.purreow");
        LEGACY_SOUND_PATHS.put("CHEST_CLOSE", "block.chest.close");
        LEGACY_SOUND_PATHS.put("CHEST_OPEN", "block.chest.open");
        LEGACY_SOUND_PATHS.put("CHICKEN_EGG_POP", "entity.chicken.egg");
        LEGACY_SOUND_PATHS.put("CHICKEN_HURT", "entity.chicken.hurt");
        LEGACY_SOUND_PATHS.put("CHICKEN_IDLE", "entity.chicken.ambient");
        LEGACY_SOUND_PATHS.put("CHICKEN_WALK", "entity.chicken.step");
        LEGACY_SOUND_PATHS.put("CLICK", "block.dispenser.dispense");
        LEGACY_SOUND_PATHS.put("COW_HURT", "entity.cow.hurt");
        LEGACY_SOUND_PATHS.put("COW_IDLE", "entity.cow.ambient");
        LEGACY_SOUND_PATHS.put("COW_WALK", "entity.cow.step");
        LEGACY_SOUND_PATHS.put("CREEPER_DEATH", "entity.creeper.death");
        LEGACY_SOUND_PATHS.put("CREEPER_HISS", "entity.creeper.primed");
        LEGACY_SOUND_PATHS.put("DIG_GRASS", "block.grass.break");
        LEGACY_SOUND_PATHS.put("DIG_GRAVEL", "block.gravel.break");
        LEGACY_SOUND_PATHS.put("DIG_SAND", "block.sand.break");
        LEGACY_SOUND_PATHS.put("DIG_SNOW", "block.snow.break");
        LEGACY_SOUND_PATHS.put("DIG_STONE", "block.stone.break");
        LEGACY_SOUND_PATHS.put("DIG_WOOD", "block.wood.break");
        LEGACY_SOUND_PATHS.put("DIG_WOOL", "block.wool.break");
        LEGACY_SOUND_PATHS.put("DONKEY_ANGRY", "entity.donkey.angry");
        LEGACY_SOUND_PATHS.put("DONKEY_DEATH", "entity.donkey.death");
        LEGACY_SOUND_PATHS.put("DONKEY_HIT", "entity.donkey.hurt");
        LEGACY_SOUND_PATHS.put("DONKEY_IDLE", "entity.donkey.ambient");
        LEGACY_SOUND_PATHS.put("DOOR_CLOSE", "block.wooden_door.close");
        LEGACY_SOUND_PATHS.put("DOOR_OPEN", "block.wooden_door.open");
        LEGACY_SOUND_PATHS.put("DRINK", "entity.generic.drink");
        LEGACY_SOUND_PATHS.put("EAT", "entity.generic.eat");
        LEGACY_SOUND_PATHS.put("ENDERDRAGON_DEATH", "entity.ender_dragon.death");
        LEGACY_SOUND_PATHS.put("ENDERDRAGON_GROWL", "entity.ender_dragon.growl");
        LEGACY_SOUND_PATHS.put("ENDERDRAGON_HIT", "entity.ender_dragon.hurt");
        LEGACY_SOUND_PATHS.put("ENDERDRAGON_WINGS", "entity.ender_dragon.flap");
        LEGACY_SOUND_PATHS.put("ENDERMAN_DEATH", "entity.enderman.death");
        LEGACY_SOUND_PATHS.put("ENDERMAN_HIT", "entity.enderman.hurt");
        LEGACY_SOUND_PATHS.put("ENDERMAN_IDLE", "entity.enderman.ambient");
        LEGACY_SOUND_PATHS.put("ENDERMAN_SCREAM", "entity.enderman.scream");
        LEGACY_SOUND_PATHS.put("ENDERMAN_STARE", "entity.enderman.stare");
        LEGACY_SOUND_PATHS.put("ENDERMAN_TELEPORT", "entity.enderman.teleport");
        LEGACY_SOUND_PATHS.put("EXPLODE", "entity.generic.explode");
        LEGACY_SOUND_PATHS.put("FALL_BIG", "entity.hostile.big_fall");
        LEGACY_SOUND_PATHS.put("FALL_SMALL", "entity.generic.small_fall");
        LEGACY_SOUND_PATHS.put("FIRE", "block.fire.ambient");
        LEGACY_SOUND_PATHS.put("FIRE_IGNITE", "item.flintandsteel.use");
        LEGACY_SOUND_PATHS.put("FIREWORK_BLAST", "entity.firework_rocket.blast");
        LEGACY_SOUND_PATHS.put("FIREWORK_BLAST2", "entity.firework_rocket.blast_far");
        LEGACY_SOUND_PATHS.put("FIREWORK_LARGE_BLAST", "entity.firework_rocket.large_blast");
        LEGACY_SOUND_PATHS.put("FIREWORK_LARGE_BLAST2", "entity.firework_rocket.large_blast_far");
        LEGACY_SOUND_PATHS.put("FIREWORK_LAUNCH", "entity.firework_rocket.launch");
        LEGACY_SOUND_PATHS.put("FIREWORK_TWINKLE", "entity.firework_rocket.twinkle");
        LEGACY_SOUND_PATHS.put("FIREWORK_TWINKLE2", "entity.firework_rocket.twinkle_far");
        LEGACY_SOUND_PATHS.put("FIZZ", "entity.generic.extinguish_fire");
        LEGACY_SOUND_PATHS.put("FUSE", "entity.creeper.primed");
        LEGACY_SOUND_PATHS.put("GHAST_CHARGE", "entity.ghast.warn");
        LEGACY_SOUND_PATHS.put("GHAST_DEATH", "entity.ghast.death");
        LEGACY_SOUND_PATHS.put("GHAST_FIREBALL", "entity.ghast.shoot");
        LEGACY_SOUND_PATHS.put("GHAST_MOAN", "entity.ghast.ambient");
        LEGACY_SOUND_PATHS.put("GHAST_SCREAM", "entity.ghast.hurt");
        LEGACY_SOUND_PATHS.put("GHAST_SCREAM2", "entity.ghast.scream");
        LEGACY_SOUND_PATHS.put("GLASS", "block.glass.break");
        LEGACY_SOUND_PATHS.put("HORSE_ANGRY", "entity.horse.angry");
        LEGACY_SOUND_PATHS.put("HORSE_ARMOR", "entity.horse.armor");
        LEGACY_SOUND_PATHS.put("HORSE_BREATHE", "entity.horse.breathe");
        LEGACY_SOUND_PATHS.put("HORSE_DEATH", "entity.horse.death");
        LEGACY_SOUND_PATHS.put("HORSE_GALLOP", "entity.horse.gallop");
        LEGACY_SOUND_PATHS.put("HORSE_HIT", "entity.horse.hurt");
        LEGACY_SOUND_PATHS.put("HORSE_IDLE", "entity.horse.ambient");
        LEGACY_SOUND_PATHS.put("HORSE_JUMP", "entity.horse.jump");
        LEGACY_SOUND_PATHS.put("HORSE_LAND", "entity.horse.land");
        LEGACY_SOUND_PATHS.put("HORSE_SADDLE", "entity.horse.saddle");
        LEGACY_SOUND_PATHS.put("HORSE_SKELETON_DEATH", "entity.skeleton_horse.death");
        LEGACY_SOUND_PATHS.put("HORSE_SKELETON_HIT", "entity.skeleton_horse.hurt");
        LEGACY_SOUND_PATHS.put("HORSE_SKELETON_IDLE", "entity.skeleton_horse.ambient");
        LEGACY_SOUND_PATHS.put("HORSE_SOFT", "entity.horse.step");
        LEGACY_SOUND_PATHS.put("HORSE_WOOD", "entity.horse.step_wood");
        LEGACY_SOUND_PATHS.put("HORSE_ZOMBIE_DEATH", "entity.zombie_horse.death");
        LEGACY_SOUND_PATHS.put("HORSE_ZOMBIE_HIT", "entity.zombie_horse.hurt");
        LEGACY_SOUND_PATHS.put("HORSE_ZOMBIE_IDLE", "entity.zombie_horse.ambient");
        LEGACY_SOUND_PATHS.put("HURT_FLESH", "entity.generic.hurt");
        LEGACY_SOUND_PATHS.put("IRONGOLEM_DEATH", "entity.iron_golem.death");
        LEGACY_SOUND_PATHS.put("IRONGOLEM_HIT", "entity.iron_golem.hurt");
        LEGACY_SOUND_PATHS.put("IRONGOLEM_THROW", "entity.iron_golem.attack");
        LEGACY_SOUND_PATHS.put("IRONGOLEM_WALK", "entity.iron_golem.step");
        LEGACY_SOUND_PATHS.put("ITEM_BREAK", "entity.item.break");
        LEGACY_SOUND_PATHS.put("ITEM_PICKUP", "entity.item.pickup");
        LEGACY_SOUND_PATHS.put("LAVA", "block.lava.ambient");
        LEGACY_SOUND_PATHS.put("LAVA_POP", "block.lava.pop");
        LEGACY_SOUND_PATHS.put("LEVEL_UP", "entity.player.levelup");
        LEGACY_SOUND_PATHS.put("MAGMACUBE_JUMP", "entity.magma_cube.jump");
        LEGACY_SOUND_PATHS.put("MAGMACUBE_WALK", "entity.magma_cube.squish_small");
        LEGACY_SOUND_PATHS.put("MAGMACUBE_WALK2", "entity.magma_cube.squish");
        LEGACY_SOUND_PATHS.put("MINECART_BASE", "entity.minecart.riding");
        LEGACY_SOUND_PATHS.put("MINECART_INSIDE", "entity.minecart.inside");
        LEGACY_SOUND_PATHS.put("NOTE_BASS", "block.note_block.bass");
        LEGACY_SOUND_PATHS.put("NOTE_BASS_DRUM", "block.note_block.basedrum");
        // Shares its target with NOTE_BASS, so a path can have more than one legacy name and the
        // table cannot be read backwards to recover a unique name.
        LEGACY_SOUND_PATHS.put("NOTE_BASS_GUITAR", "block.note_block.bass");
        LEGACY_SOUND_PATHS.put("NOTE_PIANO", "block.note_block.harp");
        LEGACY_SOUND_PATHS.put("NOTE_PLING", "block.note_block.pling");
        LEGACY_SOUND_PATHS.put("NOTE_SNARE_DRUM", "block.note_block.snare");
        LEGACY_SOUND_PATHS.put("NOTE_STICKS", "block.note_block.hat");
        LEGACY_SOUND_PATHS.put("ORB_PICKUP", "entity.experience_orb.pickup");
        LEGACY_SOUND_PATHS.put("PIG_DEATH", "entity.pig.death");
        LEGACY_SOUND_PATHS.put("PIG_IDLE", "entity.pig.ambient");
        LEGACY_SOUND_PATHS.put("PIG_WALK", "entity.pig.step");
        LEGACY_SOUND_PATHS.put("PISTON_EXTEND", "block.piston.extend");
        LEGACY_SOUND_PATHS.put("PISTON_RETRACT", "block.piston.contract");
        LEGACY_SOUND_PATHS.put("PORTAL", "block.portal.ambient");
        LEGACY_SOUND_PATHS.put("PORTAL_TRAVEL", "block.portal.travel");
        LEGACY_SOUND_PATHS.put("PORTAL_TRIGGER", "block.portal.trigger");
        LEGACY_SOUND_PATHS.put("SHEEP_IDLE", "entity.sheep.ambient");
        LEGACY_SOUND_PATHS.put("SHEEP_SHEAR", "entity.sheep.shear");
        LEGACY_SOUND_PATHS.put("SHEEP_WALK", "entity.sheep.step");
        LEGACY_SOUND_PATHS.put("SHOOT_ARROW", "entity.arrow.shoot");
        LEGACY_SOUND_PATHS.put("SILVERFISH_HIT", "entity.silverfish.hurt");
        LEGACY_SOUND_PATHS.put("SILVERFISH_IDLE", "entity.silverfish.ambient");
        LEGACY_SOUND_PATHS.put("SILVERFISH_KILL", "entity.silverfish.death");
        LEGACY_SOUND_PATHS.put("SILVERFISH_WALK", "entity.silverfish.step");
        LEGACY_SOUND_PATHS.put("SKELETON_DEATH", "entity.skeleton.death");
        LEGACY_SOUND_PATHS.put("SKELETON_HURT", "entity.skeleton.hurt");
        LEGACY_SOUND_PATHS.put("SKELETON_IDLE", "entity.skeleton.ambient");
        LEGACY_SOUND_PATHS.put("SKELETON_WALK", "entity.skeleton.step");
        LEGACY_SOUND_PATHS.put("SLIME_ATTACK", "entity.slime.attack");
        LEGACY_SOUND_PATHS.put("SLIME_WALK", "entity.slime.hurt_small");
        LEGACY_SOUND_PATHS.put("SLIME_WALK2", "entity.slime.squish");
        LEGACY_SOUND_PATHS.put("SPIDER_DEATH", "entity.spider.death");
        LEGACY_SOUND_PATHS.put("SPIDER_IDLE", "entity.spider.ambient");
        LEGACY_SOUND_PATHS.put("SPIDER_WALK", "entity.spider.step");
        LEGACY_SOUND_PATHS.put("SPLASH", "entity.fishing_bobber.splash");
        LEGACY_SOUND_PATHS.put("SPLASH2", "entity.generic.splash");
        LEGACY_SOUND_PATHS.put("STEP_GRASS", "block.grass.step");
        LEGACY_SOUND_PATHS.put("STEP_GRAVEL", "block.gravel.step");
        LEGACY_SOUND_PATHS.put("STEP_LADDER", "block.ladder.step");
        LEGACY_SOUND_PATHS.put("STEP_SAND", "block.sand.step");
        LEGACY_SOUND_PATHS.put("STEP_SNOW", "block.snow.step");
        LEGACY_SOUND_PATHS.put("STEP_STONE", "block.stone.step");
        LEGACY_SOUND_PATHS.put("STEP_WOOD", "block.wood.step");
        LEGACY_SOUND_PATHS.put("STEP_WOOL", "block.wool.step");
        LEGACY_SOUND_PATHS.put("SUCCESSFUL_HIT", "entity.arrow.hit_player");
        LEGACY_SOUND_PATHS.put("SWIM", "entity.player.swim");
        LEGACY_SOUND_PATHS.put("VILLAGER_DEATH", "entity.villager.death");
        LEGACY_SOUND_PATHS.put("VILLAGER_HAGGLE", "entity.villager.trade");
        LEGACY_SOUND_PATHS.put("VILLAGER_HIT", "entity.villager.hurt");
        LEGACY_SOUND_PATHS.put("VILLAGER_IDLE", "entity.villager.ambient");
        LEGACY_SOUND_PATHS.put("VILLAGER_NO", "entity.villager.no");
        LEGACY_SOUND_PATHS.put("VILLAGER_YES", "entity.villager.yes");
        LEGACY_SOUND_PATHS.put("WATER", "block.water.ambient");
        LEGACY_SOUND_PATHS.put("WITHER_DEATH", "entity.wither.death");
        LEGACY_SOUND_PATHS.put("WITHER_HURT", "entity.wither.hurt");
        LEGACY_SOUND_PATHS.put("WITHER_IDLE", "entity.wither.ambient");
        LEGACY_SOUND_PATHS.put("WITHER_SHOOT", "entity.wither.shoot");
        LEGACY_SOUND_PATHS.put("WITHER_SPAWN", "entity.wither.spawn");
        LEGACY_SOUND_PATHS.put("WOLF_BARK", "entity.wolf.ambient");
        LEGACY_SOUND_PATHS.put("WOLF_DEATH", "entity.wolf.death");
        LEGACY_SOUND_PATHS.put("WOLF_GROWL", "entity.wolf.growl");
        LEGACY_SOUND_PATHS.put("WOLF_HOWL", "entity.wolf.howl");
        LEGACY_SOUND_PATHS.put("WOLF_HURT", "entity.wolf.hurt");
        LEGACY_SOUND_PATHS.put("WOLF_PANT", "entity.wolf.pant");
        LEGACY_SOUND_PATHS.put("WOLF_SHAKE", "entity.wolf.shake");
        LEGACY_SOUND_PATHS.put("WOLF_WALK", "entity.wolf.step");
        LEGACY_SOUND_PATHS.put("WOLF_WHINE", "entity.wolf.whine");
        LEGACY_SOUND_PATHS.put("WOOD_CLICK", "block.wooden_button.click_on");
        LEGACY_SOUND_PATHS.put("ZOMBIE_DEATH", "entity.zombie.death");
        LEGACY_SOUND_PATHS.put("ZOMBIE_HURT", "entity.zombie.hurt");
        LEGACY_SOUND_PATHS.put("ZOMBIE_IDLE", "entity.zombie.ambient");
        LEGACY_SOUND_PATHS.put("ZOMBIE_INFECT", "entity.zombie.infect");
        LEGACY_SOUND_PATHS.put("ZOMBIE_METAL", "entity.zombie.attack_iron_door");
        LEGACY_SOUND_PATHS.put("ZOMBIE_PIG_ANGRY", "entity.zombified_piglin.angry");
        LEGACY_SOUND_PATHS.put("ZOMBIE_PIG_DEATH", "entity.zombified_piglin.death");
        LEGACY_SOUND_PATHS.put("ZOMBIE_PIG_HURT", "entity.zombified_piglin.hurt");
        LEGACY_SOUND_PATHS.put("ZOMBIE_PIG_IDLE", "entity.zombified_piglin.ambient");
        LEGACY_SOUND_PATHS.put("ZOMBIE_REMEDY", "entity.zombie_villager.cure");
        LEGACY_SOUND_PATHS.put("ZOMBIE_UNFECT", "entity.zombie_villager.converted");
        LEGACY_SOUND_PATHS.put("ZOMBIE_WALK", "entity.zombie.step");
        LEGACY_SOUND_PATHS.put("ZOMBIE_WOOD", "entity.zombie.attack_wooden_door");
        LEGACY_SOUND_PATHS.put("ZOMBIE_WOODBREAK", "entity.zombie.break_wooden_door");

        // Runs after every put above, so the collapsed index reflects the complete table.
        // putIfAbsent means that if two legacy names ever collapse to the same key, the winner
        // depends on HashMap iteration order, which is not specified.
        LEGACY_SOUND_PATHS.forEach((legacyId, modernId) -> {
            COLLAPSED_LEGACY_SOUNDS.putIfAbsent(collapse(legacyId), modernId);
            // Adds an alias, so AMBIENT_CAVE (collapsed to ambientcave) resolves to ambient.cave
            // just as AMBIENCE_CAVE does. The alias lives only in the collapsed map, so it is
            // found in the second lookup stage, not the exact one.
            if (legacyId.startsWith("AMBIENCE_")) {
                String ambientLegacy = "AMBIENT_" + legacyId.substring("AMBIENCE_".length());
                // putIfAbsent keeps a key already taken by a real legacy name from being replaced
                // by a derived alias.
                COLLAPSED_LEGACY_SOUNDS.putIfAbsent(collapse(ambientLegacy), modernId);
            }
        });
    }

    /**
     * Static-only helper; never instantiated.
     */
    private SoundIds() {}

    /**
     * soundId must not be null, since trim() is called on it directly. Trace for "
     * minecraft:level_up ": trimmed to "minecraft:level_up", prefix stripped to "level_up",
     * underscored to LEVEL_UP, found in the legacy table, giving entity.player.levelup. For
     * ENTITY_EXPERIENCE_ORB_PICKUP the exact and collapsed legacy lookups both miss, and the
     * registry index maps entityexperienceorbpickup to entity.experience_orb.pickup.
     */
    static String toSoundPath(String soundId) {
        String trimmed = soundId.trim();
        if (trimmed.isEmpty()) {
            // Returns the untrimmed argument, so whitespace-only input is passed through exactly
            // as given.
            return soundId;
        }

        String prefix = "minecraft:";
        // Case-insensitive, so MINECRAFT:LEVEL_UP is stripped too. Any other namespace is kept,
        // and its colon is later turned into an underscore by underscore() or dropped by
        // collapse().
        if (trimmed.regionMatches(true, 0, prefix, 0, prefix.length())) {
            trimmed = trimmed.substring(prefix.length());
        }

        // underscore() lets separator variants such as "level-up", "Level Up" or "level.up" all
        // hit the LEVEL_UP key exactly.
        String legacy = LEGACY_SOUND_PATHS.get(underscore(trimmed));
        if (legacy != null) {
            return legacy;
        }

        // Stripping every separator makes "cat purr", "CatPurr" and "cat_purr" all become catpurr,
        // so spellings the exact lookup missed can still match.
        String collapsed = collapse(trimmed);
        // Catches input that was only the prefix or only punctuation. For example, "minecraft:"
        // becomes "" after stripping and so collapses to "", and the original string is returned
        // instead of looking up an empty key.
        if (collapsed.isEmpty()) {
            return soundId;
        }

        // Legacy names are checked before the registry, so if a collapsed legacy name ever equals
        // a collapsed registry path, the legacy mapping wins.
        String collapsedLegacy = COLLAPSED_LEGACY_SOUNDS.get(collapsed);
        if (collapsedLegacy != null) {
            return collapsedLegacy;
        }

        // The first call that reaches this line builds the registry index; every later call reuses
        // the cached map.
        String modern = modernSounds().get(collapsed);
        return modern != null ? modern : soundId;
    }

    /**
     * Each run of non-alphanumerics becomes a single underscore, so leading or trailing
     * punctuation leaves an edge underscore. "level_up!" gives LEVEL_UP_, which misses the exact
     * table, but the collapse stage still maps levelup to entity.player.levelup.
     */
    private static String underscore(String value) {
        // Locale.ROOT keeps the case change independent of the user's default locale. Under
        // Turkish rules, for example, "i" would not upper-case to "I".
        return value.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_");
    }

    /**
     * Removes characters one by one after lower-casing, so any non-ASCII letter is dropped along
     * with separators rather than kept.
     */
    private static String collapse(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Builds a collapsed-name -> sound path index from the live sound registry.
     */
    private static Map<String, String> modernSounds() {
        // The volatile field is read once into a local so the null check and the return see the
        // same map. Two threads arriving first at the same time may each build an index; whichever
        // write lands last is the one kept.
        Map<String, String> cached = collapsedModernSounds;
        if (cached != null) {
            return cached;
        }

        // Filled only through this local variable and published to the field after the loop, so
        // other threads never read the shared field while the map is half built.
        Map<String, String> sounds = new HashMap<>();

        try {
            // Only the path of each identifier is indexed and returned, with the namespace
            // dropped, matching the namespace-free form of the legacy values.
            for (Identifier id : BuiltInRegistries.SOUND_EVENT.keySet()) {
                // First registry occurrence wins for collapsed-name collisions.
                sounds.putIfAbsent(collapse(id.getPath()), id.getPath());
            }
        } catch (RuntimeException exception) {
            // Entries added before the exception stay in the map and are cached with it, so a
            // failure can leave a partial index rather than an empty one.
            ModLog.warn(LOGGER, "Could not read the sound registry; only legacy sound names can be converted.", exception);
        }

        // Cached even when empty or partial, so the registry is read at most once per successful
        // publish. After a failure, unmatched names simply return the caller's input.
        collapsedModernSounds = sounds;
        return sounds;
    }
}
