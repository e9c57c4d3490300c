// Stand-in for Minecraft's AbstractContainerMenu: its slots (menu slots, then 27 main and 9 hotbar player slots) and the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<ItemStack> lastSent = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected void addSlots(Container container, int from, int count) {
        for (int i = 0; i < count; i++) {
            Slot slot = new Slot(container, from + i);
            slot.index = slots.size();
            slots.add(slot);
            lastSent.add(slot.getItem().copy());
        }
    }

    protected void addPlayerSlots(Inventory inventory) {
        addSlots(inventory, 9, 27);
        addSlots(inventory, 0, 9);
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** A pickup click: swaps the cursor with the slot, merging stacks of the same item. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        // Merging ignores the button and the maximum stack size, so 64 plus 64 puts 128 in the
        // slot; Minecraft caps the merged stack and leaves the rest on the cursor.
        if (!carried.isEmpty() && !inSlot.isEmpty() && ItemStack.isSameItemSameComponents(carried, inSlot)) {
            inSlot.setCount(inSlot.getCount() + carried.getCount());
            carried = ItemStack.EMPTY;
        } else {
            slot.set(carried);
            carried = inSlot;
        }
    }

    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            if (!ItemStack.matches(current, lastSent.get(i))) {
                lastSent.set(i, current.copy());
                // As in creative mode: each changed slot is sent to the server as a creative slot packet.
                ClientPacketListener connection = Minecraft.getInstance().getConnection();
                if (connection != null) connection.getConnection().setCreativeSlot(i, current.copy());
            }
        }
    }
}
