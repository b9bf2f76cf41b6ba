/*
 * Stand-in for the stations' SHOUTcast v1 server (the real stream hosts cannot be had here).
 * Plain Java, no Android. It streams audio bytes to every listener on any path except /7.html:
 * an endless stream on /stream (and any other path but /files/...), a finite file on
 * /files/<name>. The audio is the file given on the command line (looped for the live stream),
 * or else a generated 440 Hz tone as 8 kHz 8-bit mono WAV (64 kbit/s). /7.html is the SHOUTcast v1
 * status page, one comma-separated line counted from the real connections:
 * current listeners, stream status, peak listeners, max listeners, unique listeners (distinct
 * addresses among the current listeners), bitrate, song title.
 *
 * Run: java -cp target/classes com.mivorio.dev641680.app1045015.stubs.ShoutcastServer [port] [audio file]
 * (port 8000 when not given). Tests: new ShoutcastServer(0, null).start(), getPort(), stop().
 */
package com.mivorio.dev641680.app1045015.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShoutcastServer {
	private static final int SAMPLE_RATE = 8000;

	private final int requestedPort;
	private final byte[] audio;
	private final String contentType;
	private final boolean wav;
	private volatile String songTitle = "Stand-in tone";
	private volatile int maxListeners = 32;
	private final int bitrate;
	private ServerSocket serverSocket;
	private Thread acceptor;
	private final List<Socket> listeners = new ArrayList<Socket>();
	private int peakListeners;

	/** @param audioFile audio to send, or null for the generated tone */
	public ShoutcastServer(int port, File audioFile) throws IOException {
		requestedPort = port;
		if (audioFile != null) {
			audio = Files.readAllBytes(audioFile.toPath());
			wav = audioFile.getName().toLowerCase().endsWith(".wav");
			contentType = wav ? "audio/wav" : "audio/mpeg";
			bitrate = 128;
		} else {
			audio = tone(SAMPLE_RATE * 5);
			wav = true;
			contentType = "audio/wav";
			bitrate = SAMPLE_RATE * 8 / 1000;
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		ShoutcastServer server = new ShoutcastServer(port, args.length > 1 ? new File(args[1]) : null);
		server.start();
		System.out.println("SHOUTcast stand-in on http://localhost:" + server.getPort() + "/stream, status on /7.html");
		Thread.currentThread().join();
	}

	public void setSongTitle(String title) {
		songTitle = title;
	}

	public void setMaxListeners(int max) {
		maxListeners = max;
	}

	public synchronized void start() throws IOException {
		serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("localhost"));
		final ServerSocket socket = serverSocket;
		acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!socket.isClosed()) {
					try {
						final Socket client = socket.accept();
						Thread worker = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}, "shoutcast-client");
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "shoutcast-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
		// A thread blocked in accept() keeps the socket listening, and may still accept, until it
		// wakes; only then is the port closed. Waiting for it means no one connects after stop().
		try {
			acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			for (Socket s : listeners) {
				s.close();
			}
			listeners.clear();
		}
	}

	/** The line /7.html shows. */
	public synchronized String statusLine() {
		Set<InetAddress> addresses = new HashSet<InetAddress>();
		for (Socket s : listeners) {
			addresses.add(s.getInetAddress());
		}
		return listeners.size() + "," + (audio.length > 0 ? 1 : 0) + "," + peakListeners + ","
				+ maxListeners + "," + addresses.size() + "," + bitrate + "," + songTitle;
	}

	private void serve(Socket client) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			if (request == null) {
				client.close();
				return;
			}
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				// headers are not used
			}
			String[] parts = request.split(" ");
			String path = parts.length > 1 ? parts[1] : "/";
			OutputStream out = client.getOutputStream();
			if (path.equals("/7.html")) {
				byte[] body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
						+ statusLine() + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length
						+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
				client.close();
			} else if (path.startsWith("/files/")) {
				listen(client, out, false);
			} else {
				listen(client, out, true);
			}
		} catch (IOException e) {
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void listen(Socket client, OutputStream out, boolean live) throws IOException {
		synchronized (this) {
			listeners.add(client);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			if (!live) {
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: " + audio.length
						+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(audio);
				out.flush();
				return;
			}
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nicy-name: Stand-in\r\nicy-br: "
					+ bitrate + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			int start = 0;
			if (wav) {
				// an open-ended WAV: the header once, then the samples over and over
				out.write(audio, 0, 44);
				start = 44;
			}
			int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
			int pos = start;
			while (!client.isClosed()) {
				int n = Math.min(chunk, audio.length - pos);
				out.write(audio, pos, n);
				out.flush();
				pos += n;
				if (pos >= audio.length) {
					pos = start;
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (this) {
				listeners.remove(client);
			}
			client.close();
		}
	}

	/** A 440 Hz tone as a WAV file of the given number of 8-bit samples. */
	private static byte[] tone(int samples) {
		byte[] wav = new byte[44 + samples];
		put(wav, 0, "RIFF");
		putInt(wav, 4, 36 + samples);
		put(wav, 8, "WAVEfmt ");
		putInt(wav, 16, 16);
		wav[20] = 1; // PCM
		wav[22] = 1; // mono
		putInt(wav, 24, SAMPLE_RATE);
		putInt(wav, 28, SAMPLE_RATE);
		wav[32] = 1; // block align
		wav[34] = 8; // bits per sample
		put(wav, 36, "data");
		putInt(wav, 40, samples);
		for (int i = 0; i < samples; i++) {
			wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
		}
		return wav;
	}

	private static void put(byte[] b, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (v >> (8 * i));
		}
	}
}
