package com.mivorio.dev641680.app1045015;

/**
 * Statistics of a SHOUTcast v1 stream, as its server's status page /7.html gives them: one
 * comma-separated line "current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate, song title", wrapped in HTML. The song title may itself contain commas.
 */
public class StreamStats {
	private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 while the stream has a source (online), 0 otherwise. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	public StreamStats(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The shared "no data" instance; callers compare against it with ==. */
	public static StreamStats empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a 7.html page. Returns null when the page holds no line of seven comma-separated fields;
	 * throws NumberFormatException when one of the six figures is not a number.
	 */
	public static StreamStats parse(String page) {
		String line = page;
		int body = line.toLowerCase().indexOf("<body>");
		if (body >= 0) {
			line = line.substring(body + "<body>".length());
		}
		int end = line.toLowerCase().indexOf("</body>");
		if (end >= 0) {
			line = line.substring(0, end);
		}
		String[] fields = line.trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] figures = new int[6];
		for (int i = 0; i < 6; i++) {
			figures[i] = Integer.parseInt(fields[i].trim());
		}
		return new StreamStats(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], fields[6]);
	}
}
