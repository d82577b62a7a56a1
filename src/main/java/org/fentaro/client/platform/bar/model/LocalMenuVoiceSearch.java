/*
 * Builds an English phrase vocabulary from the given dishes and uses it both as the speech grammar
 * and as the table that maps recognized text to products. The constructor normalizes each dish's
 * two name languages into lowercase phrases. It also registers a short form without a trailing
 * numeric size, and maps each phrase to the products that carry it. recognize passes the phrase
 * list to a generated PowerShell script that limits the installed English recognizer to exactly
 * those phrases. It then looks up the returned text through match and drops every match when
 * confidence is below the threshold.
 */
package org.fentaro.client.platform.bar.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 点餐页专用离线英文商品语音理解器。
 *
 * <p>使用 Windows 本机英文识别器，并把语法限制为当前商品目录中的英文商品名，
 * 识别结果映射为对应商品；音频只在本机处理。</p>
 */
public final class LocalMenuVoiceSearch {
    /**
     * A threshold value callers can pass; recognize keeps matches only when confidence is at or
     * above the threshold it is given.
     */
    public static final double DEFAULT_CONFIDENCE = .65;
    /**
     * Insertion-ordered map from normalized phrase to the products named by it. Several dishes may
     * share a phrase, but a product id appears at most once per phrase. Key order is the order
     * phrases() returns, and so the order of the grammar choices.
     */
    private final Map<String, List<OpenAiVoiceCommandService.ProductMatch>> vocabulary = new LinkedHashMap<>();

    public LocalMenuVoiceSearch(List<Dish> dishes) {
        for (Dish dish : dishes) {
            // Null dishes and negative ids are skipped. The display name prefers language 2 and
            // falls back to language 1, and language 0 is stored as the barcode.
            if (dish == null || dish.getId() < 0) continue;
            String display = clean(dish.getLanguage(2));
            if (display.isEmpty()) display = clean(dish.getLanguage(1));
            OpenAiVoiceCommandService.ProductMatch product = new OpenAiVoiceCommandService.ProductMatch(
                    dish.getId(), display, dish.getStock());
            product.barcode = dish.getLanguage(0);
            // Every vocabulary hit carries score 1.0, because lookup is by exact normalized
            // phrase.
            product.score = 1.0;
            for (int language = 1; language <= 2; language++) {
                String phrase = normalize(dish.getLanguage(language));
                add(phrase, product);
                // 名称后带数字规格时，额外登记去掉规格后的短名；完整名称也仍然保留。
                String nameOnly = phrase.replaceFirst("\\s+\\d.*$", "").trim();
                if (!nameOnly.equals(phrase)) add(nameOnly, product);
            }
        }
    }

    private void add(String phrase, OpenAiVoiceCommandService.ProductMatch product) {
        // Only phrases with at least one letter, and containing nothing but a-z, digits, spaces,
        // dots, apostrophes and hyphens, enter the grammar. For example, "café" is rejected
        // because of the accented letter.
        if (phrase.isEmpty() || !phrase.matches(".*[a-z].*") || phrase.matches(".*[^a-z0-9 .'-].*")) return;
        List<OpenAiVoiceCommandService.ProductMatch> products = vocabulary.get(phrase);
        if (products == null) vocabulary.put(phrase, products = new ArrayList<>());
        // If both languages normalize to the same phrase, the product is listed once under it.
        for (OpenAiVoiceCommandService.ProductMatch existing : products)
            if (existing.getId() == product.getId()) return;
        products.add(product);
    }

    private static String clean(String text) {
        // Null becomes "". Tags become spaces, &amp; becomes the word "and", and &nbsp; becomes a
        // space.
        return text == null ? "" : text.replaceAll("<[^>]*>", " ")
                .replace("&amp;", "and").replace("&nbsp;", " ").trim();
    }

    private static String normalize(String text) {
        // Example: "Stout (Can) 355ml" becomes "stout can 355ml", and the constructor's short form
        // is then "stout can".
        return clean(text).toLowerCase(Locale.ROOT)
                .replace('&', ' ')
                .replaceAll("[()/,;:_×]+", " ")
                .replaceAll("\\s+", " ").trim();
    }

    public List<String> phrases() { return new ArrayList<>(vocabulary.keySet()); }

    /**
     * Recognized text goes through the same normalization used at registration. Unknown or empty
     * text gives a new empty list, and a known phrase gives the caller its own copy.
     */
    public List<OpenAiVoiceCommandService.ProductMatch> match(String text) {
        List<OpenAiVoiceCommandService.ProductMatch> products = vocabulary.get(normalize(text));
        return products == null ? new ArrayList<>() : new ArrayList<>(products);
    }

    /**
     * Fails before recording when no phrase qualified, so no audio is captured that could never
     * match.
     */
    public Result record(double threshold) throws Exception {
        if (vocabulary.isEmpty()) throw new IOException("当前分类没有可识别的英文商品名，请先选择商品分类。");
        File wav = VoiceRecorder.recordWav(8);
        try { return recognize(wav, threshold); } finally { Files.deleteIfExists(wav.toPath()); }
    }

    public Result recognize(File wav, double threshold) throws Exception {
        if (vocabulary.isEmpty()) throw new IOException("No English product names in the current category.");
        // NaN is rejected explicitly because it fails both range comparisons.
        if (threshold < 0 || threshold > 1 || Double.isNaN(threshold)) throw new IllegalArgumentException("Invalid confidence threshold");
        File terms = File.createTempFile("aikapos-menu-vocabulary-", ".json");
        File script = File.createTempFile("aikapos-menu-recognition-", ".ps1");
        File output = File.createTempFile("aikapos-menu-result-", ".txt");
        Process process = null;
        try {
            // Phrases reach the script through a UTF-8 JSON file as $args[0], and the clip path is
            // passed as $args[1].
            Files.write(terms.toPath(), new JSONArray(phrases()).toString().getBytes(StandardCharsets.UTF_8));
            // The script picks an en-US recognizer or else any en-* one, and builds a grammar that
            // accepts exactly one phrase from the list. It recognizes a single utterance
            // synchronously and emits empty text with confidence 0 when nothing matched.
            String source = "$ErrorActionPreference='Stop'; [Console]::OutputEncoding=[Text.Encoding]::UTF8; "
                    + "Add-Type -AssemblyName System.Speech; $rec=$null; try { "
                    + "$info=[System.Speech.Recognition.SpeechRecognitionEngine]::InstalledRecognizers() "
                    + "| Where-Object {$_.Culture.Name -eq 'en-US'} | Select-Object -First 1; "
                    + "if($null -eq $info){$info=[System.Speech.Recognition.SpeechRecognitionEngine]::InstalledRecognizers() "
                    + "| Where-Object {$_.Culture.Name -like 'en-*'} | Select-Object -First 1}; "
                    + "if($null -eq $info){throw 'Windows English speech recognition is not installed.'}; "
                    + "$rec=New-Object System.Speech.Recognition.SpeechRecognitionEngine($info); "
                    + "$words=[string[]](Get-Content -LiteralPath $args[0] -Raw -Encoding UTF8 | ConvertFrom-Json); "
                    + "$choices=New-Object System.Speech.Recognition.Choices; $choices.Add($words); "
                    + "$builder=New-Object System.Speech.Recognition.GrammarBuilder; "
                    + "$builder.Culture=$info.Culture; $builder.Append($choices); "
                    + "$grammar=New-Object System.Speech.Recognition.Grammar($builder); "
                    + "$rec.LoadGrammar($grammar); $rec.SetInputToWaveFile($args[1]); $result=$rec.Recognize(); "
                    + "if($null -eq $result){@{text='';confidence=0} | ConvertTo-Json -Compress} else {"
                    + "@{text=$result.Text;confidence=[double]$result.Confidence} | ConvertTo-Json -Compress} "
                    + "} finally {if($null -ne $rec){$rec.Dispose()}}";
            Files.write(script.toPath(), source.getBytes(StandardCharsets.UTF_8));
            process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
                    "-ExecutionPolicy", "Bypass", "-File", script.getAbsolutePath(),
                    terms.getAbsolutePath(), wav.getAbsolutePath()).redirectErrorStream(true).redirectOutput(output).start();
            if (!process.waitFor(30, TimeUnit.SECONDS)) throw new IOException("Local English recognition timed out.");
            // A nonzero exit throws a fixed message, and the script output is not read.
            if (process.exitValue() != 0) throw new IOException("本地英文识别失败，请检查 Windows 英文识别器和麦克风录音。");
            String json = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).replace("\ufeff", "").trim();
            JSONObject data = new JSONObject(json);
            String text = data.optString("text", "");
            double confidence = data.optDouble("confidence", 0);
            // Example with threshold 0.65: "stout" at confidence 0.7 returns its products. At 0.6,
            // or for text outside the vocabulary, matches is empty, but text and confidence are
            // still reported.
            List<OpenAiVoiceCommandService.ProductMatch> matches = match(text);
            // 置信度低于阈值或不在商品目录中时不返回任何匹配。
            return new Result(text, confidence, confidence >= threshold && !matches.isEmpty() ? matches : Collections.emptyList());
        } finally {
            if (process != null && process.isAlive()) { process.destroyForcibly(); process.waitFor(2, TimeUnit.SECONDS); }
            terms.delete(); script.delete(); output.delete();
        }
    }

    public static final class Result {
        public final String text;
        public final double confidence;
        public final List<OpenAiVoiceCommandService.ProductMatch> matches;
        Result(String text, double confidence, List<OpenAiVoiceCommandService.ProductMatch> matches) {
            this.text = text; this.confidence = confidence; this.matches = matches;
        }
        /**
         * True only when matches survived both the vocabulary lookup and the confidence threshold.
         */
        public boolean accepted() { return !matches.isEmpty(); }
    }
}
