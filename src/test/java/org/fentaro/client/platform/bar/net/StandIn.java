/*
 * Starts a Java source file as a child process with the running JDK and classpath, passing 0 and
 * any extra arguments. A daemon thread drains the merged output line by line into a queue. The
 * constructor waits up to 60 seconds for a line that starts with the file's simple name and
 * announces a loopback URL, and takes base and port from it. Tests then call nextLine to wait for
 * later output; close destroys the process.
 */
package org.fentaro.client.platform.bar.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A stand-in of stubs/ run as its own process on a free port (java <source> 0 <args>); close ends it. */
public final class StandIn implements AutoCloseable {
	/** The base URL it printed, e.g. http://127.0.0.1:41234/. */
	public final String base;
	/**
	 * Port number taken from the announced URL.
	 */
	public final int port;
	private final Process process;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	public StandIn(String source, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), source, "0"));
		command.addAll(List.of(args));
		// Error output is merged so the one reader drains both streams and the child cannot stall
		// on a full pipe.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) lines.add(line);
			} catch (Exception ended) {
				// the process was ended
			}
		});
		// As a daemon, a reader blocked on a still-running child does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		// The prefix is the path without directories and without .java, so a source ending in
		// Echo.java is awaited through a line starting with Echo.
		Matcher m = Pattern.compile("listening on (http://127\\.0\\.0\\.1:(\\d+)/)").matcher(nextLine(source.replaceAll(".*/|\\.java$", ""), 60));
		if (!m.find()) throw new IllegalStateException(source + " did not start");
		base = m.group(1);
		port = Integer.parseInt(m.group(2));
	}

	/** The next line it prints that starts with prefix (earlier lines are dropped). */
	public String nextLine(String prefix, int seconds) throws InterruptedException {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (System.nanoTime() < deadline) {
			String line = lines.poll(100, TimeUnit.MILLISECONDS);
			if (line != null && line.startsWith(prefix)) return line;
			// Gives up early only once the child has exited and every printed line has been taken;
			// a null poll while it runs just loops again.
			if (line == null && !process.isAlive() && lines.isEmpty()) break;
		}
		// Reached on timeout, or when the process ended without printing such a line.
		throw new IllegalStateException("No line starting with '" + prefix + "'");
	}

	@Override
	public void close() {
		process.destroy();
	}
}
