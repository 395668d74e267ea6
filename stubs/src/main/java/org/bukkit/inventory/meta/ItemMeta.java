// Stand-in for Paper's ItemMeta: the name, lore, model and flags of a stack.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore;
    private NamespacedKey itemModel;
    private Integer customModelData;
    private Boolean glint;
    private boolean unbreakable;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer data = new PersistentDataContainer();

    public void setDisplayName(String name) {
        displayName = name;
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public void setItemModel(NamespacedKey model) {
        itemModel = model;
    }

    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    public void setEnchantmentGlintOverride(Boolean glint) {
        this.glint = glint;
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    public void addItemFlags(ItemFlag... flags) {
        this.flags.addAll(Arrays.asList(flags));
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.setLore(lore);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal toString texts make two metas equal here, and hidden flags appear there only as a
        // count; in Bukkit the flags themselves must match.
        return o instanceof ItemMeta m && toString().equals(m.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** What is set, as {@code name="…" model=ns:id} and so on; also what two metas are compared by. */
    @Override
    public String toString() {
        return (displayName == null ? "" : " name=\"" + displayName + "\"")
                + (lore == null ? "" : " lore=" + lore)
                + (itemModel == null ? "" : " model=" + itemModel)
                + (customModelData == null ? "" : " custom-model-data=" + customModelData)
                + (glint == null ? "" : " glint=" + glint)
                + (unbreakable ? " unbreakable" : "")
                + (flags.isEmpty() ? "" : " hidden=" + flags.size())
                + (data.isEmpty() ? "" : " data=" + data);
    }
}
