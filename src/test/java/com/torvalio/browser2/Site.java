package com.torvalio.browser2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/* Runs the site's stand-in, stubs/FlightSchoolSite.java, as a process of its own and hands on the lines
 * that it prints.
 */
final class Site implements AutoCloseable {

	private final Process _process;
	private final BlockingQueue<String> _lines = new LinkedBlockingQueue<String>();

	Site() throws Exception {
		_process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "stubs/FlightSchoolSite.java").redirectErrorStream(true).start();
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(_process.getInputStream())).lines().forEach(_lines::add));
		reader.setDaemon(true);
		reader.start();
		String first = nextLine();
		if (!"listening on https://flightschool.example".equals(first))
			throw new IllegalStateException("The site's stand-in did not start: " + first);
	}

	/* The next line that the site prints, or null after 30 seconds. */
	String nextLine() throws InterruptedException {
		return _lines.poll(30, TimeUnit.SECONDS);
	}

	@Override
	public void close() {
		_process.destroy();
	}
}
