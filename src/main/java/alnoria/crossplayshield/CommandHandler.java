/*
 * Routes the first argument of a plugin command to plugin actions and answers each one with a
 * message that Messages.getFor localizes for the sender. The info and exempt subcommands need an
 * online player, found by exact name. info combines three sources: the platform from
 * BedrockLookup, the per-type limiter rates from the packet listener's PlayerTraffic state, and
 * recent alerts from the monitor. exempt sets a cooldown on the monitor. Tab completion offers the
 * subcommand names, and then online player names for info and exempt.
 */
package alnoria.crossplayshield;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

final class CommandHandler implements TabExecutor {

	private final CrossplayShield plugin;

	CommandHandler(CrossplayShield plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Lowercasing makes subcommands case-insensitive. With no arguments the switch sees an
		// empty string and falls through to the usage message.
		switch (args.length > 0 ? args[0].toLowerCase() : "") {
			case "audit" -> this.plugin.sendAudit(sender);
			case "alerts" -> this.plugin.toggleAlerts(sender);
			case "info" -> showInfo(sender, args);
			case "exempt" -> exemptPlayer(sender, args);
			case "reload" -> sender.sendMessage(Messages.getFor(sender,
					this.plugin.reloadSettings() ? "command.reload" : "command.reload-failed"));
			default -> sender.sendMessage(Messages.getFor(sender, "command.usage"));
		}
		// Returning true in every case keeps Bukkit from also printing the command's declared
		// usage text.
		return true;
	}

	private void showInfo(CommandSender sender, String[] args) {
		// A missing second argument is handled the same way as a name that matches no online
		// player.
		Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
		if (target == null) {
			sender.sendMessage(Messages.getFor(sender, "command.not-found"));
			return;
		}
		UUID uuid = target.getUniqueId();
		String platform = BedrockLookup.isBedrockPlayer(uuid)
				? Messages.getFor(sender, "command.info-bedrock", BedrockLookup.describe(uuid))
				: Messages.getFor(sender, "command.info-java");
		// The state is null until the player's first play packet reaches the listener, and it is
		// removed again on disconnect. A null or empty rate string is shown as the info-none
		// message.
		PlayerTraffic state = this.plugin.getPacketListener().playerState(uuid);
		String rates = state == null ? "" : state.describeLimiters(System.nanoTime());
		sender.sendMessage(Messages.getFor(sender, "command.info", target.getName(), platform,
				rates.isEmpty() ? Messages.getFor(sender, "command.info-none") : rates));
		List<AlertLog.Alert> alerts = this.plugin.getMonitor().recentAlerts(uuid);
		// With an empty list the loop below sends nothing, so this line is the only alert output.
		if (alerts.isEmpty()) {
			sender.sendMessage(Messages.getFor(sender, "command.info-no-recent"));
		}
		long now = System.currentTimeMillis();
		for (AlertLog.Alert alert : alerts) {
			sender.sendMessage(Messages.getFor(sender, "command.info-recent",
					formatDuration(now - alert.timeMillis()), alert.check(), alert.detail()));
		}
	}

	/** Temps ecoule formate en secondes sous une minute, en minutes ensuite. */
	private static String formatDuration(long millis) {
		// Integer division truncates. For example, 59,999 ms gives "59 s" and 125,000 ms gives "2
		// min".
		return millis < 60_000L ? (millis / 1000L) + " s" : (millis / 60_000L) + " min";
	}

	private void exemptPlayer(CommandSender sender, String[] args) {
		Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
		if (target == null) {
			sender.sendMessage(Messages.getFor(sender, "command.not-found"));
			return;
		}
		int seconds;
		try {
			// Without a third argument the cooldown is 60 seconds. The multiplication by 1000L
			// below is done in long arithmetic, so large second counts do not wrap around as an
			// int would.
			seconds = args.length > 2 ? Integer.parseInt(args[2]) : 60;
		} catch (NumberFormatException invalid) {
			// args[2] exists here because parseInt only runs when there are more than two
			// arguments.
			sender.sendMessage(Messages.getFor(sender, "command.bad-number", args[2]));
			return;
		}
		this.plugin.getMonitor().setCooldown(target.getUniqueId(), seconds * 1000L);
		sender.sendMessage(Messages.getFor(sender, "command.exempt", target.getName(), seconds));
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		if (args.length == 1) {
			return filterByPrefix(List.of("audit", "alerts", "info", "exempt", "reload"), args[0]);
		}
		// Matching is case-insensitive, the same as the lowercased switch in onCommand.
		if (args.length == 2 && (args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("exempt"))) {
			return filterByPrefix(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
		}
		return List.of();
	}

	private static List<String> filterByPrefix(List<String> options, String prefix) {
		// Both sides are lowercased. An empty prefix keeps every option.
		return options.stream().filter(option -> option.toLowerCase().startsWith(prefix.toLowerCase())).toList();
	}
}
