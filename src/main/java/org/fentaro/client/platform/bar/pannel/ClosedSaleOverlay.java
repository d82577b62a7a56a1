/*
 * Paints a translucent grey wash over a content container and, when a notice is set, a
 * word-wrapped rounded box of white text on top. The component refuses all hit tests and focus, so
 * input reaches the components underneath. The box is centred on noticeArea when that area lies
 * inside content and is at least 96 by 64, and on content otherwise. Each setter stores its value
 * and repaints.
 */
package org.fentaro.client.platform.bar.pannel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Area;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

final class ClosedSaleOverlay extends JComponent {
	/**
	 * Its bounds, converted into this component's coordinates, define the shaded region.
	 */
	private final Container content;
	private Component noticeArea;
	private String notice = "";

	ClosedSaleOverlay(Container content, Component noticeArea) {
		this.content = content;
		this.noticeArea = noticeArea;
		setOpaque(false);
		setFocusable(false);
		setRequestFocusEnabled(false);
	}

	void setNoticeArea(Component noticeArea) {
		this.noticeArea = noticeArea;
		repaint();
	}

	void setNotice(String notice) {
		this.notice = notice;
		repaint();
	}

	@Override
	public boolean contains(int x, int y) {
		// Reporting no point as inside lets mouse events fall through to the components beneath
		// the overlay.
		return false;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		// A copy is drawn on so the antialiasing hint and colours do not leak to other painting;
		// the finally block disposes it.
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Rectangle contentBounds = SwingUtilities.convertRectangle(content,
				new Rectangle(0, 0, content.getWidth(), content.getHeight()), this);
			Area overlay = new Area(contentBounds);

			g.setColor(new Color(55, 60, 65, 85));
			g.fill(overlay);
			// With a null or empty notice only the wash is painted.
			if (notice == null || notice.isEmpty())
				return;

			Component anchor = noticeArea != null && SwingUtilities.isDescendingFrom(noticeArea, content)
				&& noticeArea.getWidth() >= 96 && noticeArea.getHeight() >= 64 ? noticeArea : content;
			Rectangle area = SwingUtilities.convertRectangle(anchor,
				new Rectangle(0, 0, anchor.getWidth(), anchor.getHeight()), this);
			// The box is at most 560 wide with 16 pixels of margin on each side: a 400-wide anchor
			// gives 368. Below 64 the box is skipped.
			int width = Math.min(560, area.width - 32);
			if (width < 64)
				return;
			Font baseFont = UIManager.getFont("Label.font");
			if (baseFont == null)
				baseFont = new Font(Font.SANS_SERIF, Font.BOLD, 18);
			Font font = baseFont.deriveFont(Font.BOLD, 18f);
			AttributedString text = new AttributedString(notice);
			text.addAttribute(TextAttribute.FONT, font);
			LineBreakMeasurer measurer = new LineBreakMeasurer(text.getIterator(), g.getFontRenderContext());
			List<TextLayout> lines = new ArrayList<TextLayout>();
			float textHeight = 0;
			while (measurer.getPosition() < notice.length()) {
				// Lines wrap to the box width minus 32, leaving 16 pixels of padding on each side.
				TextLayout line = measurer.nextLayout(width - 32);
				lines.add(line);
				textHeight += line.getAscent() + line.getDescent() + line.getLeading() + 5;
			}
			// The extra 28 is 14 pixels of padding above and below, matching the first baseline at
			// y + 14.
			int height = (int) Math.ceil(textHeight) + 28;
			int x = area.x + (area.width - width) / 2;
			// The box is centred vertically but stays at least 8 pixels below the anchor's top,
			// even when the text is taller than the anchor.
			int y = area.y + Math.max(8, (area.height - height) / 2);
			g.setColor(new Color(35, 40, 45, 230));
			g.fillRoundRect(x, y, width, height, 16, 16);
			g.setColor(new Color(255, 211, 102));
			g.drawRoundRect(x, y, width, height, 16, 16);
			g.setColor(Color.WHITE);
			float baseline = y + 14;
			for (TextLayout line : lines) {
				// The baseline advances exactly as textHeight was summed, so the lines fill the
				// measured height.
				baseline += line.getAscent();
				line.draw(g, x + 16, baseline);
				baseline += line.getDescent() + line.getLeading() + 5;
			}
		} finally {
			g.dispose();
		}
	}
}
