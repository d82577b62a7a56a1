/*
 * Draws a line chart of weekly sales quantities, one line per product series, wide enough to
 * scroll horizontally at a fixed pixel step per week. The step is picked from the point count on
 * construction and on setSeries, and the first series supplies the week count and the labels. The
 * vertical scale runs from getMaxVal through getAxisTickStep and getAxisMaxValue; these are public
 * so a separate axis panel can compute the same ticks. Colours follow the product name with sizes
 * stripped, and line width follows the parsed volume. Drag scrolling works only after
 * scrollToLatest has stored the scroll pane.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class CategoryWeeklySalesPlotPanel extends JComponent {
    /**
     * Ten colours; colorFor picks one by hashing the size-stripped product name, so unrelated
     * products can share a colour.
     */
    private static final Color[] SERIES_COLORS = {
            new Color(0xC0392B), new Color(0x27AE60), new Color(0xF1C40F), new Color(0xE67E22),
            new Color(0x2980B9), new Color(0x8E44AD), new Color(0x16A085), new Color(0xD35400),
            new Color(0x2C3E50), new Color(0x7F8C8D)
    };
    /**
     * Matches a volume in litres such as "1.5L" or "2 L"; extractLitres parses group 1 as the
     * number, and typeKey removes the whole match.
     */
    private static final Pattern LITRE_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*L\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a whole-number millilitre volume such as "330ML"; extractLitres divides group 1 by
     * 1000.
     */
    private static final Pattern ML_PATTERN = Pattern.compile("(\\d+)\\s*ML\\b", Pattern.CASE_INSENSITIVE);

    private List<WeeklySalesDAO.Series> series;

    /**
     * Horizontal pixels between consecutive weeks; autoStepByCount replaces this initial value in
     * the constructor.
     */
    private int stepPx = 28;

    private final int padLeft = 12;
    private final int padRight = 24;
    private final int padTop = 18;
    /**
     * Leaves room below the plot for the week labels, which are drawn 20 px under the plot area.
     */
    private final int padBottom = 76;
    /**
     * Space to the right of the plot reserved for the product legend.
     */
    private final int legendWidth = 220;

    /**
     * Last on-screen mouse position during a drag, null when no button is held.
     */
    private Point lastDrag;
    /**
     * Set by scrollToLatest; drag scrolling does nothing while it is null.
     */
    private JScrollPane hostScrollPane;

    public CategoryWeeklySalesPlotPanel(List<WeeklySalesDAO.Series> series) {
        // A null list is stored as an empty one, which paints the no-data message.
        this.series = series == null ? Collections.emptyList() : series;
        autoStepByCount();
        installDragScroll();
        setOpaque(true);
    }

    public void setSeries(List<WeeklySalesDAO.Series> newSeries) {
        this.series = newSeries == null ? Collections.emptyList() : newSeries;
        autoStepByCount();
    }

    private void installDragScroll() {
        MouseAdapter ma = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Screen coordinates: the panel moves under the mouse as the view scrolls.
                lastDrag = e.getLocationOnScreen();
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }
            @Override public void mouseReleased(MouseEvent e) {
                lastDrag = null;
                setCursor(Cursor.getDefaultCursor());
            }
            @Override public void mouseDragged(MouseEvent e) {
                if (hostScrollPane == null || lastDrag == null) return;
                // Screen delta since the last event; dragging right by 40 px moves the view 40 px
                // left, toward earlier weeks.
                int dx = e.getXOnScreen() - lastDrag.x;
                JViewport vp = hostScrollPane.getViewport();
                Point pos = vp.getViewPosition();
                // The view position is clamped to 0..(panel width - viewport width); when the
                // panel is narrower than the viewport the upper bound is negative, and max then
                // yields 0.
                int newX = Math.max(0, Math.min(
                        CategoryWeeklySalesPlotPanel.this.getWidth() - vp.getExtentSize().width,
                        pos.x - dx));
                vp.setViewPosition(new Point(newX, pos.y));
                // Resetting the reference point on each event makes the scroll follow incremental
                // movement rather than the total drag distance.
                lastDrag = e.getLocationOnScreen();
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    /**
     * Fewer weeks get wider spacing: 30 or fewer points use 42 px, up to 60 use 34 px, and more
     * use 26 px.
     */
    private void autoStepByCount() {
        int n = getPointCount();
        if (n <= 30) stepPx = 42;
        else if (n <= 60) stepPx = 34;
        else stepPx = 26;
    }

    /**
     * Only the first series is counted, so every series is taken to cover the same weeks.
     */
    private int getPointCount() {
        if (series == null || series.isEmpty()) return 0;
        return series.get(0).points.size();
    }

    @Override
    public Dimension getPreferredSize() {
        // Width is the padding plus a 220 px legend plus one step per point, so 52 points at 34 px
        // give 12+24+220+1768 = 2024 px; height is fixed at 430. An empty chart still reserves one
        // step.
        int n = Math.max(1, getPointCount());
        return new Dimension(padLeft + padRight + 220 + (n * stepPx), 430);
    }

    /**
     * Stores the scroll pane for drag scrolling and shows the right end, where the latest weeks
     * are. It uses the current width, so before the panel is laid out (width 0) the view stays at
     * 0.
     */
    public void scrollToLatest(JScrollPane sp) {
        this.hostScrollPane = sp;
        JViewport vp = sp.getViewport();
        int maxX = Math.max(0, getWidth() - vp.getExtentSize().width);
        vp.setViewPosition(new Point(maxX, 0));
    }

    /**
     * Largest quantity over all points of all series, at least 1, so later divisions by the axis
     * maximum never hit zero.
     */
    public int getMaxVal() {
        int max = 0;
        if (series != null) {
            for (WeeklySalesDAO.Series s : series) {
                for (WeeklySalesDAO.Point p : s.points) max = Math.max(max, p.qty);
            }
        }
        return Math.max(1, max);
    }

    /**
     * Aims at about five intervals: a maximum of 23 gives ceil(4.6) = 5, and maxima up to 5 use a
     * step of 1.
     */
    public int getAxisTickStep() {
        int maxVal = getMaxVal();
        if (maxVal <= 5) return 1;
        return Math.max(1, (int) Math.ceil(maxVal / 5.0));
    }

    /**
     * Rounds the maximum up to a multiple of the step, so 23 with step 5 gives 25 and the top grid
     * line sits at or above every point.
     */
    public int getAxisMaxValue() {
        int maxVal = getMaxVal();
        int step = getAxisTickStep();
        return Math.max(step, ((int) Math.ceil(maxVal / (double) step)) * step);
    }

    /**
     * Number of intervals between grid lines; 25 / 5 = 5 gives six lines including the top and
     * bottom.
     */
    public int getAxisTickCount() {
        return Math.max(1, getAxisMaxValue() / getAxisTickStep());
    }

    public int getPadTop() { return padTop; }
    public int getPadBottom() { return padBottom; }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Painting on a copy that is disposed in finally keeps the antialiasing hint, colours and
        // strokes from carrying over into the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, getWidth(), getHeight());

            if (series == null || series.isEmpty()) {
                g2.setColor(Color.GRAY);
                g2.drawString("No sales data for this category.", 16, 32);
                return;
            }

            int plotX0 = padLeft;
            int plotY0 = padTop;
            // The legend width is taken off the plot width, and the legend is drawn 14 px to the
            // right of the plot.
            int plotW = getWidth() - padLeft - padRight - legendWidth;
            int plotH = getHeight() - padTop - padBottom;

            int axisMaxVal = getAxisMaxValue();

            g2.setColor(new Color(210, 210, 210));
            g2.drawRect(plotX0, plotY0, plotW, plotH);

            int ticks = getAxisTickCount();
            g2.setColor(new Color(230, 230, 230));
            for (int i = 0; i <= ticks; i++) {
                // Grid lines are spaced by integer division of the plot height, the same formula
                // the axis panel uses, so its labels line up.
                int y = plotY0 + (plotH * i / ticks);
                g2.drawLine(plotX0, y, plotX0 + plotW, y);
            }

            for (WeeklySalesDAO.Series s : series) {
                drawSeries(g2, s, plotX0, plotY0, plotH, axisMaxVal);
            }

            // Labels and legend are drawn after the series so the lines do not cover them.
            drawLabels(g2, plotX0, plotY0, plotH);
            drawLegend(g2, plotX0 + plotW + 14, plotY0);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Points are placed left to right at stepPx intervals whatever the plot width; each is joined
     * to the previous one and marked with a 6 px dot.
     */
    private void drawSeries(Graphics2D g2, WeeklySalesDAO.Series s, int plotX0, int plotY0, int plotH, int axisMaxVal) {
        int prevX = -1;
        int prevY = -1;
        g2.setColor(colorFor(s.productName));
        g2.setStroke(new BasicStroke(strokeFor(s.productName), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < s.points.size(); i++) {
            WeeklySalesDAO.Point p = s.points.get(i);
            int x = plotX0 + i * stepPx;
            // Quantity scales linearly up from the bottom edge: qty 10 on an axis maximum of 25
            // with plotH 336 gives round(0.4*336) = 134, so y = 18 + 336 - 134 = 220.
            int y = plotY0 + plotH - (int) Math.round((p.qty * 1.0 / axisMaxVal) * plotH);
            if (i > 0) g2.drawLine(prevX, prevY, x, y);
            g2.fillOval(x - 3, y - 3, 6, 6);
            prevX = x;
            prevY = y;
        }
    }

    /**
     * The first series' labels are drawn centred under their points.
     */
    private void drawLabels(Graphics2D g2, int plotX0, int plotY0, int plotH) {
        List<WeeklySalesDAO.Point> points = series.get(0).points;
        int n = points.size();
        // About ten labels: with 52 points the step is 5, so indices 0, 5, ..., 50 are labelled,
        // plus the last index 51; the first and last are always labelled.
        int labelStep = Math.max(1, n / 10);
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(Color.DARK_GRAY);
        for (int i = 0; i < n; i++) {
            if (i != 0 && i != n - 1 && (i % labelStep != 0)) continue;
            String label = points.get(i).label;
            int x = plotX0 + i * stepPx;
            int sw = g2.getFontMetrics().stringWidth(label);
            g2.drawString(label, x - sw / 2, plotY0 + plotH + 20);
        }
    }

    private void drawLegend(Graphics2D g2, int x, int y) {
        FontMetrics fm = g2.getFontMetrics();
        int rowY = y + 14;
        g2.setColor(Color.DARK_GRAY);
        g2.drawString("Products", x, rowY);
        rowY += 18;
        // At most 18 products get a row, each with a sample of its line style and a trimmed name;
        // any beyond that are counted in a "+k more" line.
        for (int i = 0; i < series.size() && i < 18; i++) {
            WeeklySalesDAO.Series s = series.get(i);
            g2.setColor(colorFor(s.productName));
            g2.setStroke(new BasicStroke(strokeFor(s.productName), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.drawLine(x, rowY - 4, x + 28, rowY - 4);
            g2.setColor(Color.DARK_GRAY);
            // Names must fit the legend width minus the 36 px sample and a margin, 178 px.
            String name = trimToWidth(s.productName, fm, legendWidth - 42);
            g2.drawString(name, x + 36, rowY);
            rowY += 18;
        }
        if (series.size() > 18) {
            g2.setColor(Color.GRAY);
            g2.drawString("+" + (series.size() - 18) + " more", x + 36, rowY);
        }
    }

    /**
     * Drops one trailing character at a time until the text plus "..." fits, stopping at three
     * characters even if it still overflows; null becomes an empty string.
     */
    private String trimToWidth(String text, FontMetrics fm, int maxWidth) {
        if (text == null) return "";
        if (fm.stringWidth(text) <= maxWidth) return text;
        String out = text;
        while (out.length() > 3 && fm.stringWidth(out + "...") > maxWidth) out = out.substring(0, out.length() - 1);
        return out + "...";
    }

    private Color colorFor(String productName) {
        String key = typeKey(productName);
        int idx = Math.abs(key.hashCode()) % SERIES_COLORS.length;
        return SERIES_COLORS[idx];
    }

    /**
     * Strips volumes and pack counts so sizes of one product share a colour: "Cola 1.5L" and "COLA
     * 330ML" both become "COLA". If nothing is left, the original name is returned.
     */
    private String typeKey(String productName) {
        String s = productName == null ? "" : productName.toUpperCase(java.util.Locale.ENGLISH);
        s = LITRE_PATTERN.matcher(s).replaceAll("");
        s = ML_PATTERN.matcher(s).replaceAll("");
        // Removes pack sizes written like "6 X 330" or "6x330".
        s = s.replaceAll("\\b\\d+\\s*[Xx]\\s*\\d+\\b", "");
        s = s.replaceAll("\\s+", " ").trim();
        return s.isEmpty() ? productName : s;
    }

    /**
     * Thicker lines for larger volumes: "Water 5L" gives 4.0, while "330ML" is 0.33 L and gets the
     * thinnest line, 1.7; names without a volume also get 1.7.
     */
    private float strokeFor(String productName) {
        double litres = extractLitres(productName);
        if (litres >= 10.0) return 4.8f;
        if (litres >= 4.0) return 4.0f;
        if (litres >= 2.0) return 3.2f;
        if (litres >= 1.0) return 2.3f;
        return 1.7f;
    }

    /**
     * The litre form is tried before millilitres, and a parse failure falls through to the next
     * check; 0.0 comes back when neither yields a number.
     */
    private double extractLitres(String productName) {
        String s = productName == null ? "" : productName.toUpperCase(java.util.Locale.ENGLISH);
        Matcher l = LITRE_PATTERN.matcher(s);
        if (l.find()) {
            try { return Double.parseDouble(l.group(1)); } catch (Exception ignored) {}
        }
        Matcher ml = ML_PATTERN.matcher(s);
        if (ml.find()) {
            try { return Double.parseDouble(ml.group(1)) / 1000.0; } catch (Exception ignored) {}
        }
        return 0.0;
    }
}
