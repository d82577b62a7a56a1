package org.fentaro.client.platform.cascustomize;

import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;

import org.fentaro.client.platform.casutil.CASUtility;
import org.fentaro.client.platform.casutil.ErrorUtil;

/** The settings: a key/value store loaded from and saved to PIMConfig.ini in the data directory. */
public class CustOpts {
	public static final int HOR_GAP = 10;
	public static final int VER_GAP = 10;
	public static final int BTN_HEIGHT = 30;
	/** Width of a window border. */
	public static final int SIZE_EDGE = 8;
	/** Height of a window title bar. */
	public static final int SIZE_TITLE = 30;
	public static final int SCRWIDTH;
	public static final int SCRHEIGHT;
	static {
		int w = 1280, h = 800;
		try {
			java.awt.Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			w = d.width;
			h = d.height;
		} catch (Throwable headless) {
			// no screen: keep the default size
		}
		SCRWIDTH = w;
		SCRHEIGHT = h;
	}

	public static final CustOpts custOps = new CustOpts();

	/** All settings; cloud config sync replaces its content wholesale. */
	public Hashtable<Object, Object> hash = new Hashtable<>();
	/** The PIM application names; a record's app index is its position here. */
	public final Vector<String> APPNameVec = new Vector<>(java.util.List.of("Contact"));

	private CustOpts() {
		File file = configFile();
		if (file.exists()) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
				hash.putAll(p);
			} catch (Exception e) {
				ErrorUtil.write(e);
			}
		}
	}

	private static File configFile() {
		return new File(CASUtility.getPIMDirPath() + "PIMConfig.ini");
	}

	/** The stored value, or null when the key is absent. */
	public Object getValue(String key) {
		return key == null ? null : hash.get(key);
	}

	/** Stores a setting and writes the file, so it survives the program being stopped. */
	public void setKeyAndValue(String key, Object value) {
		if (value == null) hash.remove(key);
		else hash.put(key, value);
		saveData();
	}

	/** Writes every setting to PIMConfig.ini. */
	public void saveData() {
		Properties p = new Properties();
		synchronized (hash) {
			hash.forEach((k, v) -> p.setProperty(String.valueOf(k), String.valueOf(v)));
		}
		try (OutputStream out = new FileOutputStream(configFile())) {
			p.store(out, null);
		} catch (Exception e) {
			ErrorUtil.write(e);
		}
	}

	/** The font named by DefaultFont and FontSize. */
	public Font getFontOfDefault() {
		Object name = getValue("DefaultFont");
		int size = 12;
		try { size = Integer.parseInt(String.valueOf(getValue("FontSize")).trim()); } catch (Exception ignored) {}
		return new Font(name == null ? Font.DIALOG : name.toString(), Font.PLAIN, size);
	}

	/** The frame logo, or null when none is installed (logo.png in the data directory). */
	public Image getFrameLogoImage() {
		File logo = new File(CASUtility.getPIMDirPath() + "logo.png");
		return logo.exists() ? Toolkit.getDefaultToolkit().getImage(logo.getPath()) : null;
	}

	/** The width a button needs for its text. */
	public static int getBTN_WIDTH(JButton button) {
		return Math.max(80, button.getPreferredSize().width);
	}
}
