package alnoria.crossplayshield;

/**
 * Compteurs de rythme pour un type de paquet et un joueur. Un flood soutenu (plus du double
 * de la limite pendant 5 s) donne KICK.
 */
final class PacketRateLimiter {

	enum Verdict {PASS, DROP, KICK}

	private final int limit;
	private final SlidingWindow rateWindow = new SlidingWindow();
	private final SlidingWindow allowWindow = new SlidingWindow();
	private long floodStart = Long.MIN_VALUE;

	PacketRateLimiter(int limit) {
		this.limit = limit;
	}

	/**
	 * rateWindow records every packet, dropped ones included, so flood detection sees the real
	 * rate. allowWindow only grows on PASS, so dropped packets never use up the allowance.
	 */
	Verdict check(long now) {
		if (this.rateWindow.increment(now) <= 2L * this.limit) {
			this.floodStart = Long.MIN_VALUE;
		} else if (this.floodStart == Long.MIN_VALUE) {
			this.floodStart = now;
		}
		// KICK needs the rate to stay above twice the limit for 5 s (in nanoseconds). Any check at
		// or under that threshold resets floodStart and restarts the timer.
		if (this.floodStart != Long.MIN_VALUE && now - this.floodStart >= 5_000_000_000L) {
			return Verdict.KICK;
		}
		if (this.allowWindow.countAt(now) < this.limit) {
			this.allowWindow.increment(now);
			return Verdict.PASS;
		}
		return Verdict.DROP;
	}

	int currentRate(long now) {
		return this.rateWindow.countAt(now);
	}

	int getLimit() {
		return this.limit;
	}
}
