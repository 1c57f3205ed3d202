package alnoria.crossplayshield;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verifie la derniere release publiee sur GitHub, de maniere asynchrone.
 * Utilise le client HTTP du JDK et analyse le JSON par expression reguliere.
 */
final class UpdateChecker {

	record ReleaseInfo(String tag, String url) {
	}

	private static final Pattern TAG_PATTERN = Pattern.compile("\"tag_name\"\\s*:\\s*\"v?([^\"]+)\"");
	private static final Pattern URL_PATTERN =
			Pattern.compile("\"html_url\"\\s*:\\s*\"([^\"]+/releases/tag/[^\"]+)\"");

	/**
	 * Interroge GitHub et remet la release au consommateur uniquement si une version
	 * absolument plus recente est disponible; ne bloque jamais.
	 */
	static void checkForUpdate(String currentVersion, Consumer<ReleaseInfo> onNewRelease) {
		fetchLatest("https://api.github.com/repos/sample-author/CrossplayShield/releases/latest",
				currentVersion, onNewRelease);
	}

	/** Variante avec une URL d'API explicite. */
	static void fetchLatest(String apiUrl, String currentVersion, Consumer<ReleaseInfo> onNewRelease) {
		// Both timeouts are 10 s, and the request is sent asynchronously so the caller never
		// waits. The consumer runs on an HttpClient thread, not the server thread.
		HttpRequest request = HttpRequest.newBuilder(URI.create(apiUrl))
				.timeout(Duration.ofSeconds(10))
				.header("Accept", "application/vnd.github+json")
				.header("User-Agent", "CrossplayShield/" + currentVersion)
				.build();
		HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(10))
				.build()
				.sendAsync(request, HttpResponse.BodyHandlers.ofString())
				.thenAccept(response -> {
					// A non-200 status or an unreadable body is ignored silently, and
					// exceptionally swallows network errors, so a failed check reports nothing.
					ReleaseInfo latest = response.statusCode() == 200 ? parseRelease(response.body()) : null;
					if (latest != null && isNewer(latest.tag(), currentVersion)) {
						onNewRelease.accept(latest);
					}
				})
				.exceptionally(error -> null);
	}

	/** Extrait etiquette et URL de la release du JSON renvoye par l'API, null s'il est illisible. */
	static ReleaseInfo parseRelease(String json) {
		// The first tag_name match wins and a leading v is stripped, so "v1.2.0" becomes "1.2.0".
		// A missing html_url gives an empty URL.
		Matcher tag = TAG_PATTERN.matcher(json);
		Matcher url = URL_PATTERN.matcher(json);
		if (!tag.find()) {
			return null;
		}
		return new ReleaseInfo(tag.group(1), url.find() ? url.group(1) : "");
	}

	/** Vrai si l'etiquette distante designe une version absolument plus recente (ex. 1.2.0 superieur a 1.1.1). */
	static boolean isNewer(String remote, String current) {
		// Missing components count as 0, so 1.2 equals 1.2.0. Equal versions return false.
		int[] remoteParts = parseVersion(remote);
		int[] currentParts = parseVersion(current);
		for (int i = 0; i < Math.max(remoteParts.length, currentParts.length); i++) {
			int remoteValue = i < remoteParts.length ? remoteParts[i] : 0;
			int currentValue = i < currentParts.length ? currentParts[i] : 0;
			if (remoteValue != currentValue) {
				return remoteValue > currentValue;
			}
		}
		return false;
	}

	private static int[] parseVersion(String version) {
		// Coupe le suffixe de pre-release ("1.2.0-beta") avant d'analyser les composantes numeriques.
		String[] components = version.split("[-+]", 2)[0].split("\\.");
		int[] parsed = new int[components.length];
		for (int i = 0; i < components.length; i++) {
			parsed[i] = components[i].matches("\\d+") ? Integer.parseInt(components[i]) : 0;
		}
		return parsed;
	}
}
