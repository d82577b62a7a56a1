/*
 * Shows a modal test dialog that records up to 12 seconds of spoken English digits on a background
 * SwingWorker through VoiceRecorder, passes the WAV file to LocalDigitRecognizer, logs the result
 * and its confidence, and then reads the digits back through VoiceSearchSpeaker. The raw recording
 * can also be played back as a javax.sound Clip, which is loaded off the event thread and
 * discarded if playbackGeneration has moved on in the meantime. Recording state lives in
 * lastRecording and lastDigits. The buttons and the window close operation are locked while
 * recording and restored in done(). dispose() stops speech and playback and deletes the recording
 * file.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.util.Locale;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.fentaro.client.platform.bar.model.LocalDigitRecognizer;
import org.fentaro.client.platform.bar.model.VoiceRecorder;
import org.fentaro.client.platform.bar.model.VoiceSearchSpeaker;

/**
 * Error-diagnosis digit speech test.
 */
public final class DigitVoiceTestDlg extends JDialog {

    private final VoiceSearchSpeaker speaker = new VoiceSearchSpeaker();
    private final JTextField digits = new JTextField();
    private final JTextArea history = new JTextArea();
    private final JLabel status = new JLabel("点击开始，用英文逐位说数字。例如：four two five seven。");
    private final JButton record = new JButton("开始录音");
    private final JButton stop = new JButton("说完了 · 识别");
    private final JButton replay = new JButton("重读数字");
    private final JButton close = new JButton("关闭");
    private final JButton listen = new JButton("回放录音");
    /**
     * Written on the worker thread and read on the event thread in done(). The file is deleted
     * when the next recording starts or when the dialog is disposed.
     */
    private File lastRecording;
    /**
     * Set only by playRecording's done() after its generation check passes. stopPlayback() closes
     * it and clears it.
     */
    private javax.sound.sampled.Clip audioClip;
    // Incremented on every stop so that playback loads started earlier are discarded.
    private long playbackGeneration;
    /**
     * Kept empty when nothing was recognized, so speak() has nothing to read.
     */
    private String lastDigits = "";

    public DigitVoiceTestDlg(Frame owner) {
        super(owner, "数字语音测试 · 错误诊断版 · 本地英文", true);
        JPanel content = new JPanel(new BorderLayout(12, 12));
        content.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

        JPanel top = new JPanel(new GridLayout(0, 1, 8, 8));
        top.add(new JLabel("只识别 zero–nine；oh 也算 0。请逐位读，不读整百整千。"));
        top.add(new JLabel("录音结束后显示并逐位朗读；最长 12 秒，安静约 2 秒自动结束。"));
        top.add(status);
        digits.setEditable(false);
        digits.setHorizontalAlignment(JTextField.CENTER);
        digits.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
        top.add(digits);
        content.add(top, BorderLayout.NORTH);

        history.setEditable(false);
        history.setLineWrap(true);
        history.setWrapStyleWord(true);
        content.add(new JScrollPane(history), BorderLayout.CENTER);

        JPanel controls = new JPanel();
        JButton silence = new JButton("停止朗读");
        controls.add(record);
        controls.add(stop);
        controls.add(listen);
        controls.add(replay);
        controls.add(silence);
        controls.add(close);
        content.add(controls, BorderLayout.SOUTH);
        setContentPane(content);
        stop.setEnabled(false);
        replay.setEnabled(false);
        listen.setEnabled(false);

        listen.addActionListener(e -> playRecording());
        record.addActionListener(e -> record());
        stop.addActionListener(e -> {
            // Only signals the recorder. Stop is disabled at once so a second click cannot repeat
            // the request, and done() leaves it disabled.
            org.fentaro.client.platform.bar.model.VoiceRecorder.requestStop();
            stop.setEnabled(false);
            status.setText("正在识别数字…");
        });
        replay.addActionListener(e -> speak());
        // Silences both outputs, the synthesized digits and the raw-recording clip, because either
        // one may be running.
        silence.addActionListener(e -> {
            speaker.stop();
            stopPlayback();
        });
        close.addActionListener(e -> dispose());
        // Closing through the window frame must also go through the overridden dispose() so its
        // cleanup runs. record() switches this off while a recording is in progress.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(800, 480);
        setLocationRelativeTo(owner);
    }

    private void record() {
        speaker.stop();
        stopPlayback();
        listen.setEnabled(false);
        // Each new recording replaces the previous file, so the old one is deleted before the
        // worker writes a new one.
        if (lastRecording != null) {
            lastRecording.delete();
            lastRecording = null;
        }
        lastDigits = "";
        digits.setText("");
        replay.setEnabled(false);
        // Record and close are disabled, and the frame close does nothing, so the dialog cannot be
        // disposed or re-entered while the worker still owns lastRecording. done() restores all
        // three.
        record.setEnabled(false);
        close.setEnabled(false);
        stop.setEnabled(true);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        status.setText("正在录音，请用英文逐位说数字…");
        new SwingWorker<LocalDigitRecognizer.Result, Void>() {
            @Override
            protected LocalDigitRecognizer.Result doInBackground() throws Exception {
                // The 12-second limit matches the maximum stated in the dialog's instruction
                // label.
                lastRecording = VoiceRecorder.recordWav(12);
                // doInBackground runs off the event thread, so the status change is posted with
                // invokeLater between the end of the recording and the start of recognition.
                publishRecordingReady();
                return new LocalDigitRecognizer().recognize(lastRecording);
            }

            private void publishRecordingReady() {
                SwingUtilities.invokeLater(() -> {
                    stop.setEnabled(false);
                    status.setText("录音已结束，正在本地识别…");
                });
            }

            @Override
            protected void done() {
                record.setEnabled(true);
                close.setEnabled(true);
                stop.setEnabled(false);
                setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                // Playback is offered only if a recording file actually exists, even when
                // recognition later fails.
                listen.setEnabled(lastRecording != null && lastRecording.isFile());
                if (lastRecording != null) {
                    try {
                        // Duration is frame length divided by frame rate. For example, 192000
                        // frames at 16000 frames per second prints 12.00; Locale.ROOT keeps the
                        // decimal point a dot.
                        AudioFileFormat info = AudioSystem.getAudioFileFormat(lastRecording);
                        history.append(String.format(Locale.ROOT, "录音：%.2f 秒，%s\n",
                                info.getFrameLength() / info.getFormat().getFrameRate(), info.getFormat()));
                    } catch (Exception ex) {
                        history.append("录音文件检查失败：" + ex.getMessage() + "\n");
                    }
                }
                try {
                    // get() rethrows any failure from recordWav or recognize wrapped in an
                    // ExecutionException. The catch block unwraps it and logs the cause.
                    LocalDigitRecognizer.Result result = get();
                    lastDigits = result.digits;
                    digits.setText(lastDigits);
                    // On an empty result the method returns early, so replay stays disabled and
                    // nothing is spoken.
                    if (lastDigits.isEmpty()) {
                        status.setText("未识别到数字，请再试一次。");
                        history.append("未识别到数字。\n\n");
                        return;
                    }
                    history.append(String.format(Locale.ROOT, "识别：%s\n数字：%s   置信度：%.2f\n\n",
                            result.text, result.digits, result.confidence));
                    // Moves the caret to the end so the scroll pane follows the newest entry.
                    history.setCaretPosition(history.getDocument().getLength());
                    replay.setEnabled(true);
                    status.setText("识别完成。此测试展示最接近的数字结果，不按置信度过滤。");
                    speak();
                } catch (Exception ex) {
                    status.setText("识别失败，请查看下方详情。");
                    history.append(String.valueOf(ex.getCause() == null ? ex : ex.getCause())
                            + "\n\n");
                }
            }
        }.execute();
    }

    /**
     * Stops clip playback first so the recording and the synthesized speech never overlap. The
     * speaker's progress messages are shown in the status label.
     */
    private void speak() {
        stopPlayback();
        if (!lastDigits.isEmpty()) {
            speaker.speak(LocalDigitRecognizer.spokenDigits(lastDigits), message -> status.setText(message));
        }
    }

    /**
     * The generation is bumped even when no clip is open, which invalidates a load that is still
     * in flight.
     */
    private void stopPlayback() {
        playbackGeneration++;
        if (audioClip != null) {
            audioClip.stop();
            audioClip.close();
            audioClip = null;
        }
    }

    private void playRecording() {
        if (lastRecording == null) {
            return;
        }
        speaker.stop();
        stopPlayback();
        // Captures the generation and the file at click time, so the background load and its
        // done() can tell whether they are still current.
        long generation = playbackGeneration;
        File wav = lastRecording;
        new SwingWorker<javax.sound.sampled.Clip, Void>() {
            @Override
            protected javax.sound.sampled.Clip doInBackground() throws Exception {
                // Getting and opening the clip happens on the worker thread, keeping file decoding
                // off the event thread.
                javax.sound.sampled.Clip clip = AudioSystem.getClip();
                try (AudioInputStream stream = AudioSystem.getAudioInputStream(wav)) {
                    clip.open(stream);
                    return clip;
                } catch (Exception ex) {
                    // A clip that fails to open is closed before the exception reaches done().
                    clip.close();
                    throw ex;
                }
            }

            @Override
            protected void done() {
                try {
                    javax.sound.sampled.Clip clip = get();
                    // Example: clicking replay twice loads generation 1, then stopPlayback bumps
                    // it to 2. The first clip arrives with a stale generation and is closed
                    // unplayed. A clip that finishes loading after dispose is dropped the same
                    // way.
                    if (generation != playbackGeneration || !isDisplayable()) {
                        clip.close();
                        return;
                    }
                    audioClip = clip;
                    clip.start();
                    status.setText("正在回放原始录音，请检查是否听得清楚、是否缺字。");
                } catch (Exception ex) {
                    // Failures of stale loads are ignored so they don't clutter the history.
                    if (generation == playbackGeneration) {
                        history.append("回放失败：" + ex + "\n");
                    }
                }
            }
        }.execute();
    }

    @Override
    public void dispose() {
        // Stops speech, invalidates and closes playback, and removes the temporary recording
        // before the window is released.
        speaker.stop();
        stopPlayback();
        if (lastRecording != null) {
            lastRecording.delete();
        }
        super.dispose();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            DigitVoiceTestDlg dialog = new DigitVoiceTestDlg(null);
            dialog.setVisible(true);
            // The dialog is modal, so setVisible blocks until it closes, and only then does the
            // standalone run exit.
            System.exit(0);
        });
    }
}
