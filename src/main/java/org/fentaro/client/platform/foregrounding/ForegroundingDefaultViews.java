package org.fentaro.client.platform.foregrounding;

/** The VIEWINFO row of the foregrounding folder, which has no table of its own. */
public class ForegroundingDefaultViews {
	public static final String[] INIT_DB_VIEWINFO = {
			"INSERT INTO VIEWINFO (FOLDERID, FIELDNAMES) VALUES (5500, '')" };
}
