/*
 * Swing component that draws a list of WeeklySalesDAO.Point values as a line chart, one
 * fixed-width column per point, meant to sit inside a horizontally scrolling JScrollPane. The
 * column width is chosen from the point count whenever data is set, and getPreferredSize grows
 * with it. The vertical scale comes from getMaxVal, getAxisTickStep and getAxisMaxValue, which
 * both the gridlines and the point heights use. Dragging with the mouse scrolls the viewport, but
 * only after scrollToLatest has stored the scroll pane.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class WeeklySalesPlotPanel extends JComponent {

    private List<WeeklySalesDAO.Point> data;
    private int stepPx = 28;      // column width in pixels
    private int padLeft = 12;
    private int padRight = 18;
    private int padTop = 18;
    private int padBottom = 50;

    // Drag-to-scroll support
    private Point lastDrag;
    /**
     * Set only by scrollToLatest; until then drags change the cursor but scroll nothing.
     */
    private JScrollPane hostScrollPane;

    public WeeklySalesPlotPanel(List<WeeklySalesDAO.Point> data) {
        this.data = (data == null ? Collections.emptyList() : data);
        // Overwrites the initial stepPx, so the field's starting value is never used for drawing.
        autoStepByCount();

        final MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Screen coordinates: the panel moves under the mouse as the view scrolls.
                lastDrag = e.getLocationOnScreen();
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                lastDrag = null;
                setCursor(Cursor.getDefaultCursor());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (hostScrollPane == null || lastDrag == null) return;

                Point p = e.getLocationOnScreen();
                int dx = p.x - lastDrag.x;

                JViewport vp = hostScrollPane.getViewport();
                Point vpp = vp.getViewPosition();

                // Drag right -> move viewport left; drag left -> move viewport right
                int newX = vpp.x - dx;

                // The view is clamped between the left edge and the point where its right edge
                // meets the panel's right edge: a 1000 px panel in a 400 px viewport allows
                // 0..600.
                int maxX = Math.max(0, getWidth() - vp.getExtentSize().width);
                if (newX < 0) newX = 0;
                if (newX > maxX) newX = maxX;

                vp.setViewPosition(new Point(newX, vpp.y));
                // Storing the current point makes each event move the view by the distance since
                // the previous event, not since the press.
                lastDrag = p;
            }
        };

        addMouseListener(ma);
        addMouseMotionListener(ma);

        setOpaque(true);
    }

    public void setData(List<WeeklySalesDAO.Point> newData) {
        this.data = (newData == null ? Collections.emptyList() : newData);
        autoStepByCount();
    }

    /**
     * Fewer points get wider columns: 30 or fewer use 40 px, up to 60 use 32 px, more use 24 px.
     */
    private void autoStepByCount() {
        int n = (data == null ? 0 : data.size());

        if (n <= 30) stepPx = 40;
        else if (n <= 60) stepPx = 32;
        else stepPx = 24;
    }

    /**
     * Scroll viewport to the most recent part of the chart (right side).
     */
    public void scrollToLatest(JScrollPane sp) {
        // Uses the current width, so before the panel has been laid out the width is zero and the
        // view stays at the left edge.
        this.hostScrollPane = sp;
        JViewport vp = sp.getViewport();
        int maxX = Math.max(0, getWidth() - vp.getExtentSize().width);
        vp.setViewPosition(new Point(maxX, 0));
    }

    /**
     * Never below 1, so later divisions by the axis maximum are safe even for empty data or
     * all-zero or negative quantities.
     */
    public int getMaxVal() {
        if (data == null || data.isEmpty()) return 1;
        int max = 0;
        for (WeeklySalesDAO.Point point : data) {
            max = Math.max(max, point.qty);
        }
        return Math.max(1, max);
    }

    /**
     * Aims for about five gridline intervals: a maximum of 23 gives step ceil(4.6) = 5, while
     * maxima up to 5 use step 1.
     */
    public int getAxisTickStep() {
        int maxVal = getMaxVal();
        if (maxVal <= 5) return 1;
        return Math.max(1, (int) Math.ceil(maxVal / 5.0));
    }

    /**
     * Rounds the maximum up to a whole number of steps: 23 with step 5 becomes 25, so the highest
     * point sits just below the top line.
     */
    public int getAxisMaxValue() {
        int maxVal = getMaxVal();
        int step = getAxisTickStep();
        return Math.max(step, (int) Math.ceil((double) maxVal / step) * step);
    }

    /**
     * With maximum 23 this is 25 / 5 = 5 intervals, drawn as six horizontal lines.
     */
    public int getAxisTickCount() {
        return Math.max(1, getAxisMaxValue() / getAxisTickStep());
    }

    public int getPadTop() {
        return padTop;
    }

    public int getPadBottom() {
        return padBottom;
    }

    @Override
    public Dimension getPreferredSize() {
        // Width fits one column per point plus padding, with at least one column for empty data;
        // height is fixed at 380 px.
        int n = Math.max(1, data == null ? 0 : data.size());
        int w = padLeft + padRight + n * stepPx;
        int h = 380;
        return new Dimension(w, h);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Background
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, getWidth(), getHeight());

            if (data == null || data.isEmpty()) {
                g2.setColor(Color.GRAY);
                g2.drawString("No data.", 10, 30);
                return;
            }

            int w = getWidth();
            int h = getHeight();

            int plotX0 = padLeft;
            int plotY0 = padTop;
            int plotW = w - padLeft - padRight;
            int plotH = h - padTop - padBottom;
            int axisMaxVal = getAxisMaxValue();

            // Frame
            g2.setColor(new Color(210, 210, 210));
            g2.drawRect(plotX0, plotY0, plotW, plotH);

            int ticks = getAxisTickCount();
            g2.setColor(new Color(230, 230, 230));
            for (int i = 0; i <= ticks; i++) {
                // Lines are spaced evenly from top to bottom of the plot area, so each interval
                // covers one tick step of quantity.
                int y = plotY0 + (plotH * i) / ticks;
                g2.drawLine(plotX0, y, plotX0 + plotW, y);
            }

            int n = data.size();

            // Data line
            int prevX = -1, prevY = -1;
            g2.setColor(new Color(30, 120, 220));

            for (int i = 0; i < n; i++) {
                WeeklySalesDAO.Point p = data.get(i);

                int x = plotX0 + i * stepPx;
                // Quantity 0 maps to the bottom edge and the axis maximum to the top: with a 312
                // px plot and axis maximum 25, a value of 5 sits 62 px above the bottom.
                int y = plotY0 + plotH - (int) Math.round((p.qty * 1.0 / axisMaxVal) * plotH);

                if (i > 0) {
                    g2.drawLine(prevX, prevY, x, y);
                }

                g2.fillOval(x - 3, y - 3, 6, 6);

                prevX = x;
                prevY = y;

                // Label (avoid overcrowding)
                int labelStep = Math.max(1, n / 10);
                if (i == 0 || i == n - 1 || (i % labelStep == 0)) {
                    g2.setColor(Color.DARK_GRAY);
                    String lbl = p.label;
                    int sw = g2.getFontMetrics().stringWidth(lbl);
                    g2.drawString(lbl, x - sw / 2, plotY0 + plotH + 18);
                    // Resets the line colour so the next segment is not drawn in the label colour.
                    g2.setColor(new Color(30, 120, 220));
                }
            }

            // Hint
            g2.setColor(Color.GRAY);
            // The drag hint is drawn inside the bottom padding, below the labels.
            g2.drawString("拖拽：向右=更早，向左=更晚（到最新周期会停止）", plotX0, h - 10);
        } finally {
            g2.dispose();
        }
    }
}
