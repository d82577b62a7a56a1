/*
 * Reads text aloud by launching a hidden PowerShell process that uses the Windows System.Speech
 * synthesizer with the first enabled voice whose culture name starts with zh-. speak runs each
 * request on its own daemon thread. A generation counter guarded by the instance lock lets a later
 * speak or stop cancel that request: stop bumps the counter and kills the current child. The
 * worker checks the counter before launching, before reporting an error and before clearing the
 * shared process field. announcement and name build the spoken sentence from a keyword and a list
 * of product matches.
 */
package org.fentaro.client.platform.bar.model;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/** Speaks search results through the Windows speech engine without blocking the UI. */
public final class VoiceSearchSpeaker {
    /**
     * Bumped on every stop; a worker whose captured value no longer matches has been superseded.
     */
    private long generation;
    private Process process;

    public synchronized void stop() {
        generation++;
        if (process != null) {
            process.destroyForcibly();
            process = null;
        }
    }

    public synchronized void speak(String text, Consumer<String> errorHandler) {
        // Cancels any speech already playing before this request takes its generation number.
        stop();
        long requestGeneration = generation;
        Thread worker = new Thread(() -> {
            Process child = null;
            try {
                // The text is Base64-encoded so quotes or other characters in it cannot break out
                // of the single-quoted literal in the script.
                String encodedText = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
                String script =
                        "$ErrorActionPreference='Stop'; Add-Type -AssemblyName System.Speech; "
                                + "$s=New-Object System.Speech.Synthesis.SpeechSynthesizer; try { "
                                + "$v=$s.GetInstalledVoices() | Where-Object { $_.Enabled -and $_.VoiceInfo.Culture.Name -like 'zh-*' } | Select-Object -First 1; "
                                + "if($null -eq $v){throw 'Install a Chinese Windows speech voice to enable read aloud.'}; "
                                + "$s.SelectVoice($v.VoiceInfo.Name); $s.SetOutputToDefaultAudioDevice(); "
                                + "$s.Speak([Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('"
                                + encodedText + "'))); } finally {$s.Dispose()}";
                // PowerShell's -EncodedCommand takes Base64 of UTF-16LE text.
                String encodedScript = Base64.getEncoder().encodeToString(
                        script.getBytes(StandardCharsets.UTF_16LE));
                // Inside the lambda, this is the speaker, so this is the same lock that stop and
                // speak hold; checking and storing the process under one lock means a stop cannot
                // slip in between launch and registration.
                synchronized (this) {
                    if (requestGeneration != generation) {
                        return;
                    }
                    child = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                            "-WindowStyle", "Hidden", "-EncodedCommand", encodedScript)
                            .redirectErrorStream(true)
                            .start();
                    process = child;
                }
                // A child still running after 60 s is killed in the finally block.
                if (!child.waitFor(60, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("播报超时，请重试。");
                }
                if (child.exitValue() != 0) {
                    throw new IllegalStateException("无法播报，请检查 Windows 中文语音包和音频输出设备。");
                }
            } catch (Exception ex) {
                String message = ex.getMessage();
                // The handler runs on the Swing event thread and is skipped if a newer request or
                // a stop has replaced this one.
                SwingUtilities.invokeLater(() -> {
                    synchronized (this) {
                        if (requestGeneration == generation) {
                            errorHandler.accept(message);
                        }
                    }
                });
            } finally {
                if (child != null && child.isAlive()) {
                    child.destroyForcibly();
                }
                synchronized (this) {
                    // Only the current request clears the field, so a finished older worker never
                    // drops a newer child.
                    if (requestGeneration == generation) {
                        process = null;
                    }
                }
            }
        }, "voice-search-speaker");
        worker.setDaemon(true);
        worker.start();
    }

    public static String announcement(String keyword, boolean barcodeSuffix,
            List<OpenAiVoiceCommandService.ProductMatch> matches) {
        final String prefix = "以";
        // For a barcode suffix, each digit of the normalized keyword becomes the character at its
        // index in the ten-character table, followed by a comma, and the result is wrapped in the
        // prefix and a closing phrase.
        String suffix = barcodeSuffix
                ? prefix + BarcodeSuffixSearch.normalizeDigits(keyword).chars()
                        .mapToObj(d -> "零一二三四五六七八九".charAt(d - '0') + "，")
                        .reduce("", String::concat) + "结尾的商品" : "";
        if (matches.isEmpty()) {
            return barcodeSuffix ? "没有找到" + suffix + "。" : "没有找到匹配的商品。";
        }
        if (matches.size() == 1) {
            return (barcodeSuffix ? suffix + "是，" : "找到一个候选商品，")
                    + name(matches.get(0)) + "。请核对屏幕。";
        }
        StringBuilder message = new StringBuilder(barcodeSuffix
                ? suffix + "有" : "找到候选商品");
        // Counts above 100 are spoken as a fixed phrase instead of the number, and at most the
        // first three names follow.
        message.append(matches.size() > 100 ? "超过一百" : matches.size()).append("个。前几个是，");
        for (int i = 0; i < Math.min(3, matches.size()); i++) {
            message.append(name(matches.get(i))).append("。 ");
        }
        return message.append("请在屏幕上核对，或补充更多信息。").toString();
    }

    private static String name(OpenAiVoiceCommandService.ProductMatch product) {
        String value = product.getSubject();
        // A null or blank subject gets a placeholder name; longer names are cut to their first 160
        // characters.
        return value == null || value.trim().isEmpty() ? "未命名商品"
                : value.length() > 160 ? value.substring(0, 160) : value;
    }
}
