// Stand-in for Paper's Player: joined at the console, it prints what it is sent as "[to NAME] text".
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.HexFormat;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public class Player extends HumanEntity implements CommandSender {

    private final Server server;
    private final String name;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private Inventory open;

    /** Joins at 0.5 64 0.5, on the flat world's surface, facing south. */
    public Player(Server server, World world, String name, boolean op) {
        super(world, new Location(world, 0.5, 64, 0.5));
        this.server = server;
        this.name = name;
        this.op = op;
        world.entities.add(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    /** Ops have every permission, other players none. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public boolean isOnline() {
        return getWorld().entities.contains(this);
    }

    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** The host and port the client connected to. */
    public InetSocketAddress getVirtualHost() {
        return InetSocketAddress.createUnresolved("localhost", 25565);
    }

    /** What the client would be offered: printed as one line. */
    public void setResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        server.print("[" + name + "] resource pack: " + url + " sha1=" + HexFormat.of().formatHex(hash)
                + " prompt=" + prompt + " force=" + force);
    }

    public void setResourcePack(String url, byte[] hash, String prompt, boolean force) {
        setResourcePack(null, url, hash, prompt, force);
    }

    /** Opens an inventory and prints its title and filled slots. */
    public void openInventory(Inventory inventory) {
        open = inventory;
        server.print("[" + name + "] opened: " + inventory.getTitle());
        server.printSlots(inventory);
    }

    public void closeInventory() {
        open = null;
        server.print("[" + name + "] closed the inventory");
    }

    /** The open inventory's top part, or null when only the player's own is open. */
    public Inventory getOpenInventory() {
        return open;
    }
}
