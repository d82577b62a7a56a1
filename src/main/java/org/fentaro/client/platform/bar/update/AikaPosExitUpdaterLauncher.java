/*
 * Starts a hidden PowerShell self-update run as the application exits, so the jar can be replaced
 * once the JVM has let go of it. launchAfterExit takes the application home from a system property
 * or a fixed default and makes sure its update folder exists. It reads an optional properties file
 * under etc for the enabled switch, the manifest URL and the jar name, writes the embedded script
 * to disk, and starts it with those values and this JVM's process id. The script waits for that
 * process to end, downloads the manifest, checks and fetches the jar it names, and swaps it into
 * lib with a timestamped backup. Exceptions on the Java side are swallowed, so a failed launch
 * never reaches the caller.
 */
package org.fentaro.client.platform.bar.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class AikaPosExitUpdaterLauncher {

    /**
     * Fallbacks for when the system property or the config file gives no value; the script's param
     * block repeats the home and jar-name defaults for when it is run on its own.
     */
    private static final String DEFAULT_APP_HOME = "C:\\AikaPos";
    private static final String DEFAULT_MANIFEST_URL = "http://203.0.113.10/resources/images/possuite-latest.properties";
    private static final String DEFAULT_JAR_NAME = "possuite-1-SNAPSHOT.jar";
    private static final boolean DEFAULT_UPDATE_ENABLED = true;

    private AikaPosExitUpdaterLauncher() {
    }

    /**
     * Meant to be called during shutdown: pb.start does not wait for the script, and the script
     * waits up to 120 seconds for this process id to end before it touches the jar.
     */
    public static void launchAfterExit() {
        try {
            File appHome = getAppHome();
            File updateDir = new File(appHome, "update");
            // The script and the launch log both live in this folder, so if it cannot be created
            // the launch stops here silently.
            if (!updateDir.exists() && !updateDir.mkdirs()) {
                return;
            }

            Properties config = loadConfig(appHome);
            // A missing key falls back to true, but any text other than "true" in any letter case
            // turns updating off, so "yes" or "1" disables it.
            if (!Boolean.parseBoolean(config.getProperty("enabled", Boolean.toString(DEFAULT_UPDATE_ENABLED)))) {
                return;
            }

            String manifestUrl = config.getProperty("manifestUrl", DEFAULT_MANIFEST_URL).trim();
            String jarName = config.getProperty("jarName", DEFAULT_JAR_NAME).trim();
            // getProperty only uses its default when a key is absent, so a key that is present but
            // blank, such as "manifestUrl=", ends up empty after trim and aborts the launch
            // instead of falling back.
            if (manifestUrl.length() == 0 || jarName.length() == 0) {
                return;
            }

            File script = new File(updateDir, "aikapos_exit_update.ps1");
            // The script is rewritten on every launch, so hand edits to the .ps1 file on disk are
            // overwritten.
            writeScript(script);

            // Each argument is its own list entry, so a home path with spaces reaches the script's
            // -AppHome parameter as one value without extra quoting.
            ProcessBuilder pb = new ProcessBuilder(
                    "powershell.exe",
                    "-NoProfile",
                    "-ExecutionPolicy",
                    "Bypass",
                    "-WindowStyle",
                    "Hidden",
                    "-File",
                    script.getAbsolutePath(),
                    "-AppHome",
                    appHome.getAbsolutePath(),
                    "-ManifestUrl",
                    manifestUrl,
                    "-JarName",
                    jarName,
                    "-ParentPid",
                    currentPid());
            // stdout and stderr of the PowerShell process are merged into updater-launch.log,
            // which is overwritten on each launch; the script writes its own progress to
            // updater.log, which it appends to.
            pb.redirectErrorStream(true);
            pb.redirectOutput(new File(updateDir, "updater-launch.log"));
            pb.start();
        } catch (Exception ignore) {
            // Failures to launch the updater are ignored.
        }
    }

    /**
     * A system property that is blank after trimming counts as unset, so "  " falls back to the
     * default home.
     */
    private static File getAppHome() {
        String configured = System.getProperty("aikapos.home");
        if (configured != null && configured.trim().length() > 0) {
            return new File(configured.trim());
        }
        return new File(DEFAULT_APP_HOME);
    }

    /**
     * Returns an empty Properties rather than null when the file is absent or cannot be read, so
     * every lookup in launchAfterExit then takes its default.
     */
    private static Properties loadConfig(File appHome) {
        Properties props = new Properties();
        File configFile = new File(new File(appHome, "etc"), "aikapos-update.properties");
        if (!configFile.isFile()) {
            return props;
        }
        try (FileInputStream in = new FileInputStream(configFile)) {
            props.load(in);
        } catch (Exception ignore) {
            // An unreadable config falls back to the defaults.
        }
        return props;
    }

    /**
     * Uses the text before '@' in the runtime name, e.g. "4512@host" gives "4512"; when there is
     * no '@', or it is the first character, "0" is sent, and the script then skips waiting for the
     * parent.
     */
    private static String currentPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int at = name.indexOf('@');
        return at > 0 ? name.substring(0, at) : "0";
    }

    /**
     * try-with-resources closes the UTF-8 writer before launchAfterExit starts PowerShell, so the
     * script is fully written when it is read.
     */
    private static void writeScript(File script) throws Exception {
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(script), StandardCharsets.UTF_8)) {
            out.write(scriptContent());
        }
    }

    /**
     * ErrorActionPreference Stop turns cmdlet errors into exceptions that the outer catch logs
     * before exiting with code 1. The manifest's jarName must be a bare file name other than . or
     * .., so the target stays inside lib. A local jar whose SHA256 matches ends the run with code
     * 0. A download is checked for being non-empty and then against the manifest's size and hash,
     * and only after that is it renamed from .tmp. Replace-WithRetry tries ten times, three
     * seconds apart, in case the old jar is still locked.
     */
    private static String scriptContent() {
        return "param(\r\n"
                + "  [string]$AppHome = 'C:\\AikaPos',\r\n"
                + "  [string]$ManifestUrl,\r\n"
                + "  [string]$JarName = 'possuite-1-SNAPSHOT.jar',\r\n"
                + "  [int]$ParentPid = 0\r\n"
                + ")\r\n"
                + "$ErrorActionPreference = 'Stop'\r\n"
                + "$updateDir = Join-Path $AppHome 'update'\r\n"
                + "$downloadDir = Join-Path $updateDir 'download'\r\n"
                + "$backupDir = Join-Path $updateDir 'backup'\r\n"
                + "$log = Join-Path $updateDir 'updater.log'\r\n"
                + "function Log([string]$m) { $ts = Get-Date -Format 'yyyy-MM-dd HH:mm:ss'; Add-Content -LiteralPath $log -Value \"[$ts] $m\" -Encoding UTF8 }\r\n"
                + "function Replace-WithRetry([string]$Source,[string]$Target,[string]$Backup) {\r\n"
                + "  for ($attempt=1; $attempt -le 10; $attempt++) {\r\n"
                + "    try { [IO.File]::Replace($Source,$Target,$Backup,$true); return }\r\n"
                + "    catch { Log (\"Replace attempt $attempt failed: \" + $_.Exception.Message); if ($attempt -eq 10) { throw }; Start-Sleep -Seconds 3 }\r\n"
                + "  }\r\n"
                + "}\r\n"
                + "try {\r\n"
                + "  New-Item -ItemType Directory -Path $updateDir,$downloadDir,$backupDir -Force | Out-Null\r\n"
                + "  Log \"Updater started. pid=$ParentPid manifest=$ManifestUrl jar=$JarName\"\r\n"
                + "  if ($ParentPid -gt 0) {\r\n"
                + "    try { Wait-Process -Id $ParentPid -Timeout 120 -ErrorAction SilentlyContinue } catch {}\r\n"
                + "  }\r\n"
                + "  Start-Sleep -Seconds 2\r\n"
                + "  $manifestFile = Join-Path $downloadDir 'possuite-latest.properties'\r\n"
                + "  Invoke-WebRequest -UseBasicParsing -Uri $ManifestUrl -OutFile $manifestFile -TimeoutSec 30\r\n"
                + "  $raw = Get-Content -LiteralPath $manifestFile -Raw -Encoding UTF8\r\n"
                + "  $manifest = ConvertFrom-StringData -StringData $raw\r\n"
                + "  $remoteJarName = if ($manifest.jarName) { $manifest.jarName } else { $JarName }\r\n"
                + "  if ($remoteJarName -ne [IO.Path]::GetFileName($remoteJarName) -or $remoteJarName -in '.','..') { throw 'Manifest jarName is invalid.' }\r\n"
                + "  $jarUrl = $manifest.url\r\n"
                + "  if ([string]::IsNullOrWhiteSpace($jarUrl)) { throw 'Manifest is missing url.' }\r\n"
                + "  $target = Join-Path (Join-Path $AppHome 'lib') $remoteJarName\r\n"
                + "  $expectedHash = $manifest.sha256\r\n"
                + "  if ((Test-Path -LiteralPath $target) -and -not [string]::IsNullOrWhiteSpace($expectedHash)) {\r\n"
                + "    $localHash = (Get-FileHash -LiteralPath $target -Algorithm SHA256).Hash\r\n"
                + "    if ($localHash -ieq $expectedHash) { Log 'Local jar is already current.'; exit 0 }\r\n"
                + "  }\r\n"
                + "  $download = Join-Path $downloadDir ($remoteJarName + '.download')\r\n"
                + "  $tmp = $download + '.tmp'\r\n"
                + "  Remove-Item -LiteralPath $download,$tmp -Force -ErrorAction SilentlyContinue\r\n"
                + "  Invoke-WebRequest -UseBasicParsing -Uri $jarUrl -OutFile $tmp -TimeoutSec 180\r\n"
                + "  if ((Get-Item -LiteralPath $tmp).Length -le 0) { throw 'Downloaded jar is empty.' }\r\n"
                + "  if (-not [string]::IsNullOrWhiteSpace($manifest.size)) {\r\n"
                + "    $size = [int64]$manifest.size\r\n"
                + "    if ((Get-Item -LiteralPath $tmp).Length -ne $size) { throw 'Downloaded jar size does not match manifest.' }\r\n"
                + "  }\r\n"
                + "  if (-not [string]::IsNullOrWhiteSpace($expectedHash)) {\r\n"
                + "    $downloadHash = (Get-FileHash -LiteralPath $tmp -Algorithm SHA256).Hash\r\n"
                + "    if ($downloadHash -ine $expectedHash) { throw 'Downloaded jar SHA256 does not match manifest.' }\r\n"
                + "  }\r\n"
                + "  Move-Item -LiteralPath $tmp -Destination $download -Force\r\n"
                + "  New-Item -ItemType Directory -Path (Split-Path -Parent $target) -Force | Out-Null\r\n"
                + "  $stamp = Get-Date -Format 'yyyyMMdd-HHmmss'\r\n"
                + "  $backup = Join-Path $backupDir ([IO.Path]::GetFileNameWithoutExtension($remoteJarName) + '-' + $stamp + [IO.Path]::GetExtension($remoteJarName))\r\n"
                + "  if (Test-Path -LiteralPath $target) {\r\n"
                + "    Replace-WithRetry $download $target $backup\r\n"
                + "  } else {\r\n"
                + "    Move-Item -LiteralPath $download -Destination $target -Force\r\n"
                + "  }\r\n"
                + "  Log \"Updated $target. Backup=$backup\"\r\n"
                + "} catch {\r\n"
                + "  try { Log ('Update failed: ' + $_.Exception.Message) } catch {}\r\n"
                + "  exit 1\r\n"
                + "}\r\n";
    }
}
