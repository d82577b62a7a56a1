/*
 * Modal dialog that charts sales quantity over time for one category, optionally limited to a
 * collection of product ids. The data from WeeklySalesDAO.loadCategoryQty feeds a plot panel
 * inside a scroll pane with both scroll bars disabled, and a y-axis panel built from the same plot
 * sits to its west. The chart opens at weekly granularity with 120 as the period count. The radio
 * buttons reload it at another granularity and count, then resize the plot, relayout the panels
 * and scroll to the latest data.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.fentaro.client.platform.bar.BarUtil;

public class CategoryWeeklySalesChartDlg extends JDialog {

    private final String category;
    /**
     * Null when the two-argument constructor is used; it is passed to the DAO unchanged.
     */
    private final java.util.Collection<Integer> productIds;

    private CategoryWeeklySalesPlotPanel plot;
    private CategoryWeeklySalesYAxisPanel yAxis;
    private JScrollPane sp;
    private javax.swing.JPanel centerPanel;
    private JRadioButton rbYear;
    private JRadioButton rbMonth;
    private JRadioButton rbWeek;
    private JRadioButton rbDay;

    public CategoryWeeklySalesChartDlg(Dialog owner, String category) {
        super(owner, "Category Sales Trend - " + (category == null ? "" : category), true);
        this.category = category;
        this.productIds = null;
        init(owner);
    }

    public CategoryWeeklySalesChartDlg(Dialog owner, String category, java.util.Collection<Integer> productIds) {
        super(owner, "Category Sales Trend - " + (category == null ? "" : category), true);
        this.category = category;
        this.productIds = productIds;
        init(owner);
    }

    private void init(Window owner) {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        java.util.List<WeeklySalesDAO.Series> data =
                WeeklySalesDAO.loadCategoryQty(category, productIds, WeeklySalesDAO.Granularity.WEEK, 120);
        plot = new CategoryWeeklySalesPlotPanel(data);
        yAxis = new CategoryWeeklySalesYAxisPanel(plot);

        // Both bars are hidden; scrolling is done only through plot.scrollToLatest.
        sp = new JScrollPane(
                plot,
                JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        );
        sp.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 8));

        centerPanel = new javax.swing.JPanel(new BorderLayout());
        centerPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 0));
        centerPanel.add(yAxis, BorderLayout.WEST);
        centerPanel.add(sp, BorderLayout.CENTER);
        add(centerPanel, BorderLayout.CENTER);

        add(buildBottom(), BorderLayout.SOUTH);

        setSize(1040, 560);
        BarUtil.positionDialogOnIcuposScreen(this, owner);

        // Deferred to a later event so the scroll pane and plot are laid out before the scroll
        // position is computed.
        SwingUtilities.invokeLater(() -> plot.scrollToLatest(sp));
    }

    private JComponent buildBottom() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 18, 6));

        p.add(new JLabel("Display:"));

        rbYear = new JRadioButton("Year");
        rbMonth = new JRadioButton("Month");
        rbWeek = new JRadioButton("Week");
        rbDay = new JRadioButton("Day");

        ButtonGroup g = new ButtonGroup();
        g.add(rbYear);
        g.add(rbMonth);
        g.add(rbWeek);
        g.add(rbDay);
        // Week is preselected to match the initial load; setSelected fires no action event, so it
        // does not trigger a reload.
        rbWeek.setSelected(true);

        // Clicking the button that is already selected fires its action again and reloads the same
        // granularity.
        rbYear.addActionListener(e -> reload(WeeklySalesDAO.Granularity.YEAR));
        rbMonth.addActionListener(e -> reload(WeeklySalesDAO.Granularity.MONTH));
        rbWeek.addActionListener(e -> reload(WeeklySalesDAO.Granularity.WEEK));
        rbDay.addActionListener(e -> reload(WeeklySalesDAO.Granularity.DAY));

        p.add(rbYear);
        p.add(rbMonth);
        p.add(rbWeek);
        p.add(rbDay);

        return p;
    }

    private void reload(WeeklySalesDAO.Granularity g) {
        // The count passed to the DAO is 8 for YEAR, 24 for MONTH and 120 for WEEK, DAY and any
        // other value.
        int back;
        switch (g) {
            case YEAR:
                back = 8;
                break;
            case MONTH:
                back = 24;
                break;
            case WEEK:
                back = 120;
                break;
            case DAY:
                back = 120;
                break;
            default:
                back = 120;
                break;
        }

        plot.setSeries(WeeklySalesDAO.loadCategoryQty(category, productIds, g, back));

        // The preferred size is read after setSeries so it reflects the new series, then set on
        // the plot and on the viewport's view so the scroll pane takes the new extent.
        java.awt.Dimension ps = plot.getPreferredSize();
        plot.setPreferredSize(ps);
        plot.setSize(ps);
        sp.getViewport().setViewSize(ps);
        sp.revalidate();
        centerPanel.revalidate();
        getContentPane().revalidate();
        yAxis.repaint();
        plot.repaint();

        // Layout runs again after the revalidations have been processed, so scrollToLatest sees
        // the new sizes.
        SwingUtilities.invokeLater(() -> {
            sp.doLayout();
            plot.doLayout();
            plot.scrollToLatest(sp);
        });
    }
}
