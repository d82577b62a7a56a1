/*
 * Runs an email action (open, mark read, or full processing) for a to-do task's text and reports
 * the outcome as a Result. It uses the Microsoft Graph path when settings report Graph as
 * configured. Otherwise it runs an embedded PowerShell script against classic Outlook over COM,
 * first with the default powershell.exe and then with the 32-bit one. The script prints marker
 * lines that execute() maps to user-facing messages. Inputs reach the script only through
 * environment variables set in runLocator().
 */
package org.fentaro.client.platform.bar.dialog.todo;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class OutlookEmailLocator {

    /**
     * Outcome returned to callers; message is empty on a successful open and otherwise holds a
     * success detail or the reason for failure.
     */
    static final class Result {
        final boolean opened;
        final String message;

        Result(boolean opened, String message) {
            this.opened = opened;
            this.message = message;
        }
    }

    /**
     * Passed to the script as the PrintTo target for attachments; the print-failure message in
     * execute() spells out the same printer name, so both must change together.
     */
    private static final String CANON_PRINTER = "Canon MF4700 Series UFRII LT";

    /**
     * Reads the task, operation and printer from environment variables, strips a leading [EMAIL]
     * tag and splits the text into lowercase unique tokens of three or more characters, dropping
     * stop words. It walks the default folder it requests and all its subfolders, newest first, at
     * most 750 items per folder, stopping at mail older than 180 days. Each token adds 6 for the
     * subject, 4 for the sender and 8 for attachment names; a token found in subject and an
     * attachment name scores 14. A different item with an equal positive top score sets a tie
     * flag, and a later higher score clears it. Exit codes: 0 success, 2 not found, 3 Outlook
     * unavailable, 4 no destination folder, 5 ambiguous, 6 print failure.
     */
    private static final String POWERSHELL_SCRIPT =
            "$ErrorActionPreference='Stop'\n" +
            "$ProgressPreference='SilentlyContinue'\n" +
            "try{[Console]::OutputEncoding=New-Object Text.UTF8Encoding $false}catch{}\n" +
            "$task=[Text.Encoding]::UTF8.GetString([Convert]::FromBase64String($env:AIKAPOS_EMAIL_TODO_B64))\n" +
            "$operation=$env:AIKAPOS_OUTLOOK_OPERATION\n" +
            "$printer=$env:AIKAPOS_ATTACHMENT_PRINTER\n" +
            "$task=$task -replace '(?i)^\\s*\\[EMAIL\\]\\s*',''\n" +
            "$stop=@('email','attachment','attached','confirm','check','record','records','task','完成','确认','附件','对账','归档')\n" +
            "$tokens=[regex]::Matches($task,\"[\\p{L}\\p{N}][\\p{L}\\p{N}._@'’-]{2,}\") | ForEach-Object {$_.Value.ToLowerInvariant()} | Where-Object {$stop -notcontains $_} | Select-Object -Unique\n" +
            "if(-not $tokens -or $tokens.Count -eq 0){Write-Output 'AIKAPOS_OUTLOOK_NOT_FOUND';exit 2}\n" +
            "try{$outlook=New-Object -ComObject Outlook.Application}catch{Write-Output 'AIKAPOS_OUTLOOK_UNAVAILABLE';exit 3}\n" +
            "$ns=$outlook.GetNamespace('MAPI')\n" +
            "$best=$null;$bestScore=0;$bestTie=$false;$cutoff=(Get-Date).AddDays(-180)\n" +
            "function Search-MailFolder($folder){\n" +
            "  try{$items=$folder.Items;$items.Sort('[ReceivedTime]',$true);$seen=0\n" +
            "    foreach($item in $items){\n" +
            "      if(++$seen -gt 750){break};if($item.Class -ne 43){continue}\n" +
            "      try{if($item.ReceivedTime -lt $cutoff){break}}catch{}\n" +
            "      $subject=(''+$item.Subject).ToLowerInvariant();$sender=(''+$item.SenderName+' '+$item.SenderEmailAddress).ToLowerInvariant()\n" +
            "      $attachments='';try{foreach($a in $item.Attachments){$attachments+=' '+$a.FileName.ToLowerInvariant()}}catch{}\n" +
            "      $score=0;foreach($token in $tokens){if($subject.Contains($token)){$score+=6};if($sender.Contains($token)){$score+=4};if($attachments.Contains($token)){$score+=8}}\n" +
            "      if($score -gt $bestScore){$script:bestScore=$score;$script:best=$item;$script:bestTie=$false}elseif($score -gt 0 -and $score -eq $bestScore){try{if($item.EntryID -ne $script:best.EntryID){$script:bestTie=$true}}catch{$script:bestTie=$true}}\n" +
            "    }\n" +
            "  }catch{}\n" +
            "  try{foreach($child in $folder.Folders){Search-MailFolder $child}}catch{}\n" +
            "}\n" +
            "$inbox=$ns.GetDefaultFolder(6);Search-MailFolder $inbox\n" +
            "if($best -eq $null -or $bestScore -le 0){Write-Output 'AIKAPOS_OUTLOOK_NOT_FOUND';exit 2}\n" +
            "if($bestTie){Write-Output 'AIKAPOS_OUTLOOK_AMBIGUOUS';exit 5}\n" +
            "if($operation -eq 'OPEN'){$best.Display();Write-Output 'AIKAPOS_OUTLOOK_OPENED';exit 0}\n" +
            "if($operation -eq 'MARK_READ'){$best.UnRead=$false;$best.Save();Write-Output 'AIKAPOS_OUTLOOK_MARKED_READ';exit 0}\n" +
            "$printable=@('.pdf','.doc','.docx','.xls','.xlsx','.txt','.csv','.jpg','.jpeg','.png','.tif','.tiff')\n" +
            "try{Get-ChildItem -Path $env:TEMP -Directory -Filter 'AikaPosOutlookAttachments_*'|Where-Object {$_.LastWriteTime -lt (Get-Date).AddDays(-1)}|Remove-Item -Recurse -Force -ErrorAction SilentlyContinue}catch{}\n" +
            "$printed=0;$printableCount=0;$tempRoot=Join-Path $env:TEMP ('AikaPosOutlookAttachments_'+[guid]::NewGuid().ToString('N'));New-Item -ItemType Directory -Path $tempRoot -Force|Out-Null\n" +
            "try{foreach($a in $best.Attachments){$ext=[IO.Path]::GetExtension($a.FileName).ToLowerInvariant();if($printable -notcontains $ext){continue};$printableCount++;$path=Join-Path $tempRoot ([IO.Path]::GetFileName($a.FileName));$a.SaveAsFile($path);try{$p=Start-Process -FilePath $path -Verb PrintTo -ArgumentList ('\"'+$printer+'\"') -WindowStyle Hidden -PassThru;if($p){$null=$p.WaitForExit(60000)};$printed++}catch{}}}catch{}\n" +
            "if($printed -lt $printableCount){Write-Output 'AIKAPOS_ATTACHMENT_PRINT_FAILED';exit 6}\n" +
            "function Normalize-Name([string]$s){return (($s -replace '[^\\p{L}\\p{N}]','').ToLowerInvariant())}\n" +
            "$senderName=''+$best.SenderName;$senderAddress=''+$best.SenderEmailAddress;$domain='';if($senderAddress -match '@([^.]+)'){$domain=$matches[1]}\n" +
            "$wanted=@((Normalize-Name $senderName),(Normalize-Name $domain))|Where-Object {$_.Length -ge 3}|Select-Object -Unique\n" +
            "$destination=$null;$destinationScore=0\n" +
            "function Find-Destination($folder){try{foreach($child in $folder.Folders){$n=Normalize-Name $child.Name;foreach($w in $wanted){$score=0;if($n -eq $w){$score=100}elseif($n.Contains($w)-or $w.Contains($n)){$score=[Math]::Min($n.Length,$w.Length)};if($score -gt $script:destinationScore){$script:destination=$child;$script:destinationScore=$score}};Find-Destination $child}}catch{}}\n" +
            "try{foreach($store in $ns.Stores){Find-Destination $store.GetRootFolder()}}catch{Find-Destination $inbox.Parent}\n" +
            "if($destination -eq $null){Write-Output 'AIKAPOS_OUTLOOK_FOLDER_NOT_FOUND';exit 4}\n" +
            "$best.UnRead=$false;$best.Save();$null=$best.Move($destination);Write-Output ('AIKAPOS_DETAIL:Moved to '+$destination.Name+'; printed '+$printed+' attachment(s) on '+$printer);Write-Output 'AIKAPOS_OUTLOOK_PROCESSED';exit 0\n" +
            "Write-Output 'AIKAPOS_OUTLOOK_NOT_FOUND';exit 2\n";

    private OutlookEmailLocator() {
    }

    /**
     * Each entry point only picks the operation string; the script compares against OPEN and
     * MARK_READ exactly and treats any other value as full processing.
     */
    static Result open(String task) {
        return execute(task, "OPEN");
    }

    static Result markRead(String task) {
        return execute(task, "MARK_READ");
    }

    static Result autoProcess(String task) {
        return execute(task, "PROCESS");
    }

    /**
     * Returns a failed Result instead of throwing; every exception, including failures to start
     * PowerShell, ends in the catch at the bottom.
     */
    private static Result execute(String task, String operation) {
        // Blank task text is rejected before any process is started, since the script would find
        // no tokens anyway.
        if (task == null || task.trim().isEmpty()) {
            return new Result(false, "The selected email task is empty.");
        }
        try {
            // Prefer Microsoft Graph when it is configured; otherwise fall back to classic Outlook via PowerShell.
            OutlookGraphSettings graphSettings = OutlookGraphSettings.load();
            // When Graph is configured the PowerShell path is never tried, even if the Graph call
            // fails.
            if (graphSettings.isGraphConfigured()) {
                return executeGraph(task, operation, graphSettings);
            }

            // The task travels Base64-encoded in UTF-8 so any characters survive the environment
            // variable; the script decodes it with the same charset.
            String encodedTask = Base64.getEncoder().encodeToString(task.getBytes(StandardCharsets.UTF_8));
            // PowerShell's -EncodedCommand expects Base64 of UTF-16LE text, which is why this
            // charset differs from the task's.
            String encodedScript = Base64.getEncoder().encodeToString(
                    POWERSHELL_SCRIPT.getBytes(StandardCharsets.UTF_16LE));
            String systemRoot = System.getenv("WINDIR");
            String syswowPowerShell = systemRoot + "\\SysWOW64\\WindowsPowerShell\\v1.0\\powershell.exe";
            // The default executable runs first; the 32-bit one is a second attempt, because a COM
            // lookup can fail under one bitness and succeed under the other.
            String[] powershells = new String[] {"powershell.exe", syswowPowerShell};
            boolean outlookUnavailable = false;
            for (String powershell : powershells) {
                // Only the 32-bit path is checked for existence; a missing file is skipped rather
                // than raising from ProcessBuilder.
                if (powershell.contains("SysWOW64") && !new File(powershell).isFile()) {
                    continue;
                }
                // The first recognised result marker returns immediately, so the second executable
                // runs only after an unavailable marker or output with no known marker.
                ProcessResult processResult = runLocator(powershell, encodedScript, encodedTask, operation);
                if (processResult.output.contains("AIKAPOS_OUTLOOK_OPENED")) {
                    return new Result(true, "");
                }
                if (processResult.output.contains("AIKAPOS_OUTLOOK_MARKED_READ")) {
                    return new Result(true, "Email marked as read.");
                }
                if (processResult.output.contains("AIKAPOS_OUTLOOK_PROCESSED")) {
                    // A successful process run also prints a detail line naming the destination
                    // folder and print count, which becomes the message.
                    return new Result(true, extractDetail(processResult.output));
                }
                if (processResult.output.contains("AIKAPOS_OUTLOOK_FOLDER_NOT_FOUND")) {
                    return new Result(false,
                            "The matching email was found, but no Outlook folder matching its sender or supplier was found.");
                }
                if (processResult.output.contains("AIKAPOS_OUTLOOK_AMBIGUOUS")) {
                    return new Result(false,
                            "More than one Outlook email matched this task. Open Outlook and process it manually to avoid changing the wrong email.");
                }
                // The script exits before the move step when fewer attachments printed than were
                // printable, so the email stays where it was.
                if (processResult.output.contains("AIKAPOS_ATTACHMENT_PRINT_FAILED")) {
                    return new Result(false,
                            "At least one attachment could not be printed on Canon MF4700 Series UFRII LT. The email was not moved.");
                }
                if (processResult.output.contains("AIKAPOS_OUTLOOK_NOT_FOUND")) {
                    return new Result(false,
                            "No matching Outlook email was found. Try searching Outlook with words from the task.");
                }
                // The flag is never reset, so an unavailable result from either executable shapes
                // the final message even if the other run printed nothing recognisable.
                if (processResult.output.contains("AIKAPOS_OUTLOOK_UNAVAILABLE")) {
                    outlookUnavailable = true;
                }
            }
            // Starting the newer Outlook app counts as success only for OPEN, and only when
            // classic Outlook could not be created; it cannot select a message.
            if (outlookUnavailable && "OPEN".equals(operation) && launchNewOutlook()) {
                return new Result(true,
                        "New Outlook was opened, but AikaPos cannot locate a specific message until Microsoft Graph is configured. Open Email Settings in the To-do window and enter the Client ID.");
            }
            return new Result(false,
                    outlookUnavailable
                            ? "This computer has New Outlook only. Open Email Settings in the To-do window and configure Microsoft Graph before using email actions."
                            : "Unable to search Outlook for the selected email.");
        } catch (Exception ex) {
            // Covers exceptions such as a failed process start or a failure reading the output.
            return new Result(false, "Unable to open Outlook: " + ex.getMessage());
        }
    }

    /**
     * Finds the message once, then applies the operation; any operation other than OPEN or
     * MARK_READ runs the client's processing and uses its returned text as the message.
     */
    private static Result executeGraph(String task,
                                       String operation,
                                       OutlookGraphSettings settings) {
        try {
            OutlookGraphClient graph = new OutlookGraphClient(settings);
            JSONObject message = graph.findMessage(task);
            if ("OPEN".equals(operation)) {
                graph.open(message);
                return new Result(true, "");
            }
            if ("MARK_READ".equals(operation)) {
                graph.markRead(message);
                return new Result(true, "Email marked as read in " + settings.mailbox + ".");
            }
            return new Result(true, graph.process(message));
        } catch (Exception ex) {
            // Exceptions from the Graph client become the failure message directly, with a generic
            // text when the exception carries none.
            return new Result(false, ex.getMessage() == null
                    ? "Microsoft Graph email operation failed."
                    : ex.getMessage());
        }
    }

    /**
     * Returns true as soon as explorer.exe is started; it does not confirm the app actually
     * opened.
     */
    private static boolean launchNewOutlook() {
        try {
            java.lang.ProcessBuilder builder = new java.lang.ProcessBuilder("explorer.exe",
                    "shell:AppsFolder\\Microsoft.OutlookForWindows_8wekyb3d8bbwe!Microsoft.OutlookforWindows");
            builder.start();
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Returns the text after the first detail prefix, trimmed; output with the line
     * "AIKAPOS_DETAIL:Moved to Acme; printed 2 attachment(s)..." yields "Moved to Acme; printed 2
     * attachment(s)...". Without such a line a generic success text is used.
     */
    private static String extractDetail(String output) {
        String[] lines = output.split("\\r?\\n");
        for (String line : lines) {
            if (line.startsWith("AIKAPOS_DETAIL:")) {
                return line.substring("AIKAPOS_DETAIL:".length()).trim();
            }
        }
        return "Email processed successfully.";
    }

    private static boolean openOutlookWebSearch(String task) {
        try {
            if (!Desktop.isDesktopSupported()
                    || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                return false;
            }
            String query = buildWebSearchQuery(task);
            String encoded = java.net.URLEncoder.encode(query, "UTF-8")
                    .replace("+", "%20");
            Desktop.getDesktop().browse(new java.net.URI(
                    "https://outlook.office.com/mail/search?q=" + encoded));
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static String buildWebSearchQuery(String task) {
        String value = task == null ? "" : task.replaceFirst("(?i)^\\s*\\[EMAIL\\]\\s*", "");
        Set<String> words = new LinkedHashSet<>();
        Matcher matcher = Pattern.compile("[A-Za-z0-9][A-Za-z0-9@._'’-]{2,}").matcher(value);
        while (matcher.find() && words.size() < 10) {
            String word = matcher.group();
            String lower = word.toLowerCase(java.util.Locale.ROOT);
            if (!"email".equals(lower)
                    && !"attachment".equals(lower)
                    && !"attached".equals(lower)
                    && !"confirm".equals(lower)
                    && !"tasks".equals(lower)) {
                words.add(word);
            }
        }
        if (words.isEmpty()) {
            return value;
        }
        StringBuilder query = new StringBuilder();
        for (String word : words) {
            if (query.length() > 0) {
                query.append(' ');
            }
            query.append(word);
        }
        return query.toString();
    }

    /**
     * The script text goes in as an encoded command while the task, operation and printer go in as
     * environment variables of the child process only, so the command line carries no task text.
     */
    private static ProcessResult runLocator(String powershell,
                                            String encodedScript,
                                            String encodedTask,
                                            String operation) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(powershell,
                "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                "-OutputFormat", "Text", "-EncodedCommand", encodedScript);
        // Merging stderr into stdout lets one reader drain everything, so the child cannot block
        // on a full error pipe while this method waits on stdout.
        builder.redirectErrorStream(true);
        builder.environment().put("AIKAPOS_EMAIL_TODO_B64", encodedTask);
        builder.environment().put("AIKAPOS_OUTLOOK_OPERATION", operation);
        builder.environment().put("AIKAPOS_ATTACHMENT_PRINTER", CANON_PRINTER);
        Process process = builder.start();
        StringBuilder output = new StringBuilder();
        // Output is read to end of stream before waitFor(), avoiding a deadlock when the script
        // writes more than the pipe buffer holds.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with a single newline, so extractDetail() sees the same lines
                // whichever line endings the child used.
                if (output.length() > 0) {
                    output.append('\n');
                }
                output.append(line);
            }
        }
        return new ProcessResult(process.waitFor(), output.toString());
    }

    private static final class ProcessResult {
        final int exitCode;
        final String output;

        ProcessResult(int exitCode, String output) {
            this.exitCode = exitCode;
            // A null output is stored as empty so the contains() checks in execute() never see
            // null.
            this.output = output == null ? "" : output;
        }
    }
}
