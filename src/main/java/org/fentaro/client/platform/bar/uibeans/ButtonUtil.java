package org.fentaro.client.platform.bar.uibeans;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/** Plays the short mechanical click of a key press, off the event thread and silently without audio. */
public class ButtonUtil {
	private static final ButtonUtil instance = new ButtonUtil();
	private static final AudioFormat FORMAT = new AudioFormat(22050f, 8, 1, true, false);
	private final byte[] click = new byte[330];

	private ButtonUtil() {
		// A 15 ms burst of a 2 kHz tone that fades out.
		for (int i = 0; i < click.length; i++)
			click[i] = (byte) (Math.sin(2 * Math.PI * 2000 * i / 22050.0) * 90 * (click.length - i) / click.length);
	}

	public static ButtonUtil getInstance() {
		return instance;
	}

	public void playMechanicalKeySound() {
		Thread t = new Thread(() -> {
			try (SourceDataLine line = AudioSystem.getSourceDataLine(FORMAT)) {
				line.open(FORMAT);
				line.start();
				line.write(click, 0, click.length);
				line.drain();
			} catch (Exception | LinkageError noAudio) {
				// no sound device: the key stays silent
			}
		}, "key-sound");
		t.setDaemon(true);
		t.start();
	}
}
