package org.fentaro.client.platform.casutil;

import java.io.File;

/** Where the program keeps its data: PIMConfig.ini, the database files, logs, ads and PDFs. */
public class CASUtility {
	private CASUtility() {}

	/**
	 * The data directory, ending with a separator; the system property "pim.dir" chooses it, else
	 * a folder in the user's home. The directory is made if it is missing.
	 */
	public static String getPIMDirPath() {
		String dir = System.getProperty("pim.dir");
		if (dir == null || dir.trim().isEmpty()) dir = System.getProperty("user.home") + File.separator + ".Storm070111";
		new File(dir).mkdirs();
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}
}
