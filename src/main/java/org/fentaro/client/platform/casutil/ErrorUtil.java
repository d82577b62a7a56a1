package org.fentaro.client.platform.casutil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Writes messages and stack traces to stderr and to error.log in the data directory. */
public class ErrorUtil {
	private ErrorUtil() {}

	public static void write(Throwable t) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		write(trace.toString().trim());
	}

	public static synchronized void write(String msg) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg;
		System.err.println(line);
		try (FileWriter out = new FileWriter(CASUtility.getPIMDirPath() + "error.log", true)) {
			out.write(line + System.lineSeparator());
		} catch (IOException ignored) {
			// stderr already has the line
		}
	}
}
