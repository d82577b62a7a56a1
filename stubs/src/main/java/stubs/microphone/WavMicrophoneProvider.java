package stubs.microphone;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stands in for a microphone: when the system property microphone.wav names a WAV file, javax.sound
 * offers a capture line that plays that file in real time, converted to the format the line is
 * opened with, and then silence, as a microphone would. The file is read anew each time the line
 * is opened, so replacing it gives the next recording. Without the property there is no such line.
 */
public class WavMicrophoneProvider extends MixerProvider {
	static final String PROPERTY = "microphone.wav";
	private static final Mixer.Info INFO = new Mixer.Info("WAV microphone", "stand-in", "plays the file of -Dmicrophone.wav", "1") {};

	@Override
	public Mixer.Info[] getMixerInfo() {
		return System.getProperty(PROPERTY) == null ? new Mixer.Info[0] : new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == INFO && System.getProperty(PROPERTY) != null) return new WavMixer();
		throw new IllegalArgumentException("No such mixer: " + info);
	}

	/** A mixer with one capture line: the WAV file. */
	static final class WavMixer implements Mixer {
		private static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);
		private final DataLine.Info lineInfo = new DataLine.Info(TargetDataLine.class, FORMAT);

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[] { lineInfo }; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0]; }

		public boolean isLineSupported(Line.Info info) {
			if (!info.getLineClass().isAssignableFrom(TargetDataLine.class)) return false;
			if (!(info instanceof DataLine.Info)) return true;
			AudioFormat[] formats = ((DataLine.Info) info).getFormats();
			for (AudioFormat format : formats)
				if (format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) && format.getSampleSizeInBits() == 16) return true;
			return formats.length == 0;
		}

		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) throw new IllegalArgumentException("Not supported: " + info);
			return new WavLine(lineInfo, new File(System.getProperty(PROPERTY)));
		}

		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line[] getSourceLines() { return new Line[0]; }
		/**
		 * Empty even while a WavLine is open, whereas Mixer.getTargetLines lists the target lines
		 * currently open on the mixer.
		 */
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
		public void unsynchronize(Line[] lines) {}
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() {}
		public void close() {}
		/**
		 * Always reports open, whereas a system mixer reports closed until open() is called and
		 * after close().
		 */
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}

	/** The capture line: the file's audio, paced at the real rate, then silence. */
	static final class WavLine implements TargetDataLine {
		private final DataLine.Info info;
		private final File wav;
		private AudioFormat format = WavMixer.FORMAT;
		private InputStream audio;
		private boolean running;
		private long started, delivered;

		WavLine(DataLine.Info info, File wav) {
			this.info = info;
			this.wav = wav;
		}

		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException { open(format); }

		public void open(AudioFormat format) throws LineUnavailableException {
			try {
				AudioInputStream in = AudioSystem.getAudioInputStream(wav);
				audio = in.getFormat().matches(format) ? in : AudioSystem.getAudioInputStream(format, in);
				this.format = format;
			} catch (Exception e) {
				LineUnavailableException failure = new LineUnavailableException("Cannot read " + wav + ": " + e.getMessage());
				failure.initCause(e);
				throw failure;
			}
		}

		public void open() throws LineUnavailableException { open(format); }

		public synchronized int read(byte[] b, int off, int len) {
			if (audio == null) return 0;
			if (!running) start();
			int frame = format.getFrameSize();
			// A length that is not a whole number of frames is cut down to one here, where
			// TargetDataLine.read throws IllegalArgumentException; with 2-byte mono frames, a
			// request for 5 bytes reads 4.
			len -= len % frame;
			// Waits until len bytes would have been spoken since start().
			long due = (long) ((delivered + len) * 1000.0 / (format.getFrameRate() * frame));
			long wait = started + due - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return 0;
				}
			}
			int filled = 0;
			try {
				int n;
				while (filled < len && (n = audio.read(b, off + filled, len - filled)) > 0) filled += n;
			} catch (IOException e) {
				// An unreadable rest of the file is heard as silence.
			}
			java.util.Arrays.fill(b, off + filled, off + len, (byte) 0);
			delivered += len;
			return len;
		}

		public synchronized void start() {
			if (!running) {
				running = true;
				started = System.currentTimeMillis();
				delivered = 0;
			}
		}

		public synchronized void stop() { running = false; }

		public synchronized void close() {
			running = false;
			try {
				if (audio != null) audio.close();
			} catch (IOException e) {
				// nothing left to release
			}
			audio = null;
		}

		public void drain() {}
		public void flush() {}
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return (int) (format.getFrameRate() * format.getFrameSize()); }
		/**
		 * Always 0, whereas a system capture line reports how many captured bytes can be read
		 * without blocking; here read itself waits for the paced audio instead.
		 */
		public int available() { return 0; }
		public int getFramePosition() { return (int) getLongFramePosition(); }
		public long getLongFramePosition() { return delivered / format.getFrameSize(); }
		public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1_000_000L / format.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return info; }
		public boolean isOpen() { return audio != null; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		/**
		 * Listeners are dropped, so no OPEN, START, STOP or CLOSE LineEvent reaches them, as it
		 * would from a system line.
		 */
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}
}
