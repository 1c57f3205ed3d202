// Stand-in for Bukkit's Player: not Paper. A player the stand-in server let join; an op has every permission.
package org.bukkit.entity;

import com.github.retrooper.packetevents.protocol.player.User;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    private final UUID uuid;
    private final boolean op;
    private final Locale locale;
    private final User user;
    private final EntityScheduler scheduler = new EntityScheduler(this);

    public Player(Server server, String name, UUID uuid, boolean op, Locale locale) {
        super(server, name);
        this.uuid = uuid;
        this.op = op;
        this.locale = locale;
        this.user = new User(uuid, name, () -> server.disconnect(this));
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Bukkit also grants non-ops permissions whose default is true and can deny ops some. Here
        // the op flag alone decides.
        return op;
    }

    /** The client's language. */
    public Locale locale() {
        return locale;
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    /** This player's connection as PacketEvents sees it. */
    public User getUser() {
        return user;
    }

    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    public void kick(Component reason) {
        server.print("kick " + getName(), LegacyComponentSerializer.legacySection().serialize(reason));
        server.disconnect(this);
    }
}
