package org.fentaro.client.platform.bar.uibeans;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.model.Dish;

/**
 * Menu tile button for the POS touch grid.
 *
 * <p>Render pipeline (per paint):</p>
 * <ol>
 *   <li>Fill solid status {@code background}</li>
 *   <li>Overlay a subtle alpha layer (stronger on pressed, weaker on hover)</li>
 *   <li>Always draw the item name</li>
 *   <li>When the mouse is not hovering: draw the tile image on the right, "contain-fit", and
 *       vertically centered</li>
 * </ol>
 *
 * <p><b>Image source</b>: The image key used by this button is the dish language slot
 * {@code getLanguage(0)}. That key is used to look up the image in {@link MenuImageCache}.
 * Once the image has been loaded, the next repaint draws it.</p>
 *
 * <p><b>Lazy painting</b>: {@link #checkedImageOnce} ensures the image is requested only once
 * per bound dish.</p>
 */
public class MenuButton extends JButton implements ISButton{
	
	int dspIndex =0;// 0 1 2...->index of dshAry
	private Dish dish;
	private SamActionListener samListener;

	/**
	 * Trimmed language slot 0 of the bound dish. It is "" when there is no dish or the lookup
	 * throws. Async results are compared against it to drop stale ones.
	 */
	private String imageCodeKey;
	private BufferedImage cachedImage;
	/**
	 * True once an image has been fetched or requested for the current binding. setDish resets it.
	 */
	private boolean checkedImageOnce;

	// Image padding.
	private static final int IMG_RIGHT_PADDING = 6;
	private static final int IMG_TOP_BOTTOM_PADDING = 2;

	public MenuButton(int dspIndex) {
		super();
		Color bg = BarOption.getBK("Dish");
		// Fallback tile color when no "Dish" option is set.
		if (bg == null) bg = new Color(0xEEF4DC);
		this.setBackground(bg);
		this.setBorder(BorderFactory.createLineBorder(new Color(0xA9B88D)));
		this.setFont(BarOption.getMenuCustFont());
		this.setFocusable(false);
		// paintComponent fills the whole tile itself, so Swing's own background and content fill
		// are turned off.
		this.setOpaque(false);
		this.setContentAreaFilled(false);
		this.setBorderPainted(true);
		this.dspIndex = dspIndex;
		this.setRolloverEnabled(true);

		// Repaint on enter and exit so the image hides and reappears as soon as hover changes.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				repaint();
			}
			@Override
			public void mouseExited(MouseEvent e) {
				repaint();
			}
		});
	}
	/**
	 * Plays the key sound before delegating. Each registered listener gets its own wrapper.
	 */
	private ActionListener wrap(ActionListener l) {
		return new ActionListener() {
			@Override public void actionPerformed(ActionEvent ev) {
				ButtonUtil.getInstance().playMechanicalKeySound();
				l.actionPerformed(ev);
			}
		};
	}
	@Override
	public void addActionListener(ActionListener l) {
		super.addActionListener(wrap(l));
	}

	 /**
	  * Keeps the SAM listener and binds it to this button before adding it wrapped.
	  */
	 public void addActionListener(SamActionListener actionListener) 
	    { 
		samListener = actionListener;
	    samListener.setSourceBtn(this);
	    super.addActionListener(wrap(actionListener));
	    }
	public int getDspIndex() {
		return dspIndex;
	}

	public Dish getDish() {
		return dish;
	}

	/**
	 * Dish setter with image preloading enabled by default.
	 *
	 * @param dish      Binding dish, may be null (empty slot).
	 */
	public void setDish(Dish dish) {
		setDish(dish, true);
	}

	/**
	 * Bind {@link Dish} and reset MenuButton's image state.
	 * When preloadImage=true: fetch the menu image from {@link MenuImageCache} right away.
	 */
	public void setDish(Dish dish, boolean preloadImage) {
		this.dish = dish;

		// Invalidate asynchronous requests with old image codeKey (avoid overwriting after binding to a new dish).
		String code = null;
		try {
			if (dish != null) code = dish.getLanguage(0);
		} catch (Exception e) {
			// Fall back to an empty key.
			code = null;
		}
		imageCodeKey = (code == null) ? "" : code.trim();

		// Reset image state even if the same dish is bound again.
		cachedImage = null;
		checkedImageOnce = false;

		// With preloading off or an empty key, nothing is fetched here. The first paint issues the
		// async request instead.
		if (preloadImage && imageCodeKey != null && imageCodeKey.length() > 0) {
			// Fetch the image up front.
			BufferedImage img = MenuImageCache.getImage(imageCodeKey);
			cachedImage = img;
			checkedImageOnce = true;
		}
		repaint();
	}


	@Override
	public void setText(String text) {
		super.setText(normalizeBtnText(text));
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Work on a copy of the graphics context.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			int w = getWidth();
			int h = getHeight();

			// Requests the image at most once per binding. The callback applies the result on the
			// event thread.
			if (!checkedImageOnce) {
				checkedImageOnce = true;
				final String requestedCode = imageCodeKey;
				MenuImageCache.loadImageAsync(requestedCode, img ->
					SwingUtilities.invokeLater(() -> {
						// The button may have been rebound while loading. A result for an older
						// key is dropped.
						if (requestedCode.equals(imageCodeKey)) {
							cachedImage = img;
							repaint();
						}
					}));
			}

			// 1) Check whether image exists.
			boolean hasImage = (cachedImage != null);
			// Hide image on hover.
			boolean hideImage = getModel().isRollover();
			boolean showImage = hasImage && !hideImage;

			// 2) Solid background.
			g2.setColor(getBackground());
			g2.fillRect(0, 0, w, h);

			// 3) Alpha overlay layer.
			int alpha = 60;
			if (getModel().isPressed() || getModel().isArmed()) alpha = 90;
			// The hover check runs last, so a press while hovering uses 30, not 90.
			if (hideImage) alpha = 30;
			Color base = Color.BLACK;
			g2.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha));
			g2.fillRect(0, 0, w, h);

			// 4) Draw name/text (centered)
			paintTextPlain(g2);

			// 5) Drawing pictures if showImage
			if (showImage) {
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


				Insets ins = getInsets();

				int cx = ins.left;
				int cy = ins.top;
				// At least 1 px, so a tiny or unsized button still yields a positive scale.
				int cw = Math.max(1, w - ins.left - ins.right);
				int ch = Math.max(1, h - ins.top - ins.bottom);

				Composite old = g2.getComposite();
				// The image is drawn after the name at 90% opacity. Where they overlap, the image
				// mostly covers the text.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.90f));
				drawContainRightImage(g2, cachedImage, cx, cy, cw, ch);
				g2.setComposite(old);			}
			
			paintBorder(g2);

		} finally {
			g2.dispose();
		}
	}
	/**
	 * Draws the lines produced by normalizeBtnText, each centered, inside the insets shrunk by 6
	 * px at the sides and 4 px at top and bottom. Math.max(0, ...) pins overflowing text to the
	 * left and top edges. For example, h=60 with two 16 px lines gives totalH 32 and a top offset
	 * of 14.
	 */
	private void paintTextPlain(Graphics2D g2) {
		String text = getText();
		if (text == null || text.isEmpty()) return;

		Insets ins = getInsets();
		int x = ins.left + 6;
		int y = ins.top + 4;
		int w = getWidth() - ins.left - ins.right - 12;
		int h = getHeight() - ins.top - ins.bottom - 8;

		g2.setFont(getFont());
		FontMetrics fm = g2.getFontMetrics();
		String[] lines = text.split("\n");
		int lineH = fm.getHeight();
		int totalH = lineH * lines.length;
		int yy = y + Math.max(0, (h - totalH) / 2) + fm.getAscent();

		g2.setColor(Color.BLACK);


		for (String line : lines) {
			if (line == null) line = "";
			line = line.trim();
			int xx = x + Math.max(0, (w - fm.stringWidth(line)) / 2);

			g2.drawString(line, xx, yy);


			yy += lineH;
		}
	}
	private void paintTextWithShadowOnly(Graphics2D g2) {
		String text = getText();
		if (text == null || text.isEmpty()) return;

		Insets ins = getInsets();
		int x = ins.left + 6;
		int y = ins.top + 4;
		int w = getWidth() - ins.left - ins.right - 12;
		int h = getHeight() - ins.top - ins.bottom - 8;

		g2.setFont(getFont());
		FontMetrics fm = g2.getFontMetrics();
		String[] lines = text.split("\n");
		int lineH = fm.getHeight();
		int totalH = lineH * lines.length;
		int yy = y + Math.max(0, (h - totalH) / 2) + fm.getAscent();

		g2.setColor(new Color(0, 0, 0));

		for (String line : lines) {
			if (line == null) line = "";
			line = line.trim();
			int xx = x + Math.max(0, (w - fm.stringWidth(line)) / 2);

			g2.drawString(line, xx, yy);


			yy += lineH;
		}
	}



	private void drawCoverImage(Graphics2D g2, BufferedImage img, int x, int y, int w, int h) {
		int iw = img.getWidth(), ih = img.getHeight();
		if (iw <= 0 || ih <= 0) return;

		double scale = Math.max((double) w / iw, (double) h / ih);
		int dw = (int) Math.round(iw * scale);
		int dh = (int) Math.round(ih * scale);
		int dx = x + (w - dw) / 2;
		int dy = y + (h - dh) / 2;

		g2.drawImage(img, dx, dy, dw, dh, null);
	}
	/**
	 * Null or blank input becomes "". Tags are stripped only when the text starts with "<html" in
	 * any case. Entities are decoded for every text.
	 */
	private String normalizeBtnText(String s) {
		if (s == null) return "";
		String t = s.trim();
		if (t.length() == 0) return "";

		// strip html contain <br> /<center> etc.
		String low = t.toLowerCase();
		if (low.startsWith("<html")) {
			// <br> is turned into a newline before the generic tag strip, which would otherwise
			// delete it. The newline is what makes the text split into lines.
			t = t.replaceAll("(?i)<br\\s*/?>", "\n");
			t = t.replaceAll("(?i)</?center>", "");
			t = t.replaceAll("(?i)</?html>", "");
			t = t.replaceAll("(?i)<[^>]+>", "");
		}

		// Decode a few simple HTML entities.
		t = t.replace("&nbsp;", " ");
		t = t.replace("&amp;", "&");
		t = t.replace("&lt;", "<");
		t = t.replace("&gt;", ">");

		return t.trim();
	}
	private void paintTextWithShadow(Graphics2D g2) {
		String text = getText();
		if (text == null || text.length() == 0) return;

		Insets ins = getInsets();
		int x = ins.left + 4;
		int y = ins.top + 2;
		int w = getWidth() - ins.left - ins.right - 8;
		int h = getHeight() - ins.top - ins.bottom - 4;

		g2.setFont(getFont());
		FontMetrics fm = g2.getFontMetrics();

		// Support \n: split multiple lines and draw in the center.
		String[] lines = text.split("\n");
		int lineH = fm.getHeight();
		int totalH = lineH * lines.length;
		int yy = y + Math.max(0, (h - totalH) / 2) + fm.getAscent();

		// Shadow/contour color.
		Color stroke = new Color(255, 255, 255, 170);
		Color ink = new Color(0, 0, 0, 220);

		for (String line : lines) {
			if (line == null) line = "";
			line = line.trim();
			int xx = x + Math.max(0, (w - fm.stringWidth(line)) / 2);

			// 1) Draw a slight outline around the glyph
			g2.setColor(stroke);
			g2.drawString(line, xx - 1, yy);
			g2.drawString(line, xx + 1, yy);
			g2.drawString(line, xx, yy - 1);
			g2.drawString(line, xx, yy + 1);

			// 2) drawing the body
			g2.setColor(ink);
			g2.drawString(line, xx, yy);

			yy += lineH;
		}
	}

	private Color softenColor(Color base) {
		if (base == null) return Color.GRAY;
		float[] hsb = Color.RGBtoHSB(base.getRed(), base.getGreen(), base.getBlue(), null);
		// Reduce saturation and slightly raise brightness.
		float sat = hsb[1] * 0.70f;
		if (sat < 0f) sat = 0f;
		if (sat > 1f) sat = 1f;
		float bri = hsb[2] * 1.03f;
		if (bri < 0f) bri = 0f;
		if (bri > 1f) bri = 1f;
		return Color.getHSBColor(hsb[0], sat, bri);
	}
	/**
	 * Contain-fit: the smaller scale makes the whole image fit. The image is right-aligned and
	 * vertically centered. For example, a 120x60 area with a 40x80 image gives scale 0.75, a 30x60
	 * image, dx = x+90 and dy = y.
	 */
	private void drawContainRightImage(Graphics2D g2, BufferedImage img, int x, int y, int w, int h) {
		int iw = img.getWidth(), ih = img.getHeight();
		if (iw <= 0 || ih <= 0) return;

		double scale = Math.min((double) w / iw, (double) h / ih);
		if (scale <= 0) return;

		int dw = Math.max(1, (int) Math.round(iw * scale));
		int dh = Math.max(1, (int) Math.round(ih * scale));

		int dx = x + (w - dw);
		int dy = y + (h - dh) / 2;
		// The clamps keep the image inside the area after rounding.
		if (dx < x) dx = x;
		if (dy < y) dy = y;
		if (dx + dw > x + w) dx = x + w - dw;
		if (dy + dh > y + h) dy = y + h - dh;

		g2.drawImage(img, dx, dy, dw, dh, null);
	}

	/**
	 * Menu buttons are not copied, so this always returns null.
	 */
	@Override
	public JComponent clone(){
		return null;
	}
}
