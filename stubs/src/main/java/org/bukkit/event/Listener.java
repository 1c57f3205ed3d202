// Stand-in for Bukkit's Listener: not Paper.
package org.bukkit.event;

public interface Listener {
}
