/*
 * Checks every incoming play-phase client packet against per-type rate limits and keeps one
 * PlayerTraffic per player UUID, created on that player's first play packet. A verdict other than
 * PASS goes to the AlertService. When the service accepts it, the packet is cancelled, and it can
 * also lead to a kick through the plugin. Disconnect discards the player's traffic state and alert
 * data. With debug on, packet counts and processing time accumulate between logStats calls, which
 * prints and resets them.
 */
package alnoria.crossplayshield;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.UserDisconnectEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import org.bukkit.configuration.file.FileConfiguration;

/** Applique les limites par paquet et par joueur du flux de reception de jeu. */
final class PacketLimitListener extends PacketListenerAbstract {

	private final CrossplayShield plugin;
	private final AlertService alerts;
	private final RateLimitConfig limits;
	private final ViolationAction action;
	private final boolean limitsEnabled;
	private final boolean kickOnFlood;
	private final boolean debug;
	/**
	 * A concurrent map is used because packet callbacks run on network threads while command
	 * lookups through playerState run elsewhere.
	 */
	private final Map<UUID, PlayerTraffic> players = new ConcurrentHashMap<>();
	private final LongAdder packetCount = new LongAdder();
	private final LongAdder processNanos = new LongAdder();

	PacketLimitListener(CrossplayShield plugin, AlertService alerts) {
		super(PacketListenerPriority.LOW);
		FileConfiguration config = plugin.getConfig();
		Consumer<String> warnings = plugin.getLogger()::warning;
		this.plugin = plugin;
		this.alerts = alerts;
		this.limitsEnabled = config.getBoolean("packet-limits.enabled");
		this.kickOnFlood = config.getBoolean("packet-limits.kick-on-flood");
		this.debug = config.getBoolean("debug");
		this.action = ViolationAction.parse(config.getString("packet-limits.action"), "packet-limits", warnings);
		this.limits = RateLimitConfig.load(config.getConfigurationSection("packet-limits.per-second"),
				config.getDouble("bedrock.multiplier", 3.0), PacketLimitListener::isPlayPacket, warnings);
	}

	private static boolean isPlayPacket(String name) {
		try {
			// valueOf throws IllegalArgumentException for any name outside the enum, which makes
			// it usable as a membership test.
			PacketType.Play.Client.valueOf(name);
			return true;
		} catch (IllegalArgumentException notAPlayPacket) {
			return false;
		}
	}

	@Override
	public void onPacketReceive(PacketReceiveEvent event) {
		// Handshake, status, login and configuration packets fail this type test and are ignored.
		if (!(event.getPacketType() instanceof PacketType.Play.Client clientType)) {
			return;
		}
		User user = event.getUser();
		UUID playerId = user.getUUID();
		// A user without a UUID cannot be keyed into the map, so these packets are skipped.
		if (playerId == null) {
			return;
		}
		long now = System.nanoTime();
		// The player name and Bedrock status are fixed once, when the state is first created.
		PlayerTraffic state = this.players.computeIfAbsent(playerId,
				id -> new PlayerTraffic(user.getName(), BedrockLookup.isBedrockPlayer(id), this.limits));
		if (this.debug) {
			state.recordPacket(clientType.name(), now);
		}
		// A null limiter means the packet is not checked. This happens when limits are disabled or
		// when the state has no limiter for this type.
		PacketRateLimiter limiter = this.limitsEnabled ? state.limiter(clientType.name()) : null;
		if (limiter != null) {
			PacketRateLimiter.Verdict verdict = limiter.check(now);
			if (verdict != PacketRateLimiter.Verdict.PASS) {
				// The reported rate counts dropped packets too, so it can exceed the limit.
				String detail = Messages.get("detail.rate", clientType.name(),
						limiter.currentRate(now), limiter.getLimit());
				if (this.alerts.evaluate(playerId, state.name, "PacketLimit", this.action, detail)) {
					event.setCancelled(true);
					// Kick when the configured action is KICK, or on a sustained flood with
					// kick-on-flood set. The kick is only issued when claimReport returns true.
					boolean kick = this.action == ViolationAction.KICK
							|| (verdict == PacketRateLimiter.Verdict.KICK && this.kickOnFlood);
					if (kick && state.claimReport()) {
						// closeConnection is passed as the fallback the plugin can use to
						// disconnect the user.
						this.plugin.kickPlayer(playerId, state.name, "PacketLimit", user::closeConnection);
					}
				}
			}
		}
		if (this.debug) {
			this.packetCount.increment();
			// Elapsed time is measured from the same timestamp that was used for the limiter
			// check.
			this.processNanos.add(System.nanoTime() - now);
		}
	}

	@Override
	public void onUserDisconnect(UserDisconnectEvent event) {
		UUID playerId = event.getUser().getUUID();
		if (playerId != null) {
			// Removing the state means a reconnecting player starts again with empty windows.
			this.players.remove(playerId);
			this.alerts.clearPlayer(playerId);
		}
	}

	PlayerTraffic playerState(UUID playerId) {
		return this.players.get(playerId);
	}

	double getMultiplier() {
		return this.limits.getMultiplier();
	}

	void logStats() {
		if (!this.debug) {
			return;
		}
		this.players.values().forEach(state -> {
			String rates = state.describePeaks();
			if (!rates.isEmpty()) {
				this.plugin.getLogger().info(Messages.get("log.rates", state.name, state.bedrock ? "Bedrock" : "Java", rates));
			}
		});
		long packets = this.packetCount.sumThenReset();
		long nanos = this.processNanos.sumThenReset();
		if (packets > 0) {
			// The average cost per packet is nanos divided by packets. For example, 5,000,000 ns
			// over 10,000 packets gives 500 ns. The packets > 0 guard avoids dividing by zero.
			this.plugin.getLogger().info(Messages.get("log.cost", packets, nanos / packets));
		}
	}
}
