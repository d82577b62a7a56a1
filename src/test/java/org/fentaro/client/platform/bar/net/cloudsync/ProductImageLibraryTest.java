package org.fentaro.client.platform.bar.net.cloudsync;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.net.NetUtil;
import org.fentaro.client.platform.bar.net.StandIn;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shared image library (as ProductImagesDownloadDlg runs it) against the library stand-in. */
class ProductImageLibraryTest {
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0 };

	/**
	 * Writes a copy of the PNG array with its last byte set to mark, so later reads can tell which
	 * copy a file is, and gives it the supplied modification time.
	 */
	private static void image(Path file, long millis, byte mark) throws Exception {
		byte[] bytes = PNG.clone();
		bytes[11] = mark;
		Files.write(file, bytes);
		Files.setLastModifiedTime(file, FileTime.fromMillis(millis));
	}

	@Test
	void theLocalImagesGoUpAndTheLibraryComesDownInBatchesKeepingNewerLocalCopies(@TempDir Path tmp) throws Exception {
		TestDb.start();
		Path library = Files.createDirectories(tmp.resolve("library")), local = Files.createDirectories(tmp.resolve("local"));
		// Library modification times run from 1_700_000_000_000 ms in 2000 ms steps, so the
		// library's L05 is stamped 1_700_000_010_000.
		for (int i = 0; i < 21; i++) image(library.resolve(String.format("L%02d.png", i)), 1_700_000_000_000L + i * 2000, (byte) 1);
		// The local L05 is stamped 1_800_000_000_000, later than the library's copy, and carries
		// mark 2.
		image(local.resolve("L05.png"), 1_800_000_000_000L, (byte) 2);
		image(local.resolve("MINE.png"), 1_750_000_000_000L, (byte) 3);
		List<String> batches = new ArrayList<>();
		try (StandIn server = new StandIn("stubs/images/ImageLibraryStandIn.java", library.toString())) {
			CustOpts.custOps.setKeyAndValue("imageHost", server.base);
			MenuImagesMergeDownloadService.MergeResult result = MenuImagesMergeDownloadService.downloadAndMerge(
					NetUtil.validateURL(BarOption.getImageHost()) + "products/mobileSync/productImages", local,
					(done, total, shared, partial) -> batches.add(done + "/" + total + " of " + shared));
			assertArrayEquals(Files.readAllBytes(local.resolve("MINE.png")), Files.readAllBytes(library.resolve("MINE.png")), "the local image was uploaded");
			// Shared is 22 because it counts the 21 library images plus the uploaded MINE, and the
			// download came in two batches.
			assertEquals(List.of("1/2 of 22", "2/2 of 22"), batches);
			// 20 of the 22 shared images are added locally: everything except L05 and MINE.
			assertEquals(20, result.addedCount);
			assertEquals(2, result.skippedCount, "the newer local L05 and the till's own MINE stay");
			assertEquals(2, Files.readAllBytes(local.resolve("L05.png"))[11]);
			// L20 had no local copy, so it arrives with the library's mark 1.
			assertEquals(1, Files.readAllBytes(local.resolve("L20.png"))[11]);
		} finally {
			CustOpts.custOps.setKeyAndValue("imageHost", "http://127.0.0.1:9/");
		}
	}
}
