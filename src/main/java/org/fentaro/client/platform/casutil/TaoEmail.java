package org.fentaro.client.platform.casutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.fentaro.client.platform.cascustomize.CustOpts;

/**
 * Sends plain-text mail over SMTP. The settings smtpHost (default localhost), smtpPort (default 25)
 * and smtpFrom (default pos@localhost) say where and as whom.
 */
public class TaoEmail {
	private TaoEmail() {}

	/** Sends one message; a failure is logged and the message is lost. */
	public static void sendMessage(String subject, String to, String body) {
		String host = setting("smtpHost", "localhost");
		String from = setting("smtpFrom", "pos@localhost");
		try (Socket socket = new Socket(host, Integer.parseInt(setting("smtpPort", "25")))) {
			socket.setSoTimeout(15_000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			expect(in, "220");
			command(out, in, "HELO localhost", "250");
			command(out, in, "MAIL FROM:<" + from + ">", "250");
			command(out, in, "RCPT TO:<" + to.trim() + ">", "25");
			command(out, in, "DATA", "354");
			String encodedSubject = "=?UTF-8?B?" + Base64.getEncoder().encodeToString(subject.getBytes(StandardCharsets.UTF_8)) + "?=";
			StringBuilder message = new StringBuilder().append("From: ").append(from).append("\r\nTo: ").append(to.trim())
					.append("\r\nSubject: ").append(encodedSubject)
					.append("\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n");
			// A line that starts with a dot gets a second one, so it cannot end the message.
			for (String line : body.split("\r?\n", -1))
				message.append(line.startsWith(".") ? "." : "").append(line).append("\r\n");
			command(out, in, message + ".", "250");
			command(out, in, "QUIT", "221");
		} catch (IOException | RuntimeException e) {
			L.e("TaoEmail", "Could not send \"" + subject + "\" to " + to, e);
		}
	}

	private static String setting(String key, String fallback) {
		Object value = CustOpts.custOps.getValue(key);
		return value == null || value.toString().trim().isEmpty() ? fallback : value.toString().trim();
	}

	private static void command(Writer out, BufferedReader in, String line, String expected) throws IOException {
		out.write(line + "\r\n");
		out.flush();
		expect(in, expected);
	}

	/** Reads one reply, continuation lines included, and fails unless its code starts as expected. */
	private static void expect(BufferedReader in, String expected) throws IOException {
		String line;
		do {
			line = in.readLine();
			if (line == null) throw new IOException("SMTP server closed the connection");
		} while (line.length() > 3 && line.charAt(3) == '-');
		if (!line.startsWith(expected)) throw new IOException("SMTP: " + line);
	}
}
