package org.fentaro.client.platform.casutil;

/** Tagged log lines, written through ErrorUtil to stderr and the log file. */
public class L {
	private L() {}

	public static void d(String tag, String msg) { ErrorUtil.write("D/" + tag + ": " + msg); }

	public static void i(String tag, String msg) { ErrorUtil.write("I/" + tag + ": " + msg); }

	/** The throwable may be null. */
	public static void e(String tag, String msg, Throwable t) {
		ErrorUtil.write("E/" + tag + ": " + msg);
		if (t != null) ErrorUtil.write(t);
	}
}
