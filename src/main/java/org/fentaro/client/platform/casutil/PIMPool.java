package org.fentaro.client.platform.casutil;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Shared objects: one key per record field index, and icons loaded once. */
public class PIMPool {
	public static final PIMPool pool = new PIMPool();

	private final Map<String, Icon> icons = new HashMap<>();

	/** The same key object for the same field index, so records can be read by index. */
	public Object getKey(int fieldIndex) {
		return Integer.valueOf(fieldIndex);
	}

	/** The icon at a class-path resource, or null when the image is not there. */
	public synchronized Icon getIcon(String path) {
		if (!icons.containsKey(path)) {
			URL url = getClass().getResource(path);
			icons.put(path, url == null ? null : new ImageIcon(url));
		}
		return icons.get(path);
	}
}
