// Stand-in for Bukkit's Command: not Paper. The plug-in only receives it.
package org.bukkit.command;

public class Command {
}
