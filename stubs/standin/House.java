// Stand-in for the Housing game server's house: its commands and chest menus over the house model (HousingServer's JSON).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The model: functions, commands (each with actions and settings), regions (entry and exit
 * actions), events (name to actions), npcs (left and right click actions), menus (rows and slots
 * with an item and actions), teams, layouts. An action is {name, properties}, with "item" for item
 * actions, "actions" for Random Action, and conditions, ifActions and elseActions for Conditional.
 */
final class House {
    static final List<String> EVENTS = List.of("Player Join", "Player Quit", "Player Death", "Player Kill",
            "Player Respawn", "Group Change", "PvP State Change", "Fish Caught", "Player Enter Portal", "Player Damage",
            "Player Block Break", "Start Parkour", "Complete Parkour", "Player Drop Item", "Player Pick Up Item",
            "Player Change Held Item", "Player Toggle Sneak", "Player Toggle Flight");
    /** Entry slots of a list page: the inner 7 columns of rows 2 to 4. */
    static final int[] ENTRY_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
    private static final int VALUE_SHOWN = 32;

    /** A settings control: its name, kind (text, option, toggle, cycle, item, actions), default and choices. */
    record Control(String name, String kind, String fallback, List<String> choices) {
    }

    static Control text(String name) {
        return new Control(name, "text", "", List.of());
    }

    static Control option(String name, String fallback, String... choices) {
        return new Control(name, "option", fallback, List.of(choices));
    }

    static Control toggle(String name, String fallback) {
        return new Control(name, "toggle", fallback, List.of("Disabled", "Enabled"));
    }

    static Control cycle(String name, String... choices) {
        return new Control(name, "cycle", choices[0], List.of(choices));
    }

    static final Control ITEM = new Control("Item", "item", "Not Set", List.of());
    static final List<String> GAMEMODES = List.of("Survival", "Adventure", "Creative");
    /** The actions and conditions this stand-in offers in its catalogs, with their controls in slot order. */
    static final Map<String, List<Control>> ACTIONS = new java.util.LinkedHashMap<>();
    static final Map<String, List<Control>> CONDITIONS = new java.util.LinkedHashMap<>();

    static {
        // The catalogs hold only these fifteen actions and four conditions, far fewer than the
        // real house editor offers; for example, it also has actions that teleport a player and
        // conditions that check a region. An entry whose name is not in the catalog still opens,
        // because controls then starts from an empty schema and adds a text control for each
        // stored property.
        ACTIONS.put("Send a Chat Message", List.of(text("Message")));
        ACTIONS.put("Display Action Bar", List.of(text("Message")));
        ACTIONS.put("Display Title", List.of(text("Title"), text("Subtitle"), text("Fade In"), text("Stay"), text("Fade Out")));
        ACTIONS.put("Pause Execution", List.of(text("Ticks To Wait")));
        ACTIONS.put("Trigger Function", List.of(option("Function", "Not Set"), toggle("Trigger For All Players", "Disabled")));
        ACTIONS.put("Change Player's Group", List.of(option("Target Group", "Not Set"), toggle("Demotion Protection", "Enabled")));
        ACTIONS.put("Set Gamemode", List.of(cycle("Gamemode", GAMEMODES.toArray(String[]::new))));
        ACTIONS.put("Change Max Health", List.of(text("Max Health"), option("Mode", "Set", "Set", "Increment", "Decrement"),
                toggle("Heal On Change", "Enabled")));
        ACTIONS.put("Give Item", List.of(ITEM, toggle("Allow Multiple", "Disabled"),
                option("Inventory Slot", "First Available Slot", "First Available Slot", "Hand Slot", "Hotbar Slot 1"),
                toggle("Replace Existing Item", "Disabled")));
        ACTIONS.put("Change Variable", List.of(cycle("Holder", "Player", "Global", "Team"), option("Team Name", "Not Set"),
                text("Variable Name"), option("Operation", "Increment", "Increment", "Decrement", "Set"), text("Value"),
                toggle("Automatic Unset", "Disabled")));
        ACTIONS.put("Random Action", List.of(new Control("Actions", "actions", "", List.of())));
        ACTIONS.put("Full Heal", List.of());
        ACTIONS.put("Kill Player", List.of());
        ACTIONS.put("Exit", List.of());
        ACTIONS.put("Conditional", List.of());
        CONDITIONS.put("Required Group", List.of(option("Required Group", "Not Set"), toggle("Include Higher Groups", "Disabled")));
        CONDITIONS.put("Required Gamemode", List.of(cycle("Required Gamemode", GAMEMODES.toArray(String[]::new))));
        CONDITIONS.put("Block Type", List.of(ITEM, toggle("Match Type Only", "Disabled")));
        CONDITIONS.put("Has Item", List.of(ITEM, cycle("What To Check", "Item Type", "Metadata"),
                option("Where To Check", "Anywhere", "Anywhere", "Hand", "Hotbar"), cycle("Required Amount", "Any Amount", "Equal or Greater Amount")));
    }

    private final HousingServer server;
    private final JsonObject house;

    House(HousingServer server) {
        this.server = server;
        this.house = server.house;
    }

    JsonArray list(String key) {
        if (!house.has(key)) house.add(key, new JsonArray());
        return house.getAsJsonArray(key);
    }

    List<String> names(String key) {
        List<String> names = new ArrayList<>();
        list(key).forEach(entry -> names.add(entry.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    JsonObject find(String key, String name) {
        for (JsonElement entry : list(key)) {
            if (entry.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name.trim())) return entry.getAsJsonObject();
        }
        return null;
    }

    JsonObject create(String key, String name) {
        JsonObject entry = new JsonObject();
        entry.addProperty("name", name.trim());
        list(key).add(entry);
        return entry;
    }

    void delete(String key, String name) {
        JsonObject entry = find(key, name.replaceFirst("^/+", ""));
        if (entry != null) list(key).remove(entry);
    }

    static JsonArray array(JsonObject object, String key) {
        if (!object.has(key)) object.add(key, new JsonArray());
        return object.getAsJsonArray(key);
    }

    static String string(JsonObject object, String key, String fallback) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
    }

    void register() {
        server.register(server.literal("function", () -> { })
                .then(server.literal("edit", () -> { }).then(server.name(() -> names("functions"), name -> {
                    JsonObject function = find("functions", name);
                    if (function == null) server.systemMessage("Could not find a function with that name!");
                    else actionList("Edit Actions", array(function, "actions"), 0, null);
                })))
                .then(server.literal("create", () -> { }).then(server.name(List::of, name -> {
                    JsonObject function = create("functions", name);
                    function.addProperty("icon", "map");
                    function.addProperty("automaticExecutionTicks", 0);
                    actionList("Edit Actions", array(function, "actions"), 0, null);
                })))
                .then(server.literal("delete", () -> { }).then(server.name(() -> names("functions"), name -> delete("functions", name)))));
        server.register(server.literal("functions", () -> entryList("Functions", "functions", 0)));
        server.register(server.literal("commands", () -> entryList("Commands", "commands", 0))
                .then(server.literal("actions", () -> { }).then(server.name(() -> names("commands"), name -> {
                    JsonObject command = find("commands", name.replaceFirst("^/+", ""));
                    if (command == null) server.systemMessage("Could not find a command with that name!");
                    else actionList("Edit Actions", array(command, "actions"), 0, null);
                })))
                .then(server.literal("create", () -> { }).then(server.name(List::of, name -> {
                    JsonObject command = create("commands", name);
                    command.addProperty("mode", "self");
                    command.addProperty("requiredGroupPriority", 0);
                    command.addProperty("listed", true);
                    actionList("Edit Actions", array(command, "actions"), 0, null);
                })))
                .then(server.literal("delete", () -> { }).then(server.name(() -> names("commands"), name -> delete("commands", name)))));
        server.register(server.literal("region", () -> { })
                .then(server.literal("delete", () -> { }).then(server.name(() -> names("regions"), name -> delete("regions", name)))));
        server.register(server.literal("regions", () -> { })
                .then(server.literal("edit", () -> { }).then(server.name(() -> names("regions"), name -> {
                    JsonObject region = find("regions", name);
                    if (region == null) server.systemMessage("Could not find a region with that name!");
                    else region(region);
                }))));
        server.register(server.literal("eventactions", this::events));
        server.register(server.literal("menu", this::housingMenu));
        server.register(server.literal("teams", () -> namedList("Teams", "teams", Items.PLAYER_HEAD, "No Teams!", 0)));
        server.register(server.literal("layouts", () -> namedList("Layouts", "layouts", Items.CHEST, "No Layouts!", 0)));
        server.register(server.literal("custommenus", () -> { })
                .then(server.literal("edit", () -> { }).then(server.name(() -> names("menus"), name -> {
                    JsonObject menu = find("menus", name);
                    if (menu == null) server.systemMessage("Could not find a custom menu with that title!");
                    else menuSettings(menu);
                })))
                .then(server.literal("create", () -> { }).then(server.name(List::of, name -> {
                    JsonObject menu = create("menus", name);
                    menu.addProperty("rows", 3);
                    menuSettings(menu);
                })))
                .then(server.literal("delete", () -> { }).then(server.name(() -> names("menus"), name -> delete("menus", name)))));
        server.register(server.literal("gamemode", () -> { }).then(server.literal("creative", () ->
                server.toClient(() -> net.minecraft.client.Minecraft.getInstance().player.creative = true))));
    }

    /** A paged list: entries in ENTRY_SLOTS, previous page at 45, back arrow at 49, next page at 53. */
    <T> void paged(String title, List<T> entries, int wanted, int rows, BiConsumer<HousingServer.View, Integer> controls,
                   EntryRenderer<T> render) {
        List<List<T>> pages = HousingServer.pages(entries, ENTRY_SLOTS.length);
        int page = Math.min(wanted, pages.size() - 1);
        HousingServer.View view = new HousingServer.View(HousingServer.pageTitle(title, page, pages.size()), rows);
        List<T> shown = pages.get(page);
        for (int i = 0; i < shown.size(); i++) render.render(view, ENTRY_SLOTS[i], shown.get(i), page * ENTRY_SLOTS.length + i);
        if (page > 0) view.set(45, HousingServer.item(Items.ARROW, "Left-click for previous page!"), button -> controls.accept(null, page - 1));
        if (page + 1 < pages.size()) view.set(53, HousingServer.item(Items.ARROW, "Left-click for next page!"), button -> controls.accept(null, page + 1));
        controls.accept(view, page);
        server.show(view);
    }

    interface EntryRenderer<T> {
        void render(HousingServer.View view, int slot, T entry, int index);
    }

    // ---- action lists and action settings ----

    /** An action list page; back is where the arrow leads (null: the arrow leads nowhere). */
    void actionList(String title, JsonArray actions, int page, Runnable back) {
        List<JsonObject> entries = new ArrayList<>();
        actions.forEach(action -> entries.add(action.getAsJsonObject()));
        int lastPage = Math.max(0, (entries.size() - 1) / ENTRY_SLOTS.length);
        int shown = Math.min(page, lastPage);
        Runnable reopen = () -> actionList(title, actions, shown, back);
        paged(title, entries, shown, 6, (view, target) -> {
            if (view == null) {
                actionList(title, actions, target, back);
                return;
            }
            if (entries.isEmpty()) view.set(22, HousingServer.item(Items.BEDROCK, "No Actions!"), null);
            view.set(50, HousingServer.item(Items.PAPER, "Add Action"), button -> catalog("Add Action", ACTIONS, 0, name -> {
                JsonObject action = newEntry(name, ACTIONS.get(name));
                actions.add(action);
                Runnable toList = () -> actionList(title, actions, Integer.MAX_VALUE, back);
                if (ACTIONS.get(name).isEmpty() && !name.equals("Conditional")) toList.run();
                else actionSettings(action, toList);
            }));
            view.back(back != null ? back : () -> { });
        }, (view, slot, action, index) -> view.set(slot, actionItem(action), button -> {
            if (button == 0) {
                actionSettings(action, reopen);
            } else {
                actions.remove(index);
                reopen.run();
            }
        }));
    }

    /** A new action or condition with each control at its default. */
    static JsonObject newEntry(String name, List<Control> controls) {
        JsonObject entry = new JsonObject();
        entry.addProperty("name", name);
        JsonObject properties = new JsonObject();
        for (Control control : controls) {
            if (control.kind().equals("item") || control.kind().equals("actions")) continue;
            properties.addProperty(control.name(), control.fallback());
        }
        if (name.equals("Conditional")) properties.addProperty("Match Any Condition", "Disabled");
        entry.add("properties", properties);
        return entry;
    }

    /** A paged catalog of names; picking one hands it on. */
    void catalog(String title, Map<String, List<Control>> entries, int page, Consumer<String> pick) {
        paged(title, new ArrayList<>(entries.keySet()), page, 6, (view, target) -> {
            if (view == null) catalog(title, entries, target, pick);
        }, (view, slot, name, index) -> view.set(slot, HousingServer.item(Items.PAPER, name), button -> pick.accept(name)));
    }

    static ItemStack actionItem(JsonObject action) {
        String name = action.get("name").getAsString();
        List<String> lore = new ArrayList<>();
        switch (name) {
            case "Random Action" -> lore.add("Actions: " + array(action, "actions").size());
            case "Conditional" -> {
                lore.add("Conditions: " + array(action, "conditions").size());
                properties(action).forEach((key, value) -> lore.add(key + ": " + shown(value)));
                lore.add("If Actions: " + array(action, "ifActions").size());
                lore.add("Else Actions: " + array(action, "elseActions").size());
            }
            default -> {
                if (action.has("item")) lore.add("Item: " + itemName(action.get("item")));
                properties(action).forEach((key, value) -> lore.add(key + ": " + shown(value)));
            }
        }
        lore.add("");
        lore.add("Left-click to edit!");
        lore.add("Right-click to remove!");
        return HousingServer.item(Items.PAPER, name, lore);
    }

    static Map<String, JsonElement> properties(JsonObject action) {
        if (!action.has("properties")) action.add("properties", new JsonObject());
        return action.getAsJsonObject("properties").asMap();
    }

    /** The value as a list shows it: plain text, cut short with "..." past VALUE_SHOWN characters. */
    static String shown(JsonElement value) {
        String plain = HousingServer.text(value.getAsString()).getString();
        return plain.length() > VALUE_SHOWN ? plain.substring(0, VALUE_SHOWN - 3) + "..." : plain;
    }

    static String itemName(JsonElement item) {
        return ItemStack.CODEC.decodeJson(item).getHoverName().getString();
    }

    /** A settings control: its name, then the current value block; a cycle marks its current choice. */
    static ItemStack control(Control control, String value) {
        if (control.kind().equals("cycle")) {
            List<String> lore = new ArrayList<>();
            control.choices().forEach(choice -> lore.add((choice.equalsIgnoreCase(value) ? "\u27a0 " : "  ") + choice));
            return HousingServer.item(Items.PAPER, control.name(), lore);
        }
        return HousingServer.item(Items.PAPER, control.name(), "Current Value:", value, "", "Left-click to change!");
    }

    /** The controls of an action or condition: its schema's, then any other property the house file gives it. */
    static List<Control> controls(JsonObject entry, Map<String, List<Control>> schema) {
        List<Control> controls = new ArrayList<>(schema.getOrDefault(entry.get("name").getAsString(), List.of()));
        if (entry.has("item") && !controls.contains(ITEM)) controls.add(0, ITEM);
        for (String key : properties(entry).keySet()) {
            if (controls.stream().noneMatch(control -> control.name().equals(key))) controls.add(text(key));
        }
        // A variable's team is asked for only when the team holds it.
        JsonElement holder = entry.getAsJsonObject("properties").get("Holder");
        if (holder != null && !holder.getAsString().equals("Team")) controls.removeIf(control -> control.name().equals("Team Name"));
        return controls;
    }

    void actionSettings(JsonObject action, Runnable backToList) {
        if (action.get("name").getAsString().equals("Conditional")) {
            conditional(action, backToList);
            return;
        }
        settings("Action Settings", action, ACTIONS, 0, backToList);
    }

    /** A settings menu: the controls from ENTRY_SLOTS[first] on, each changed by its kind's prompt. */
    void settings(String title, JsonObject entry, Map<String, List<Control>> schema, int first, Runnable back) {
        Runnable reopen = () -> settings(title, entry, schema, first, back);
        List<Control> controls = controls(entry, schema);
        HousingServer.View view = new HousingServer.View(title, 6);
        JsonObject properties = entry.getAsJsonObject("properties");
        for (int i = 0; i < controls.size(); i++) {
            Control control = controls.get(i);
            String value = properties.has(control.name()) ? properties.get(control.name()).getAsString() : control.fallback();
            Consumer<String> store = chosen -> {
                properties.addProperty(control.name(), chosen);
                reopen.run();
            };
            switch (control.kind()) {
                case "item" -> view.set(ENTRY_SLOTS[first + i], control(control, entry.has("item") ? itemName(entry.get("item")) : "Not Set"),
                        button -> selectItem(entry, reopen));
                case "actions" -> {
                    JsonArray nested = array(entry, "actions");
                    view.set(ENTRY_SLOTS[first + i], HousingServer.item(Items.PAPER, "Actions",
                            nested.isEmpty() ? "No Actions" : nested.size() + " Actions"), button -> actionList("Edit Actions", nested, 0, reopen));
                }
                case "text" -> view.set(ENTRY_SLOTS[first + i], control(control, value), button -> server.prompt(value, store));
                case "option" -> view.set(ENTRY_SLOTS[first + i], control(control, value), button -> options(control, 0, store, reopen));
                default -> view.set(ENTRY_SLOTS[first + i], control(control, value), button -> {
                    int at = control.choices().indexOf(control.choices().stream().filter(value::equalsIgnoreCase).findFirst().orElse(control.fallback()));
                    store.accept(control.choices().get((at + 1) % control.choices().size()));
                });
            }
        }
        if (first > 0) {
            boolean inverted = entry.has("inverted") && entry.get("inverted").getAsBoolean();
            view.set(10, control(toggle("Invert", "Disabled"), inverted ? "Enabled" : "Disabled"), button -> {
                entry.addProperty("inverted", !inverted);
                reopen.run();
            });
        }
        view.back(back);
        server.show(view);
    }

    /** The choices of an option: the house's functions, its groups, or the control's own list. */
    void options(Control control, int page, Consumer<String> store, Runnable back) {
        List<String> choices = control.name().equals("Function") ? names("functions")
                : control.name().endsWith("Group") ? strings("groups")
                : control.name().equals("Team Name") ? strings("teams") : control.choices();
        paged(control.name(), choices, page, 6, (view, target) -> {
            if (view == null) options(control, target, store, back);
            else view.back(back);
        }, (view, slot, choice, index) -> view.set(slot, HousingServer.item(Items.PAPER, choice), button -> store.accept(choice)));
    }

    List<String> strings(String key) {
        List<String> values = new ArrayList<>();
        list(key).forEach(value -> values.add(value.getAsString()));
        return values;
    }

    /** Select an Item: the current item at 13 is given to the player; a player slot clicked becomes the item. */
    void selectItem(JsonObject holder, Runnable backToSettings) {
        HousingServer.View view = new HousingServer.View("Select an Item", 6);
        if (holder.has("item")) {
            ItemStack current = ItemStack.CODEC.decodeJson(holder.get("item"));
            ItemStack shown = current.copy();
            shown.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, HousingServer.text("Current Item"));
            view.set(13, shown, button -> server.give(current));
        }
        view.inventoryClick = slot -> {
            ItemStack picked = HousingServer.inventory(slot);
            if (picked.isEmpty()) return;
            holder.add("item", ItemStack.CODEC.encodeJson(picked));
            backToSettings.run();
        };
        view.back(backToSettings);
        server.show(view);
    }

    void conditional(JsonObject action, Runnable backToList) {
        Runnable reopen = () -> conditional(action, backToList);
        JsonArray conditions = array(action, "conditions");
        JsonArray ifActions = array(action, "ifActions");
        JsonArray elseActions = array(action, "elseActions");
        JsonObject properties = action.getAsJsonObject("properties");
        String matchAny = properties.has("Match Any Condition") ? properties.get("Match Any Condition").getAsString() : "Disabled";
        HousingServer.View view = new HousingServer.View("Edit Conditional", 4);
        view.set(10, HousingServer.item(Items.COMPARATOR, "Conditions",
                conditions.isEmpty() ? "No Conditions" : conditions.size() + " Conditions"), button -> conditionList(conditions, 0, reopen));
        view.set(11, HousingServer.item(Items.LEVER, "Match Any Condition", "Current: " + matchAny), button -> {
            properties.addProperty("Match Any Condition", matchAny.equals("Enabled") ? "Disabled" : "Enabled");
            reopen.run();
        });
        view.set(12, HousingServer.item(Items.LIME_DYE, "If Actions",
                ifActions.isEmpty() ? "No Actions" : ifActions.size() + " Actions"), button -> actionList("Edit Actions", ifActions, 0, reopen));
        view.set(13, HousingServer.item(Items.RED_DYE, "Else Actions",
                elseActions.isEmpty() ? "No Actions" : elseActions.size() + " Actions"), button -> actionList("Edit Actions", elseActions, 0, reopen));
        view.back(backToList);
        server.show(view);
    }

    void conditionList(JsonArray conditions, int page, Runnable back) {
        List<JsonObject> entries = new ArrayList<>();
        conditions.forEach(condition -> entries.add(condition.getAsJsonObject()));
        Runnable reopen = () -> conditionList(conditions, page, back);
        paged("Edit Conditions", entries, page, 6, (view, target) -> {
            if (view == null) {
                conditionList(conditions, target, back);
                return;
            }
            if (entries.isEmpty()) view.set(22, HousingServer.item(Items.BEDROCK, "No Conditions!"), null);
            view.set(50, HousingServer.item(Items.PAPER, "Add Condition"), button -> catalog("Add Condition", CONDITIONS, 0, name -> {
                JsonObject condition = newEntry(name, CONDITIONS.get(name));
                conditions.add(condition);
                conditionSettings(condition, () -> conditionList(conditions, Integer.MAX_VALUE, back));
            }));
            view.back(back);
        }, (view, slot, condition, index) -> {
            List<String> lore = new ArrayList<>();
            if (condition.has("item")) lore.add("Item: " + itemName(condition.get("item")));
            properties(condition).forEach((key, value) -> lore.add(key + ": " + shown(value)));
            if (condition.has("inverted") && condition.get("inverted").getAsBoolean()) lore.add("Inverted");
            lore.add("");
            lore.add("Left-click to edit!");
            view.set(slot, HousingServer.item(Items.PAPER, condition.get("name").getAsString(), lore),
                    button -> conditionSettings(condition, reopen));
        });
    }

    void conditionSettings(JsonObject condition, Runnable backToList) {
        settings("Settings", condition, CONDITIONS, 1, backToList);
    }

    // ---- functions and commands ----

    void entryList(String title, String key, int page) {
        List<JsonObject> entries = new ArrayList<>();
        list(key).forEach(entry -> entries.add(entry.getAsJsonObject()));
        boolean functions = key.equals("functions");
        paged(title, entries, page, 6, (view, target) -> {
            if (view == null) entryList(title, key, target);
        }, (view, slot, entry, index) -> {
            String name = entry.get("name").getAsString();
            view.set(slot, HousingServer.item(functions ? HousingServer.itemType(string(entry, "icon", "paper")) : Items.PAPER,
                    name, "Left-click to edit!", "Right-click for settings!"), button -> {
                Runnable backToList = () -> entryList(title, key, page);
                if (button == 0) actionList("Edit Actions", array(entry, "actions"), 0, backToList);
                else if (functions) functionSettings(entry, backToList);
                else commandSettings(entry, backToList);
            });
        });
    }

    void functionSettings(JsonObject function, Runnable backToList) {
        Runnable reopen = () -> functionSettings(function, backToList);
        HousingServer.View view = new HousingServer.View("Function Settings", 4);
        int ticks = function.has("automaticExecutionTicks") ? function.get("automaticExecutionTicks").getAsInt() : 0;
        view.set(10, HousingServer.item(HousingServer.itemType(string(function, "icon", "paper")), "Edit Icon"), button -> {
            HousingServer.View select = new HousingServer.View("Select an Item", 6);
            select.inventoryClick = slot -> {
                ItemStack picked = HousingServer.inventory(slot);
                if (picked.isEmpty()) return;
                function.addProperty("icon", net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(picked.getItem()).getPath());
                reopen.run();
            };
            select.back(reopen);
            server.show(select);
        });
        view.set(12, HousingServer.item(Items.CLOCK, "Automatic Execution",
                "Current: " + (ticks == 0 ? "Disabled" : ticks + (ticks == 1 ? " Tick" : " Ticks"))),
                button -> server.prompt(String.valueOf(ticks), value -> {
                    function.addProperty("automaticExecutionTicks", Integer.parseInt(value.trim()));
                    reopen.run();
                }));
        view.set(14, HousingServer.item(Items.NAME_TAG, "Rename Function"), button -> server.chatPrompt(value -> {
            function.addProperty("name", value.trim());
            reopen.run();
        }));
        view.back(backToList);
        server.show(view);
    }

    void commandSettings(JsonObject command, Runnable backToList) {
        Runnable reopen = () -> commandSettings(command, backToList);
        HousingServer.View view = new HousingServer.View("Command Settings", 4);
        String mode = string(command, "mode", "self");
        boolean listed = !command.has("listed") || command.get("listed").getAsBoolean();
        view.set(10, HousingServer.item(Items.COMPASS, "Toggle Command Mode",
                "Current: " + (mode.equalsIgnoreCase("targeted") ? "Targeted" : "Self")), button -> {
            command.addProperty("mode", mode.equalsIgnoreCase("targeted") ? "self" : "targeted");
            reopen.run();
        });
        view.set(12, HousingServer.item(Items.IRON_INGOT, "Required Group Priority",
                "Current: " + (command.has("requiredGroupPriority") ? command.get("requiredGroupPriority").getAsInt() : 0)),
                button -> server.chatPrompt(value -> {
                    command.addProperty("requiredGroupPriority", Integer.parseInt(value.trim()));
                    reopen.run();
                }));
        view.set(14, HousingServer.item(listed ? Items.LIME_DYE : Items.GRAY_DYE, "Listed", "Current: " + (listed ? "Yes" : "No")), button -> {
            command.addProperty("listed", !listed);
            reopen.run();
        });
        view.set(16, HousingServer.item(Items.NAME_TAG, "Rename Command"), button -> server.chatPrompt(value -> {
            command.addProperty("name", value.trim().replaceFirst("^/+", ""));
            reopen.run();
        }));
        view.back(backToList);
        server.show(view);
    }

    // ---- regions, events, NPCs, teams, layouts ----

    void region(JsonObject region) {
        Runnable reopen = () -> region(region);
        HousingServer.View view = new HousingServer.View("Edit Region", 4);
        view.set(11, HousingServer.item(Items.OAK_DOOR, "Entry Actions"), button -> actionList("Edit Actions", array(region, "entryActions"), 0, reopen));
        view.set(15, HousingServer.item(Items.IRON_DOOR, "Exit Actions"), button -> actionList("Edit Actions", array(region, "exitActions"), 0, reopen));
        server.show(view);
    }

    void events() {
        HousingServer.View view = new HousingServer.View("Event Actions", 6);
        JsonObject actions = house.has("events") ? house.getAsJsonObject("events") : new JsonObject();
        house.add("events", actions);
        for (int i = 0; i < EVENTS.size(); i++) {
            String event = EVENTS.get(i);
            view.set(ENTRY_SLOTS[i], HousingServer.item(Items.PAPER, event), button -> {
                if (!actions.has(event)) actions.add(event, new JsonArray());
                actionList("Edit Actions", actions.getAsJsonArray(event), 0, this::events);
            });
        }
        server.show(view);
    }

    void housingMenu() {
        HousingServer.View view = new HousingServer.View("Housing Menu", 6);
        view.set(4, HousingServer.item(Items.PLAYER_HEAD, "Skull Packs"), button -> skullPacks(0));
        view.set(20, HousingServer.item(Items.COMMAND_BLOCK, "Systems"), button -> systems());
        server.show(view);
    }

    void systems() {
        HousingServer.View view = new HousingServer.View("Systems", 6);
        view.set(21, HousingServer.item(Items.ARMOR_STAND, "NPCs"), button -> npcList(0));
        view.back(this::housingMenu);
        server.show(view);
    }

    void npcList(int page) {
        List<JsonObject> npcs = new ArrayList<>();
        list("npcs").forEach(npc -> npcs.add(npc.getAsJsonObject()));
        HousingServer.View view = new HousingServer.View("NPCs", 6);
        List<List<JsonObject>> pages = HousingServer.pages(npcs, 45);
        List<JsonObject> shown = pages.get(page);
        for (int i = 0; i < shown.size(); i++) {
            JsonObject npc = shown.get(i);
            view.set(i, HousingServer.item(Items.PLAYER_HEAD, npc.get("name").getAsString()), button -> npcMenu(npc, page));
        }
        if (page > 0) view.set(45, HousingServer.item(Items.ARROW, "Left-click for previous page!"), button -> npcList(page - 1));
        if (page + 1 < pages.size()) view.set(53, HousingServer.item(Items.ARROW, "Left-click for next page!"), button -> npcList(page + 1));
        view.back(this::systems);
        server.show(view);
    }

    void npcMenu(JsonObject npc, int page) {
        Runnable reopen = () -> npcMenu(npc, page);
        HousingServer.View view = new HousingServer.View("Edit NPC", 6);
        view.set(20, HousingServer.item(Items.IRON_SWORD, "Left Click Actions"), button -> actionList("Edit Actions", array(npc, "leftClickActions"), 0, reopen));
        view.set(21, HousingServer.item(Items.BOOK, "Right Click Actions"), button -> actionList("Edit Actions", array(npc, "rightClickActions"), 0, reopen));
        view.back(() -> npcList(page));
        server.show(view);
    }

    void namedList(String title, String key, net.minecraft.world.item.Item type, String none, int page) {
        List<String> names = new ArrayList<>();
        list(key).forEach(name -> names.add(name.getAsString()));
        paged(title, names, page, 6, (view, target) -> {
            if (view == null) namedList(title, key, type, none, target);
            else if (names.isEmpty()) view.set(22, HousingServer.item(Items.BARRIER, none), null);
        }, (view, slot, name, index) -> view.set(slot, HousingServer.item(type, name), null));
    }

    // ---- skull packs ----

    /** A player head whose profile carries the Base64 textures value. */
    static ItemStack head(String name, String texture) {
        ItemStack head = HousingServer.item(Items.PLAYER_HEAD, name);
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", texture);
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject profile = new JsonObject();
        profile.add("properties", properties);
        head.set(net.minecraft.core.component.DataComponents.PROFILE, new net.minecraft.world.item.component.ResolvableProfile(profile));
        return head;
    }

    void skullPacks(int page) {
        List<JsonObject> packs = new ArrayList<>();
        list("skullPacks").forEach(pack -> packs.add(pack.getAsJsonObject()));
        paged("Skull Packs", packs, page, 6, (view, target) -> {
            if (view == null) skullPacks(target);
            else view.back(this::housingMenu);
        }, (view, slot, pack, index) -> {
            JsonArray heads = array(pack, "heads");
            ItemStack icon = heads.isEmpty() ? HousingServer.item(Items.PLAYER_HEAD, pack.get("name").getAsString())
                    : head(pack.get("name").getAsString(), heads.get(0).getAsJsonObject().get("texture").getAsString());
            view.set(slot, icon, button -> skullPack(pack, 0, page));
        });
    }

    void skullPack(JsonObject pack, int page, int packsPage) {
        List<JsonObject> heads = new ArrayList<>();
        array(pack, "heads").forEach(head -> heads.add(head.getAsJsonObject()));
        paged(pack.get("name").getAsString(), heads, page, 6, (view, target) -> {
            if (view == null) skullPack(pack, target, packsPage);
            else view.back(() -> skullPacks(packsPage));
        }, (view, slot, head, index) -> view.set(slot, head(head.get("name").getAsString(), head.get("texture").getAsString()), null));
    }

    // ---- custom menus ----

    void menuSettings(JsonObject menu) {
        Runnable reopen = () -> menuSettings(menu);
        int rows = menu.get("rows").getAsInt();
        HousingServer.View view = new HousingServer.View("Edit Menu", 4);
        view.set(11, HousingServer.item(Items.CHEST, "Edit Menu Elements", "Left-click to preview!", "Right-click to edit!"),
                button -> {
                    if (button == 1) menuEditor(menu);
                    else menuPreview(menu);
                });
        view.set(13, HousingServer.item(Items.NAME_TAG, "Change Title"), button -> server.prompt(menu.get("name").getAsString(), title -> {
            menu.addProperty("name", title.trim());
            reopen.run();
        }));
        view.set(15, HousingServer.item(Items.LADDER, "Change Menu Size", "Current: " + rows + (rows == 1 ? " Row" : " Rows")), button -> {
            HousingServer.View sizes = new HousingServer.View("Change Menu Size", 3);
            for (int size = 1; size <= 6; size++) {
                int chosen = size;
                sizes.set(9 + size, HousingServer.item(Items.LADDER, size + (size == 1 ? " Row" : " Rows")), click -> {
                    menu.addProperty("rows", chosen);
                    array(menu, "slots").asList().removeIf(slot -> slot.getAsJsonObject().get("slot").getAsInt() >= chosen * 9);
                    reopen.run();
                });
            }
            sizes.back(reopen);
            server.show(sizes);
        });
        server.show(view);
    }

    HousingServer.View menuView(JsonObject menu) {
        HousingServer.View view = new HousingServer.View(menu.get("name").getAsString(), menu.get("rows").getAsInt());
        for (JsonElement slot : array(menu, "slots")) {
            JsonObject entry = slot.getAsJsonObject();
            view.items[entry.get("slot").getAsInt()] = ItemStack.CODEC.decodeJson(entry.get("item"));
        }
        return view;
    }

    /**
     * The editor: clicks pick up and put down items between the menu and the player's inventory
     * through the cursor; an item taken out of the menu takes its slot's actions with it.
     */
    void menuEditor(JsonObject menu) {
        HousingServer.View view = menuView(menu);
        ItemStack[] cursor = {ItemStack.EMPTY};
        JsonArray slots = array(menu, "slots");
        for (int position = 0; position < view.items.length; position++) {
            int at = position;
            view.clicks.put(at, button -> {
                ItemStack inSlot = view.items[at];
                if (cursor[0].isEmpty() && !inSlot.isEmpty()) {
                    slots.asList().removeIf(slot -> slot.getAsJsonObject().get("slot").getAsInt() == at);
                    server.setSlot(at, ItemStack.EMPTY);
                } else if (!cursor[0].isEmpty() && inSlot.isEmpty()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("slot", at);
                    entry.add("item", ItemStack.CODEC.encodeJson(cursor[0]));
                    slots.add(entry);
                    server.setSlot(at, cursor[0]);
                } else {
                    return;
                }
                cursor[0] = inSlot;
                server.setCarried(inSlot);
            });
        }
        view.inventoryClick = slot -> {
            ItemStack inSlot = HousingServer.inventory(slot);
            if (cursor[0].isEmpty() == inSlot.isEmpty()) return;
            server.setInventory(slot, cursor[0]);
            cursor[0] = inSlot;
            server.setCarried(inSlot);
        };
        view.onClose = () -> menuSettings(menu);
        server.show(view);
    }

    void menuPreview(JsonObject menu) {
        HousingServer.View view = menuView(menu);
        for (JsonElement slot : array(menu, "slots")) {
            JsonObject entry = slot.getAsJsonObject();
            view.clicks.put(entry.get("slot").getAsInt(), button -> actionList("Edit Actions", array(entry, "actions"), 0, () -> menuPreview(menu)));
        }
        server.show(view);
    }
}
