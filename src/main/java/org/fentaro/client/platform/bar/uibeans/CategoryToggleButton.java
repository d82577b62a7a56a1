/*
 * A category toggle button that shows a category icon above its text and restyles itself whenever
 * its selected state changes. The icon is found from a key built from the secondary-language text,
 * or from the button text if that is blank. The key is first looked up in a fixed name map, and if
 * that fails a set of file-name variants is tried. Each icon is scaled onto a fixed square canvas,
 * tinted white when the background calls for white text, and faded for the disabled state.
 * Changing the text, secondary text, theme or selection rebuilds the icons.
 */
package org.fentaro.client.platform.bar.uibeans;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import org.fentaro.client.platform.bar.BarOption;

/**
 * Visual component for category toggle button
 *
 */

public class CategoryToggleButton extends JToggleButton implements ISButton {
	/**
	 * Keys are normalized category names (tags stripped, whitespace collapsed, upper case); values
	 * are file names under the pim image resource folder.
	 */
	private static final Map<String, String> ICON_PATHS = new HashMap<>();
	/**
	 * Every loaded icon is centred on a square canvas of this many pixels.
	 */
	private static final int ICON_SIZE = 42;
	/**
	 * Tried in this order for each name variant when the map has no entry.
	 */
	private static final String[] ICON_EXTENSIONS = {".png", ".jpg", ".jpeg", ".webp", ".gif"};

	static {
		ICON_PATHS.put("BIERE", "Beer.png");
		ICON_PATHS.put("EPICERIE", "NoTax.png");
		ICON_PATHS.put("EPICERIE TAX", "Tax.png");
		ICON_PATHS.put("TABAC", "Cigrate.png");
		ICON_PATHS.put("LIQUEU", "Drink.png");
		ICON_PATHS.put("BOTTLE-", "bottle.png");
		ICON_PATHS.put("+BOT+TAX", "bottle.png");
		ICON_PATHS.put("INSTANT", "Scratch.png");
		ICON_PATHS.put("INSTANT-", "Scratch-.png");
		ICON_PATHS.put("PRESCRIPTION", "notes32.png");
		ICON_PATHS.put("OTC", "appointment.png");
		ICON_PATHS.put("IDEALTEL", "Ideal.png");
		ICON_PATHS.put("BARCODE", "Barcode.png");
	}

	/**
	 * When non-blank this text decides the icon, ahead of the visible text.
	 */
	private String lang1Text;
	int index = 0;
	/**
	 * Unselected background; also used to pick the tint of the normal icon.
	 */
	private Color normalBg;
	/**
	 * When false, setSelected always stores false.
	 */
	private boolean selectionStateEnabled = true;

	private SamActionListener samListener;
	public CategoryToggleButton(int index)
	{
		Color bg = BarOption.getBK("Category");
		if (bg == null) {
			bg = PosTheme.CATEGORY_BG;
		}
		setFont(BarOption.getMenuCustFont());
		PosTheme.styleCategoryButton(this);
		setBackground(bg);
		setForeground(PosTheme.readableTextColor(bg));
		setHorizontalTextPosition(SwingConstants.CENTER);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setIconTextGap(4);
		this.index = index;
		this.normalBg = bg;

		// Any model change (selection, rollover, press) reapplies colours and rebuilds the icons.
		addChangeListener(e -> refreshVisualState());
	}

	/**
	 * Selected buttons use the theme's selected background with white text; others return to
	 * normalBg with a readable text colour.
	 */
	private void refreshVisualState() {
		if (isSelected()) {
			setBackground(PosTheme.CATEGORY_SELECTED_BG);
			setForeground(Color.WHITE);
		} else {
			setBackground(normalBg);
			setForeground(PosTheme.readableTextColor(normalBg));
		}
		refreshCategoryIcon();
	}

	/**
	 * Reloads the configured category colour, falling back to the theme default when none is set,
	 * then restyles.
	 */
	public void refreshTheme() {
		Color bg = BarOption.getBK("Category");
		this.normalBg = bg == null ? PosTheme.CATEGORY_BG : bg;
		PosTheme.styleCategoryButton(this);
		refreshVisualState();
	}

	/**
	 * The sound plays before the wrapped listener, on every action event.
	 */
	private ActionListener wrap(final ActionListener l) {
		return e -> {
			ButtonUtil.getInstance().playMechanicalKeySound();
			l.actionPerformed(e);
		};
	}

	public void addActionListener(ActionListener l) {
		super.addActionListener(wrap(l));
	}

	/**
	 * Keeps the listener, links it back to this button as its source, then registers it wrapped
	 * like any other listener.
	 */
	public void addActionListener(SamActionListener actionListener) {
		samListener = actionListener;
		actionListener.setSourceBtn(this);
		super.addActionListener(wrap(actionListener));
	}

	public int getIndex() {
		return index;
	}


	public String getLang1Text() {
		return lang1Text;
	}

	public void setLang1Text(String lang1Text) {
		this.lang1Text = lang1Text;
		refreshCategoryIcon();
	}

	/**
	 * Disabling also clears any current selection before the visuals are refreshed.
	 */
	public void setSelectionStateEnabled(boolean enabled) {
		this.selectionStateEnabled = enabled;
		if (!enabled) {
			super.setSelected(false);
		}
		refreshVisualState();
	}

	/**
	 * For example, setSelected(true) while selection is disabled stores false.
	 */
	public void setSelected(boolean selected) {
		super.setSelected(selectionStateEnabled && selected);
	}

	public void setText(String text) {
		super.setText(text);
		refreshCategoryIcon();
	}

	public JComponent clone()
	{
		return null;
	}

	/**
	 * An empty key or a failed load clears all three icons, so no stale icon from an earlier text
	 * remains.
	 */
	private void refreshCategoryIcon() {
		String categoryKey = resolveCategoryKey();
		if (categoryKey.isEmpty()) {
			setIcon(null);
			setSelectedIcon(null);
			setDisabledIcon(null);
			return;
		}

		ImageIcon baseIcon = loadMappedIcon(categoryKey);
		if (baseIcon == null) {
			setIcon(null);
			setSelectedIcon(null);
			setDisabledIcon(null);
			return;
		}

		setIcon(adaptIconForBackground(baseIcon, normalBg));
		setSelectedIcon(adaptIconForBackground(baseIcon, PosTheme.CATEGORY_SELECTED_BG));
		setDisabledIcon(createDisabledIcon(baseIcon));
	}

	/**
	 * Returns an empty string when both texts are null or blank.
	 */
	private String resolveCategoryKey() {
		if (lang1Text != null && !lang1Text.trim().isEmpty()) {
			return normalizeCategoryKey(lang1Text);
		}

		String text = getText();
		if (text != null && !text.trim().isEmpty()) {
			return normalizeCategoryKey(text);
		}
		return "";
	}

	/**
	 * Strips tags and &nbsp;, collapses whitespace and upper-cases in ENGLISH so keys do not
	 * depend on the default locale. For example, "<html>Epicerie<br>Tax</html>" becomes "EPICERIE
	 * TAX".
	 */
	private String normalizeCategoryKey(String value) {
		String normalized = value
				.replaceAll("<[^>]+>", " ")
				.replace("&nbsp;", " ")
				.replace('\n', ' ')
				.replace('\r', ' ')
				.trim();
		normalized = normalized.replaceAll("\\s+", " ");
		return normalized.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * The mapped file wins; if it is missing or unreadable, the generated variants are tried in
	 * order and the first that loads is used.
	 */
	private ImageIcon loadMappedIcon(String categoryKey) {
		String iconPath = ICON_PATHS.get(categoryKey);
		if (iconPath != null) {
			ImageIcon icon = loadResourceIcon(iconPath);
			if (icon != null) {
				return icon;
			}
		}
		for (String candidate : buildResourceFileCandidates(categoryKey)) {
			ImageIcon icon = loadResourceIcon(candidate);
			if (icon != null) {
				return icon;
			}
		}
		return null;
	}

	/**
	 * A missing resource, an unreadable image or any read exception all yield null.
	 */
	private ImageIcon loadResourceIcon(String resourceFileName) {
		URL url = getClass().getResource("/org/fentaro/client/resource/img/pim/".concat(resourceFileName));
		if (url == null) {
			return null;
		}
		try {
			BufferedImage image = ImageIO.read(url);
			if (image == null) {
				return null;
			}
			return scaleIcon(new ImageIcon(image), ICON_SIZE, ICON_SIZE);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * For "EPICERIE TAX" the names include "EPICERIE TAX.png", "EPICERIETAX.png",
	 * "EPICERIE_TAX.png", "EPICERIE-TAX.png", "Epicerie Tax.png" and so on, up to 40. The
	 * LinkedHashSet drops repeats while keeping order, so a one-word key like "BIERE" gives only
	 * "BIERE" and "Biere" per extension, 10 names in all.
	 */
	private String[] buildResourceFileCandidates(String categoryKey) {
		String compact = categoryKey.replaceAll("\\s+", "");
		String underscored = categoryKey.replace(' ', '_');
		String hyphenated = categoryKey.replace(' ', '-');
		String titleCase = toTitleCase(categoryKey);
		String titleCaseCompact = titleCase.replaceAll("\\s+", "");
		String titleCaseUnderscored = titleCase.replace(' ', '_');
		String titleCaseHyphenated = titleCase.replace(' ', '-');
		LinkedHashSet<String> candidates = new LinkedHashSet<>();
		for (String ext : ICON_EXTENSIONS) {
			candidates.add(categoryKey + ext);
			candidates.add(compact + ext);
			candidates.add(underscored + ext);
			candidates.add(hyphenated + ext);
			candidates.add(titleCase + ext);
			candidates.add(titleCaseCompact + ext);
			candidates.add(titleCaseUnderscored + ext);
			candidates.add(titleCaseHyphenated + ext);
		}
		return candidates.toArray(new String[0]);
	}

	/**
	 * Lower-cases in English, upper-cases the first letter of each word and joins the words with
	 * single spaces; for example "EPICERIE TAX" becomes "Epicerie Tax".
	 */
	private String toTitleCase(String value) {
		StringBuilder sb = new StringBuilder();
		for (String part : value.toLowerCase(Locale.ENGLISH).split("\\s+")) {
			if (part.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(Character.toUpperCase(part.charAt(0)));
			if (part.length() > 1) {
				sb.append(part.substring(1));
			}
		}
		return sb.toString();
	}

	/**
	 * Keeps the aspect ratio and centres the image: a 64x32 source in 42x42 gives scale 0.65625, a
	 * 42x21 image, and offsets x=0, y=10, with transparent padding around it.
	 */
	private ImageIcon scaleIcon(ImageIcon imageIcon, int width, int height) {
		int sourceWidth = imageIcon.getIconWidth();
		int sourceHeight = imageIcon.getIconHeight();
		if (sourceWidth <= 0 || sourceHeight <= 0) {
			return imageIcon;
		}

		double scale = Math.min(width / (double) sourceWidth, height / (double) sourceHeight);
		int scaledWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
		int scaledHeight = Math.max(1, (int) Math.round(sourceHeight * scale));

		BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = canvas.createGraphics();
		try {
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int x = (width - scaledWidth) / 2;
			int y = (height - scaledHeight) / 2;
			g2.drawImage(imageIcon.getImage(), x, y, scaledWidth, scaledHeight, null);
		} finally {
			g2.dispose();
		}
		return new ImageIcon(canvas);
	}

	/**
	 * The icon is tinted only when the readable text colour for bg is white; otherwise the
	 * original is returned unchanged.
	 */
	private Icon adaptIconForBackground(ImageIcon originalIcon, Color bg) {
		Color targetColor = PosTheme.readableTextColor(bg);
		if (!Color.WHITE.equals(targetColor)) {
			return originalIcon;
		}
		return tintIcon(originalIcon, targetColor);
	}

	/**
	 * Redraws the icon at 40% opacity on a transparent image.
	 */
	private Icon createDisabledIcon(ImageIcon originalIcon) {
		int width = originalIcon.getIconWidth();
		int height = originalIcon.getIconHeight();
		if (width <= 0 || height <= 0) {
			return originalIcon;
		}

		BufferedImage disabled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = disabled.createGraphics();
		try {
			g2.setComposite(AlphaComposite.SrcOver.derive(0.4f));
			g2.drawImage(originalIcon.getImage(), 0, 0, width, height, null);
		} finally {
			g2.dispose();
		}
		return new ImageIcon(disabled);
	}

	/**
	 * SrcIn keeps the icon's alpha and replaces every visible pixel with the tint colour, which
	 * gives a solid silhouette.
	 */
	private Icon tintIcon(ImageIcon originalIcon, Color tintColor) {
		int width = originalIcon.getIconWidth();
		int height = originalIcon.getIconHeight();
		if (width <= 0 || height <= 0) {
			return originalIcon;
		}

		BufferedImage tinted = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = tinted.createGraphics();
		try {
			g2.drawImage(originalIcon.getImage(), 0, 0, width, height, null);
			g2.setComposite(AlphaComposite.SrcIn);
			g2.setColor(tintColor);
			g2.fillRect(0, 0, width, height);
		} finally {
			g2.dispose();
		}
		return new ImageIcon(tinted);
	}
}
