/*
 * Runs the private daily backup step by reflection on a test database and checks that exactly one
 * gzip-compressed tar archive appears under the data directory, holding the database script and
 * properties files. The archive is read with a minimal tar walker: 512-byte headers, the entry
 * name in the first 100 bytes, the octal size at offset 124, and data padded to whole blocks.
 */
package org.fentaro.client.platform.bar.net;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.casutil.CASUtility;
import org.junit.jupiter.api.Test;

/** The daily backup where %ProgramData% is unset: it lands under the data directory. */
class DatabaseBackupServiceTest {
	@Test
	void theDailyStepWritesAnArchiveOfTheDatabaseUnderTheDataDirectory() throws Exception {
		// The test is skipped, not failed, where the variable is set.
		assumeTrue(System.getenv("ProgramData") == null);
		TestDb.start();
		// The step the 05:00 schedule runs.
		Method step = DatabaseBackupService.class.getDeclaredMethod("backupSafely");
		step.setAccessible(true);
		// The step is static, so invoke gets a null target.
		step.invoke(null);
		File[] archives = new File(CASUtility.getPIMDirPath(), "JinqiPMP/DatabaseBackups").listFiles((d, name) -> name.endsWith(".tar.gz"));
		assertNotNull(archives);
		assertEquals(1, archives.length);
		List<String> names = new ArrayList<>();
		try (DataInputStream tar = new DataInputStream(new GZIPInputStream(new FileInputStream(archives[0])))) {
			byte[] header = new byte[512];
			// A header whose first byte is 0 is the all-zero block that ends the archive.
			for (tar.readFully(header); header[0] != 0; tar.readFully(header)) {
				names.add(new String(header, 0, 100, StandardCharsets.US_ASCII).replace("\0", ""));
				long size = Long.parseLong(new String(header, 124, 11, StandardCharsets.US_ASCII).trim(), 8);
				// Entry data fills whole 512-byte blocks: a 700-byte entry skips (700+511)/512*512
				// = 1024 bytes.
				tar.skipNBytes((size + 511) / 512 * 512);
			}
		}
		assertTrue(names.contains("pim.script") && names.contains("pim.properties"), names.toString());
	}
}
