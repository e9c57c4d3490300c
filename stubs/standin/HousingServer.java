// Stand-in for the Housing game server: a house loaded from a JSON file, served to the client over Connection as chest menus.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public class HousingServer extends Connection {
    public final JsonObject house;
    protected final CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();
    private final Queue<Runnable> inbox = new ConcurrentLinkedQueue<>();
    private final Queue<Runnable> outbox = new ConcurrentLinkedQueue<>();
    private int nextContainerId = 1;
    /** The menu the client has open, as the server knows it. */
    private View open;
    private int openId = -1;
    private Consumer<String> anvilInput;
    private String anvilText;
    private Consumer<String> chatInput;

    public HousingServer(Path houseFile) throws IOException {
        house = JsonParser.parseString(Files.readString(houseFile)).getAsJsonObject();
        new House(this).register();
    }

    /** A chest menu: title, rows, items, and what a click on each slot does (given the button). */
    public static final class View {
        final String title;
        final int rows;
        final ItemStack[] items;
        final Map<Integer, IntConsumer> clicks = new HashMap<>();
        /** A click on a player-inventory slot, given the inventory index 0-35. */
        IntConsumer inventoryClick = slot -> { };
        /** What the server does when the client closes this menu. */
        Runnable onClose = () -> { };

        View(String title, int rows) {
            this.title = title;
            this.rows = rows;
            this.items = new ItemStack[rows * 9];
            java.util.Arrays.fill(items, ItemStack.EMPTY);
        }

        View set(int slot, ItemStack stack, IntConsumer click) {
            items[slot] = stack;
            if (click != null) clicks.put(slot, click);
            return this;
        }

        View back(Runnable back) {
            return set((rows - 1) * 9 + 4, item(Items.ARROW, "Go Back"), button -> back.run());
        }
    }

    /** On join the server sends the tab-list footer naming the house and the player's hotbar items. */
    public void onJoin() {
        toClient(() -> {
            Minecraft client = Minecraft.getInstance();
            String name = house.has("name") ? house.get("name").getAsString() : null;
            client.gui.hud.getTabList().setFooter(Component.literal(name == null ? "Hypixel Housing" : "You are in " + name));
            JsonArray hotbar = house.has("hotbar") ? house.getAsJsonArray("hotbar") : new JsonArray();
            for (int slot = 0; slot < hotbar.size(); slot++) {
                client.player.getInventory().setItem(slot, ItemStack.CODEC.decodeJson(hotbar.get(slot)));
            }
        });
    }

    /** Delivers what the server sent last tick, then handles what the client sent, answering on a later tick. */
    @Override
    public void tick() {
        for (Runnable delivery = outbox.poll(); delivery != null; delivery = outbox.poll()) delivery.run();
        for (Runnable request = inbox.poll(); request != null; request = inbox.poll()) request.run();
    }

    /** Queues something for the client, delivered at the start of the next tick. */
    void toClient(Runnable delivery) {
        outbox.add(delivery);
    }

    void systemMessage(String text) {
        toClient(() -> {
            Component message = Component.literal(text);
            ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
            Minecraft.getInstance().gui.addChatMessage(message);
        });
    }

    /** Opens a new chest menu (a new object with a new container id) on the client. */
    void show(View view) {
        int id = nextContainerId++;
        open = view;
        openId = id;
        toClient(() -> {
            Minecraft client = Minecraft.getInstance();
            ChestMenu menu = new ChestMenu(id, view.rows, client.player.getInventory());
            for (int slot = 0; slot < view.items.length; slot++) menu.getContainer().setItem(slot, view.items[slot].copy());
            client.player.containerMenu = menu;
            client.gui.setScreen(new ContainerScreen(menu, Component.literal(view.title)));
        });
    }

    /** Opens an anvil whose renamed result, once taken, is handed to the input. */
    void prompt(String current, Consumer<String> input) {
        int id = nextContainerId++;
        open = null;
        openId = id;
        anvilInput = input;
        anvilText = current;
        toClient(() -> {
            Minecraft client = Minecraft.getInstance();
            AnvilMenu menu = new AnvilMenu(id, client.player.getInventory());
            menu.getContainer().setItem(0, item(Items.PAPER, current));
            client.player.containerMenu = menu;
            client.gui.setScreen(new AnvilScreen(menu, Component.literal("Enter a value")));
        });
    }

    /** Closes the menu and takes the player's next chat line as the value. */
    void chatPrompt(Consumer<String> input) {
        open = null;
        openId = -1;
        chatInput = input;
        toClient(() -> {
            Minecraft client = Minecraft.getInstance();
            client.player.containerMenu = client.player.inventoryMenu;
            client.gui.setScreen(null);
        });
        systemMessage("Please type the new value in chat.");
    }

    /** Changes one slot of the open menu in place (same container id). */
    void setSlot(int slot, ItemStack stack) {
        open.items[slot] = stack;
        int id = openId;
        toClient(() -> {
            if (Minecraft.getInstance().player.containerMenu instanceof ChestMenu chest && chest.containerId == id) {
                chest.getContainer().setItem(slot, stack.copy());
            }
        });
    }

    /** The item on the player's cursor, as the server sets it. */
    void setCarried(ItemStack stack) {
        toClient(() -> Minecraft.getInstance().player.containerMenu.setCarried(stack.copy()));
    }

    /** A player inventory slot (0-35), as the server sets it. */
    void setInventory(int slot, ItemStack stack) {
        toClient(() -> Minecraft.getInstance().player.getInventory().setItem(slot, stack.copy()));
    }

    static ItemStack inventory(int slot) {
        return Minecraft.getInstance().player.getInventory().getItem(slot).copy();
    }

    /** Gives the player a copy of the stack in the first empty slot, hotbar first. */
    void give(ItemStack stack) {
        toClient(() -> {
            var inventory = Minecraft.getInstance().player.getInventory();
            for (int slot = 0; slot < 36; slot++) {
                if (inventory.getItem(slot).isEmpty()) {
                    inventory.setItem(slot, stack.copy());
                    return;
                }
            }
        });
    }

    @Override
    public void sendCommand(String command) {
        inbox.add(() -> {
            try {
                commands.execute(command, new ClientSuggestionProvider());
            } catch (IllegalArgumentException unknown) {
                systemMessage("Unknown command. Type \"/help\" for help.");
            }
        });
    }

    @Override
    public void sendChat(String message) {
        inbox.add(() -> {
            Consumer<String> input = chatInput;
            chatInput = null;
            if (input != null) input.accept(message);
            else systemMessage("<Player> " + message);
        });
    }

    @Override
    public CommandDispatcher<ClientSuggestionProvider> getCommands() {
        return commands;
    }

    @Override
    public void clickContainer(int containerId, int slotId, int button, ContainerInput input) {
        inbox.add(() -> {
            if (containerId != openId) return;
            if (open == null) {
                if (slotId == 2 && anvilInput != null) anvilInput.accept(anvilText);
                return;
            }
            int menuSlots = open.rows * 9;
            if (slotId < menuSlots) {
                IntConsumer click = open.clicks.get(slotId);
                if (click != null) click.accept(button);
            } else {
                int index = slotId - menuSlots;
                open.inventoryClick.accept(index < 27 ? index + 9 : index - 27);
            }
        });
    }

    /** Creative slot packets use the inventory menu's numbering: 9-35 main, 36-44 hotbar. */
    @Override
    public void setCreativeSlot(int slotId, ItemStack stack) {
        inbox.add(() -> {
            if (slotId >= 9 && slotId < 45) setInventory(slotId < 36 ? slotId : slotId - 36, stack);
        });
    }

    @Override
    public void closeContainer(int containerId) {
        inbox.add(() -> {
            if (containerId == openId) {
                View closed = open;
                open = null;
                openId = -1;
                anvilInput = null;
                if (closed != null) closed.onClose.run();
            }
        });
    }

    @Override
    public void renameItem(String name) {
        inbox.add(() -> {
            anvilText = name;
            int id = openId;
            toClient(() -> {
                if (Minecraft.getInstance().player.containerMenu instanceof AnvilMenu anvil && anvil.containerId == id) {
                    anvil.getContainer().setItem(2, item(Items.PAPER, name));
                }
            });
        });
    }

    @Override
    public void signUpdate(String[] lines) {
    }

    /** A literal command node that runs the action. */
    LiteralArgumentBuilder<ClientSuggestionProvider> literal(String name, Runnable action) {
        return LiteralArgumentBuilder.<ClientSuggestionProvider>literal(name).executes(context -> {
            action.run();
            return 1;
        });
    }

    /** A name argument (the rest of the line) suggesting the given names. */
    LiteralArgumentBuilder<ClientSuggestionProvider> name(Supplier<List<String>> names, Consumer<String> action) {
        return LiteralArgumentBuilder.<ClientSuggestionProvider>greedyString("name", source -> names.get()).executes(context -> {
            action.accept(context.getArgument("name"));
            return 1;
        });
    }

    void register(LiteralArgumentBuilder<ClientSuggestionProvider> command) {
        commands.register(command);
    }

    /** An item named with legacy & codes, with lore lines in the same form. */
    static ItemStack item(Item type, String name, String... lore) {
        return item(type, name, List.of(lore));
    }

    static ItemStack item(Item type, String name, List<String> lore) {
        ItemStack stack = new ItemStack(type);
        stack.set(DataComponents.CUSTOM_NAME, text(name));
        List<Component> lines = new ArrayList<>();
        lore.forEach(line -> lines.add(text(line)));
        if (!lines.isEmpty()) stack.set(DataComponents.LORE, new ItemLore(lines));
        return stack;
    }

    static Item itemType(String id) {
        return BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).orElse(Items.PAPER);
    }

    /** Text with legacy & codes; text before any code is white, and nothing is italic. */
    static Component text(String legacy) {
        MutableComponent root = Component.literal("").setStyle(Style.EMPTY.withItalic(false).withColor(ChatFormatting.WHITE));
        Style style = Style.EMPTY;
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < legacy.length(); i++) {
            ChatFormatting code = legacy.charAt(i) == '&' && i + 1 < legacy.length() ? ChatFormatting.byCode(legacy.charAt(i + 1)) : null;
            if (code == null) {
                part.append(legacy.charAt(i));
                continue;
            }
            if (!part.isEmpty()) root.append(Component.literal(part.toString()).setStyle(style));
            part.setLength(0);
            style = code.color != null ? Style.EMPTY.withColor(TextColor.fromLegacyFormat(code))
                    : code == ChatFormatting.RESET ? Style.EMPTY : style.applyFormat(code);
            i++;
        }
        if (!part.isEmpty() || root.getSiblings().isEmpty()) root.append(Component.literal(part.toString()).setStyle(style));
        return root;
    }

    /** Menu pages of up to perPage entries. */
    static <T> List<List<T>> pages(List<T> entries, int perPage) {
        List<List<T>> pages = new ArrayList<>();
        for (int from = 0; from < entries.size() || pages.isEmpty(); from += perPage) {
            pages.add(entries.subList(from, Math.min(entries.size(), from + perPage)));
        }
        return pages;
    }

    /** The title of one page, with an (n/m) counter when there are several. */
    static String pageTitle(String title, int page, int pageCount) {
        return pageCount > 1 ? title + " (" + (page + 1) + "/" + pageCount + ")" : title;
    }
}
