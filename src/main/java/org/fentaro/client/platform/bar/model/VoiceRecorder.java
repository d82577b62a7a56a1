/*
 * Captures 16 kHz mono 16-bit little-endian PCM from a microphone into memory, then writes it to a
 * temporary WAV file. recordWav reads in 100 ms chunks and uses isSilent's RMS level to track the
 * last voiced chunk. It stops at a hard deadline, after trailing silence, or when requestStop sets
 * the shared volatile flag from another thread. Recording blocks the calling thread, and each call
 * clears the flag on entry, so a stop request counts only while a recording is running.
 */
package org.fentaro.client.platform.bar.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/** Records one bounded microphone utterance and stops after trailing silence. */
public class VoiceRecorder {
    private static final float SAMPLE_RATE = 16000f;
    private static final int SILENCE_STOP_MILLIS = 2000;
    private static final int MIN_RECORD_MILLIS = 900;
    private static final int CHUNK_MILLIS = 100;
    private static final double SILENCE_THRESHOLD = 0.012;
    /**
     * Static, so every call shares it; volatile so the read loop sees a write from another thread.
     */
    private static volatile boolean stopRequested;

    private VoiceRecorder() {}

    public static File recordWav(int maxSeconds) throws Exception {
        stopRequested = false;
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        if (!AudioSystem.isLineSupported(info)) {
            throw new IllegalStateException("No microphone input supports 16k mono WAV recording.");
        }
        TargetDataLine line = (TargetDataLine) AudioSystem.getLine(info);
        File output = File.createTempFile("aikapos-voice-command-", ".wav");
        line.open(format);
        line.start();
        // The frame size is 2 bytes here, so 2 × 16000 × 100 / 1000 gives 3200 bytes per read.
        int chunkBytes = (int) (format.getFrameSize() * SAMPLE_RATE * CHUNK_MILLIS / 1000f);
        byte[] chunk = new byte[chunkBytes];
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        long started = System.currentTimeMillis();
        long lastVoice = started;
        // A maxSeconds below 1 is raised to 1, so a zero or negative value still records for one
        // second.
        long hardDeadline = started + Math.max(1, maxSeconds) * 1000L;
        try {
            while (System.currentTimeMillis() < hardDeadline && !stopRequested) {
                int read = line.read(chunk, 0, chunk.length);
                if (read <= 0) {
                    continue;
                }
                captured.write(chunk, 0, read);
                long now = System.currentTimeMillis();
                if (!isSilent(chunk, read)) {
                    lastVoice = now;
                }
                // Stops once at least 900 ms have passed and the last voiced chunk is 2000 ms old;
                // since lastVoice starts at the start time, total silence ends the recording after
                // about 2 s.
                boolean onceTenSecondSpeechHasEnded = now - started >= MIN_RECORD_MILLIS
                        && now - lastVoice >= SILENCE_STOP_MILLIS;
                if (onceTenSecondSpeechHasEnded) {
                    break;
                }
            }
        } finally {
            // The line is released before the WAV is written, including when a read throws.
            line.stop();
            line.close();
        }
        try (AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(captured.toByteArray()), format,
                captured.size() / format.getFrameSize())) {
            AudioSystem.write(stream, AudioFileFormat.Type.WAVE, output);
        }
        return output;
    }

    public static void requestStop() {
        stopRequested = true;
    }

    private static boolean isSilent(byte[] pcm, int length) {
        long sum = 0;
        int samples = 0;
        // Reads signed little-endian 16-bit samples; a trailing odd byte is ignored.
        for (int i = 0; i + 1 < length; i += 2) {
            int low = pcm[i] & 0xff;
            // The high byte keeps its sign, so the combined value spans -32768 to 32767.
            int high = pcm[i + 1];
            int value = (high << 8) | low;
            double normalized = value / 32768.0;
            // Squares are scaled by 1e9 into a long before summing, and the RMS step undoes that
            // scaling.
            sum += (long) (normalized * normalized * 1000000000.0);
            samples++;
        }
        if (samples == 0) {
            return true;
        }
        double rms = Math.sqrt(sum / 1000000000.0 / samples);
        // Example: a steady sample of 400 gives 400 / 32768 ≈ 0.0122, just above 0.012, so the
        // chunk counts as voice.
        return rms < SILENCE_THRESHOLD;
    }
}
