/*
 * Line chart of quantity points, built to sit inside a JScrollPane and be dragged sideways. Its
 * preferred width is the point count times a per-point step chosen from that count, so long series
 * overflow the viewport, while the height stays fixed. Drag scrolling works only after
 * scrollToLatest has been called, because that call records the host scroll pane. Painting draws a
 * grid with five value ticks scaled to the largest quantity, then the points from left to right
 * with sparse labels.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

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

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class WeeklySalesChartPanel extends JComponent {
    /**
     * Never null after construction, because both the constructor and setData replace null with an
     * empty list.
     */
    private java.util.List<WeeklySalesDAO.Point> data;
    private int stepPx = 28;          // 每周占用像素，可按数量自动调整
    private int padLeft = 72;         // 加宽左内边距，为 Y 轴刻度腾出空间
    private int padRight = 18;
    private int padTop = 18;
    private int padBottom = 50;

    /**
     * Last pointer position in screen coordinates; it is null when no press is active, and drags
     * are then ignored.
     */
    private Point lastDrag;
    /**
     * Set only by scrollToLatest; until that call, dragging does nothing.
     */
    private JScrollPane hostScrollPane;

    public WeeklySalesChartPanel(List<WeeklySalesDAO.Point> data) {
        this.data = data == null ? Collections.<WeeklySalesDAO.Point>emptyList() : data;
        autoStepByCount();


        // 拖拽滚动
        MouseAdapter ma = new MouseAdapter() {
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
                // Dragging right gives a positive dx and moves the view left, toward earlier
                // points: a view at x=500 dragged 30px right goes to 470.
                int dx = p.x - lastDrag.x;
                JViewport vp = hostScrollPane.getViewport();
                Point vpp = vp.getViewPosition();
                int newX = vpp.x - dx;
                // The view is clamped to the range from 0 to width minus extent; a width of 2970
                // and an extent of 800 give maxX 2170.
                int maxX = Math.max(0, getWidth() - vp.getExtentSize().width);
                if (newX < 0) newX = 0;
                if (newX > maxX) newX = maxX;
                vp.setViewPosition(new Point(newX, vpp.y));
                // Updating lastDrag makes each event move the view by its own delta rather than by
                // the total since the press.
                lastDrag = p;
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
        setOpaque(true);
    }

    public void setData(List<WeeklySalesDAO.Point> newData) {
        this.data = (newData == null) ? Collections.<WeeklySalesDAO.Point>emptyList() : newData;
        autoStepByCount();
        // The width follows the point count, so the scroll pane lays the chart out again.
        revalidate();
        repaint();
    }

    private void autoStepByCount() {
        int n = (data == null ? 0 : data.size());
        // 30 points give 40px, 45 give 32, and 120 give 24, so 120 points yield a preferred width
        // of 72+18+120*24 = 2970.
        if (n <= 30) stepPx = 40;
        else if (n <= 60) stepPx = 32;
        else stepPx = 24;
    }

    /** 让视口定位到最右侧（最新周期） */
    public void scrollToLatest(JScrollPane sp) {
        this.hostScrollPane = sp;
        JViewport vp = sp.getViewport();
        // Uses the same clamp as dragging, so a chart narrower than the viewport stays at x=0.
        // getWidth is the laid-out width, so this must run after layout for the current data.
        int maxX = Math.max(0, getWidth() - vp.getExtentSize().width);
        vp.setViewPosition(new Point(maxX, 0));
    }

    @Override
    public Dimension getPreferredSize() {
        // An empty series still reserves one step and keeps a positive width: 0 points give
        // 72+18+40 = 130.
        int n = Math.max(1, data == null ? 0 : data.size());
        int w = padLeft + padRight + n * stepPx;
        int h = 380;
        return new Dimension(w, h);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Draws on a copy of the Graphics so the hint and colors stay local; the finally block
        // disposes the copy even on the early return when there is no data.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // 背景
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, getWidth(), getHeight());

            // 无数据占位
            if (data == null || data.isEmpty()) {
                g2.setColor(Color.GRAY);
                g2.drawString("No data.", 30, 40);
                return;
            }

            int w = getWidth(), h = getHeight();
            int plotX0 = padLeft, plotY0 = padTop;
            int plotW = w - padLeft - padRight, plotH = h - padTop - padBottom;

            // 计算最大值
            int maxVal = 0;
            for (WeeklySalesDAO.Point p : data) maxVal = Math.max(maxVal, p.qty);
            // A maximum of zero or less falls back to 1, which avoids dividing by zero when points
            // are scaled.
            if (maxVal <= 0) maxVal = 1;

            // 背景网格（Y 轴网格线）
            g2.setColor(new Color(210, 210, 210));
            g2.drawRect(plotX0, plotY0, plotW, plotH);
            int ticks = 5;
            for (int i = 0; i <= ticks; i++) {
                int y = plotY0 + plotH * i / ticks;
                g2.setColor(new Color(230, 230, 230));
                g2.drawLine(plotX0, y, plotX0 + plotW, y);

                // 刻度数值，白底衬托
                int v = maxVal * (ticks - i) / ticks;
                String s = String.valueOf(v);
                FontMetrics fm = g2.getFontMetrics();
                int sw = fm.stringWidth(s), sh = fm.getAscent();
                int bx = plotX0 - 12 - sw, by = y - sh / 2;   // 再左移一点避免顶格
                g2.setColor(Color.WHITE);
                g2.fillRect(bx - 4, by - sh + 2, sw + 8, sh + 6);
                g2.setColor(Color.DARK_GRAY);
                g2.drawString(s, bx, y + 4);
            }

            // 纵轴标题
            g2.setColor(Color.DARK_GRAY);
            g2.drawString("QTY", 12, plotY0 + 14);

            // 数据点与折线
            int n = data.size();
            int prevX = -1, prevY = -1;
            g2.setColor(new Color(30, 120, 220));
            for (int i = 0; i < n; i++) {
                WeeklySalesDAO.Point p = data.get(i);
                // Points start at the left padding and sit stepPx apart, so the last point lands
                // padRight plus stepPx short of the right edge of the preferred width.
                int x = plotX0 + i * stepPx;
                // Y is scaled against maxVal, so the largest quantity touches the top: qty 20 with
                // maxVal 40 and plotH 312 (380-18-50) sits 156px above the bottom.
                int y = plotY0 + plotH - (int) Math.round((p.qty * 1.0 / maxVal) * plotH);

                if (i > 0) g2.drawLine(prevX, prevY, x, y);
                g2.fillOval(x - 3, y - 3, 6, 6);

                prevX = x;
                prevY = y;

                // X 轴标签（稀疏显示，避免拥挤）
                int labelStep = Math.max(1, n / 10);
                if (i == 0 || i == n - 1 || i % labelStep == 0) {
                    g2.setColor(Color.DARK_GRAY);
                    String lbl = p.label;
                    int sw = g2.getFontMetrics().stringWidth(lbl);
                    g2.drawString(lbl, x - sw / 2, plotY0 + plotH + 18);
                    // Restores the line color, which the label drawing replaced.
                    g2.setColor(new Color(30, 120, 220));
                }
            }

            // 页脚提示
            g2.setColor(Color.GRAY);
            // Footer hint text, drawn from the plot's left edge near the bottom of the component.
            g2.drawString("\u62d6\u62fd\uff1a\u5411\u53f3=\u66f4\u65e9\uff0c\u5411\u5de6=\u66f4\u665a\uff08\u5230\u6700\u65b0\u5468\u671f\u4f1a\u505c\u6b62\uff09", plotX0, h - 10);
        } finally {
            g2.dispose();
        }
    }
}
