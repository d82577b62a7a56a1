/*
 * Paints the quantity labels for a CategoryWeeklySalesPlotPanel in a 78 px column. It takes the
 * padding and tick values from that plot, so each label sits on a grid line as long as both panels
 * have the same height.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

public class CategoryWeeklySalesYAxisPanel extends JComponent {
    private final CategoryWeeklySalesPlotPanel plot;

    public CategoryWeeklySalesYAxisPanel(CategoryWeeklySalesPlotPanel plot) {
        this.plot = plot;
        setOpaque(true);
        setBackground(Color.WHITE);
    }

    @Override
    public Dimension getPreferredSize() {
        // Matches the plot's preferred height so both share one vertical scale; 430 equals the
        // plot's own fixed height.
        int h = plot == null ? 430 : plot.getPreferredSize().height;
        return new Dimension(78, h);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (plot == null) return;
            int padTop = plot.getPadTop();
            int padBottom = plot.getPadBottom();
            int plotH = getHeight() - padTop - padBottom;
            // A plot area this short leaves nothing worth labelling.
            if (plotH <= 10) return;

            int axisMaxVal = plot.getAxisMaxValue();
            int tickStep = plot.getAxisTickStep();
            int ticks = plot.getAxisTickCount();

            FontMetrics fm = g2.getFontMetrics();

            g2.setColor(Color.DARK_GRAY);
            g2.drawString("QTY", 10, padTop + 14);

            for (int i = 0; i <= ticks; i++) {
                int y = padTop + (plotH * i / ticks);
                // Labels run from the axis maximum at the top down to zero: a maximum of 25 with
                // step 5 gives 25, 20, 15, 10, 5, 0.
                int v = axisMaxVal - (tickStep * i);
                String s = String.valueOf(v);
                int sw = fm.stringWidth(s);
                g2.setColor(Color.WHITE);
                // A white box behind each right-aligned label hides anything drawn beneath it.
                g2.fillRect(getWidth() - 14 - sw, y - fm.getAscent(), sw + 8, fm.getHeight());
                g2.setColor(Color.DARK_GRAY);
                g2.drawString(s, getWidth() - 10 - sw, y + 4);
            }

            g2.setColor(new Color(210,210,210));
            g2.drawLine(getWidth() - 1, padTop, getWidth() - 1, getHeight() - padBottom);
        } finally {
            g2.dispose();
        }
    }
}
