/*
 * Paints a fixed-width Y axis column that sits beside the weekly sales plot and shares its scale.
 * It reads the plot's top and bottom padding, axis maximum, tick step and tick count, so each
 * label lands on the plot's matching row. Labels run from the maximum at the top downward, each
 * drawn over a white plate. A light grey line is then drawn along the right edge.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Provides a small left-side Y axis similar to finance charts.
 * Uses WeeklySalesPlotPanel padding + scale settings so ticks align to the plot.
 */
public class WeeklySalesYAxisPanel extends JComponent {

    private final WeeklySalesPlotPanel plot;

    public WeeklySalesYAxisPanel(WeeklySalesPlotPanel plot) {
        this.plot = plot;
        setOpaque(true);
        setBackground(Color.WHITE);
    }

    @Override
    public Dimension getPreferredSize() {
        // Height follows the plot's preferred height, or 380 without a plot, so both columns lay
        // out at the same height.
        int h = (plot == null) ? 380 : plot.getPreferredSize().height;
        return new Dimension(78, h);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // The work is done on a copy of the Graphics, so the antialias hint and colours do not
        // leak to other painting; the copy is disposed in finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (plot == null) return;
            final int padTop = plot.getPadTop();
            final int padBottom = plot.getPadBottom();

            final int h = getHeight();
            final int plotH = h - padTop - padBottom;
            // A plot area of 10 px or less is too small for labels, so nothing past the title
            // check is drawn.
            if (plotH <= 10) return;

            int axisMaxVal = plot.getAxisMaxValue();
            final int tickStep   = plot.getAxisTickStep();
            final int ticks      = plot.getAxisTickCount();

            if (axisMaxVal <= 0) axisMaxVal = 1;

            // Axis title
            g2.setColor(Color.DARK_GRAY);
            g2.drawString("QTY", 10, padTop + 14);

            FontMetrics fm = g2.getFontMetrics();

            for (int i = 0; i <= ticks; i++) {
                // Integer math; for example, padTop 20, plotH 300, ticks 5 and i=2 give y = 20 +
                // 600/5 = 140, and with max 50 and step 10 the label is 30.
                int y = padTop + (plotH * i) / ticks; // align to plot Y mapping
                int v = axisMaxVal - (tickStep * i);  // MUST match plot math

                String s = String.valueOf(v);
                int sw = fm.stringWidth(s);
                int sh = fm.getAscent();

                // Right-aligns each label 10 px from the column's right edge.
                int textX = getWidth() - 10 - sw;
                int textY = y + 4;

                // White plate behind text so grid lines don't show through
                g2.setColor(Color.WHITE);
                // The plate is 4 px wider than the text on each side and covers the ascent plus a
                // small margin.
                g2.fillRect(textX - 4, textY - sh - 2, sw + 8, sh + 6);

                g2.setColor(Color.DARK_GRAY);
                g2.drawString(s, textX, textY);
            }

            // Right-side axis line
            g2.setColor(new Color(210, 210, 210));
            g2.drawLine(getWidth() - 1, padTop, getWidth() - 1, h - padBottom);
        } finally {
            g2.dispose();
        }
    }
}
