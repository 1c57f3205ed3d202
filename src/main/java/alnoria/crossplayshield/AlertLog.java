package alnoria.crossplayshield;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Historique borne des dernieres sanctions, affiche par la commande info. */
final class AlertLog {

	record Alert(long timeMillis, String check, String detail) {
	}

	private final int capacity;
	private final ArrayDeque<Alert> entries = new ArrayDeque<>();

	AlertLog(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * Assumes capacity is at least 1. With 0, removeFirst on an empty deque throws. The oldest
	 * entry is evicted first, so the size never exceeds capacity.
	 */
	synchronized void add(long timeMillis, String check, String detail) {
		if (this.entries.size() == this.capacity) {
			this.entries.removeFirst();
		}
		this.entries.addLast(new Alert(timeMillis, check, detail));
	}

	/** Instantane ordonne du plus recent au plus ancien. */
	synchronized List<Alert> snapshot() {
		ArrayList<Alert> copy = new ArrayList<>(this.entries);
		Collections.reverse(copy);
		return copy;
	}
}
