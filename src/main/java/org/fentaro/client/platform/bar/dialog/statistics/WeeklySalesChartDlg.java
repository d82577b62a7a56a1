/*
 * Modal dialog that charts sales quantities over time for one product. It loads points from
 * WeeklySalesDAO into a plot panel that sits in a scroll pane beside a Y-axis panel. Radio buttons
 * switch the granularity. Each switch reloads data for the same productId, pushes the new size
 * through the scroll pane's layout, and then scrolls to the right end once layout has run. Both
 * scroll bars are disabled, so the horizontal position is set through the plot's scrollToLatest.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.BarUtil;

public class WeeklySalesChartDlg extends JDialog {
    /**
     * Kept so that reload can query the same product at a new granularity.
     */
    private int productId;
    private WeeklySalesPlotPanel plot;

    private WeeklySalesYAxisPanel yAxis;
    private JScrollPane sp;
    private JPanel centerPanel;


    private JRadioButton rbYear, rbMonth, rbWeek, rbDay;

    public WeeklySalesChartDlg(Frame owner, int productId, String titleHint) {
        // A null titleHint gives a title that ends right after the dash and space.
        super(owner, "Sales Trend - " + (titleHint == null ? "" : titleHint), true);
        init(owner, productId);
    }

    public WeeklySalesChartDlg(Dialog owner, int productId, String titleHint) {
        super(owner, "Sales Trend - " + (titleHint == null ? "" : titleHint), true);
        init(owner, productId);
    }

    private void init(Window owner, int productId) {
        this.productId = productId;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        // 初始加载：按周，回溯 120 个点
        List<WeeklySalesDAO.Point> pts = WeeklySalesDAO.loadQty(productId, WeeklySalesDAO.Granularity.WEEK, 120);
        plot = new WeeklySalesPlotPanel(pts);
        // Y 轴放在左侧，图表放在滚动区
        yAxis = new WeeklySalesYAxisPanel(plot);
        sp = new JScrollPane(plot,
                JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 8));

        centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 0));
        centerPanel.add(yAxis, BorderLayout.WEST);
        centerPanel.add(sp, BorderLayout.CENTER);
        add(centerPanel, BorderLayout.CENTER);
        add(buildBottom(), BorderLayout.SOUTH);

        setSize(920, 520);
        BarUtil.positionDialogOnIcuposScreen(this, owner);

        // 首次定位到最新（最右侧）
        SwingUtilities.invokeLater(() -> plot.scrollToLatest(sp));
    }

    private JComponent buildBottom() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 18, 6));
        p.add(new JLabel("Display\uff1a"));

        rbYear = new JRadioButton("Year");
        rbMonth = new JRadioButton("Month");
        rbWeek = new JRadioButton("Week");
        rbDay = new JRadioButton("Day");

        ButtonGroup g = new ButtonGroup();
        g.add(rbYear);
        g.add(rbMonth);
        g.add(rbWeek);
        g.add(rbDay);
        // Week is preselected to match the WEEK load that init performs.
        rbWeek.setSelected(true);

        // Each button reloads on its action event and passes its own granularity; the dialog keeps
        // no separate field for the current one.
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
        // 按粒度决定回溯的点数
        int back;
        // YEAR asks for 8 points and MONTH for 24; WEEK, DAY and any other value ask for 120, the
        // same count init uses.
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
        List<WeeklySalesDAO.Point> pts = WeeklySalesDAO.loadQty(productId, g, back);
        // The preferred size read next is taken after the new data is set, so it reflects the new
        // point count.
        plot.setData(pts);

        // 按新数据重新计算首选尺寸并立即应用
        Dimension ps = plot.getPreferredSize();
        // Setting the preferred size, the actual size and the viewport's view size to the same
        // value makes the new width take effect before the deferred scroll reads it.
        plot.setPreferredSize(ps);
        plot.setSize(ps);

        JViewport vp = sp.getViewport();
        vp.setViewSize(ps);
        vp.revalidate();

        sp.revalidate();
        if (centerPanel != null) {
            centerPanel.revalidate();
        }
        // Revalidation runs from the viewport up to the content pane, so every container on that
        // path is laid out again.
        getContentPane().revalidate();

        yAxis.repaint();
        plot.repaint();

        // 布局完成后跳到最新
        SwingUtilities.invokeLater(() -> {
            // Forcing layout inside the deferred task makes the viewport's extent and the plot's
            // width current before scrollToLatest computes the right edge.
            sp.doLayout();
            plot.doLayout();
            plot.scrollToLatest(sp);
        });
    }


}
