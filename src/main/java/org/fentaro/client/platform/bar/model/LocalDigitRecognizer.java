/*
 * Turns a recorded WAV clip into a digit string using the installed English speech recognizer.
 * record captures a clip through VoiceRecorder and always deletes it once recognize returns or
 * throws. recognize writes a generated PowerShell script and an empty output file to temp files,
 * then runs the script against the clip. The script uses a grammar of one to 24 digit words and
 * returns compressed JSON holding text and confidence, which is parsed here. digits maps the
 * recognized words to numerals, and spokenDigits maps numerals back to Chinese digit characters.
 */
package org.fentaro.client.platform.bar.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** 使用 Windows 本机英文语音识别器把数字语音转成十进制号码。 */
public final class LocalDigitRecognizer {
    /**
     * The finally deletes the recorded clip whether recognition succeeds or throws; the result of
     * delete is not checked.
     */
    public Result record() throws Exception {
        File wav = VoiceRecorder.recordWav(12);
        try { return recognize(wav); } finally { wav.delete(); }
    }

    public Result recognize(File wav) throws Exception {
        // Each call gets its own uniquely named script and output files, and the finally deletes
        // both even after a timeout or a parse failure.
        File script = File.createTempFile("aikapos-digits-", ".ps1");
        File output = File.createTempFile("aikapos-digits-", ".txt");
        Process process = null;
        try {
            // The embedded C# reader runs asynchronous recognition in multiple mode so every
            // phrase in the file is collected. It joins the phrases with spaces and keeps the
            // lowest confidence among them, reporting 0 when nothing was heard. It waits 20
            // seconds for completion, then cancels and throws on timeout, and rethrows any engine
            // error. The PowerShell part prefers an en-US recognizer and falls back to any en-*
            // culture.
            String code = "$ErrorActionPreference='Stop'; [Console]::OutputEncoding=[Text.Encoding]::UTF8; Add-Type -AssemblyName System.Speech; Add-Type -ReferencedAssemblies System.Speech -TypeDefinition 'using System; using System.Collections.Generic; using System.Speech.Recognition; using System.Threading; public sealed class AikaDigitFileResult { public string Text; public double Confidence; } public static class AikaDigitFileReader { public static AikaDigitFileResult Read(SpeechRecognitionEngine rec) { var parts=new List<string>(); double confidence=1; Exception failure=null; using(var done=new ManualResetEvent(false)) { EventHandler<SpeechRecognizedEventArgs> recognized=(sender,e)=>{parts.Add(e.Result.Text); confidence=Math.Min(confidence,e.Result.Confidence);}; EventHandler<RecognizeCompletedEventArgs> completed=(sender,e)=>{failure=e.Error; done.Set();}; rec.SpeechRecognized+=recognized; rec.RecognizeCompleted+=completed; try { rec.RecognizeAsync(RecognizeMode.Multiple); if(!done.WaitOne(20000)) { rec.RecognizeAsyncCancel(); done.WaitOne(2000); throw new TimeoutException(\"Audio recognition timed out.\"); } if(failure!=null) throw failure; return new AikaDigitFileResult {Text=string.Join(\" \",parts),Confidence=parts.Count==0?0:confidence}; } finally {rec.SpeechRecognized-=recognized; rec.RecognizeCompleted-=completed;} } } }'; $rec=$null; try { $info=[System.Speech.Recognition.SpeechRecognitionEngine]::InstalledRecognizers() | Where-Object {$_.Culture.Name -eq 'en-US'} | Select-Object -First 1; if($null -eq $info){$info=[System.Speech.Recognition.SpeechRecognitionEngine]::InstalledRecognizers() | Where-Object {$_.Culture.Name -like 'en-*'} | Select-Object -First 1}; if($null -eq $info){throw 'English recognizer unavailable'}; $rec=New-Object System.Speech.Recognition.SpeechRecognitionEngine($info); $choices=New-Object System.Speech.Recognition.Choices; $choices.Add([string[]]@('zero','oh','one','two','three','four','five','six','seven','eight','nine')); $unit=New-Object System.Speech.Recognition.GrammarBuilder; $unit.Culture=$info.Culture; $unit.Append($choices); $builder=New-Object System.Speech.Recognition.GrammarBuilder; $builder.Culture=$info.Culture; $builder.Append($unit,1,24); $rec.LoadGrammar((New-Object System.Speech.Recognition.Grammar($builder))); $rec.SetInputToWaveFile($args[0]); $result=[AikaDigitFileReader]::Read($rec); @{text=$result.Text;confidence=$result.Confidence} | ConvertTo-Json -Compress } finally {if($null -ne $rec){$rec.Dispose()}}";
            Files.write(script.toPath(), code.getBytes(StandardCharsets.UTF_8));
            // The clip path reaches the script as $args[0]. Stderr is merged into the output file,
            // so PowerShell error text ends up in the exit-code exception below.
            process = new ProcessBuilder("powershell.exe","-NoProfile","-NonInteractive","-WindowStyle","Hidden","-ExecutionPolicy","Bypass","-File",script.getAbsolutePath(),wav.getAbsolutePath()).redirectErrorStream(true).redirectOutput(output).start();
            // This 30-second limit is longer than the script's own 20-second recognition wait. If
            // this limit is hit, the finally kills the process.
            if (!process.waitFor(30, TimeUnit.SECONDS)) throw new IOException("本地数字识别超时，请重试。");
            // A leading UTF-8 byte order mark is stripped, so the JSON parser starts at the
            // opening brace.
            String response = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).replace("\ufeff","").trim();
            if (process.exitValue() != 0) throw new IOException("本地数字识别进程退出（" + process.exitValue() + "）：\n" + response);
            JSONObject data = new JSONObject(response);
            String text = data.optString("text", "");
            // Example: text "four two oh" gives digits "420". A missing text field gives "". A
            // word outside the grammar makes digits throw IllegalArgumentException to the caller.
            return new Result(text, digits(text), data.optDouble("confidence", 0));
        } finally {
            // A process still alive after a timeout or exception is killed, with a short wait
            // before the temp files are deleted.
            if (process != null && process.isAlive()) { process.destroyForcibly(); process.waitFor(2, TimeUnit.SECONDS); }
            script.delete(); output.delete();
        }
    }

    /**
     * Null or blank input gives "". Otherwise the input is lowercased and split on whitespace
     * runs. Each token must be a digit name, "oh" (read as 0) or a single numeral, otherwise
     * IllegalArgumentException is thrown. Example: "Seven OH 3" gives "703".
     */
    public static String digits(String words) {
        if (words == null || words.trim().isEmpty()) return "";
        String[] names = {"zero","one","two","three","four","five","six","seven","eight","nine"};
        StringBuilder value = new StringBuilder();
        for (String word : words.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (word.equals("oh")) { value.append('0'); continue; }
            boolean found = false;
            for (int i = 0; i < names.length; i++) if (word.equals(names[i]) || word.equals(String.valueOf(i))) { value.append(i); found = true; break; }
            if (!found) throw new IllegalArgumentException("Unexpected digit recognition: " + word);
        }
        return value.toString();
    }

    /**
     * Each digit becomes its Chinese numeral followed by a full-width comma, so "105" gives 一，零，五，
     * with a trailing comma. Empty input returns "", and any non-digit character throws.
     */
    public static String spokenDigits(String digits) {
        final String TEXT = "零一二三四五六七八九";
        StringBuilder text = new StringBuilder();
        for (char c : digits.toCharArray()) {
            if (c < '0' || c > '9') throw new IllegalArgumentException("Not digits");
            text.append(TEXT.charAt(c - '0')).append('，');
        }
        return text.toString();
    }

    /**
     * Holds the raw recognized words, their digit conversion and the confidence. The confidence is
     * the lowest phrase confidence, or 0 when nothing was recognized.
     */
    public static final class Result {
        public final String text, digits; public final double confidence;
        Result(String text, String digits, double confidence) { this.text = text; this.digits = digits; this.confidence = confidence; }
    }
}
