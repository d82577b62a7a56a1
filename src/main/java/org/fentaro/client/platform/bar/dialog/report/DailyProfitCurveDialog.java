/*
 * Plots cumulative estimated profit for each selected day as one line on a single chart. The top
 * row offers checkboxes for today and the seven days before it. Every checkbox change calls
 * loadSelected, which cancels any running load. It then starts a SwingWorker that queries the
 * bills for the whole selected range, computes profit per bill, and routes each bill to the curve
 * for its day. When the worker finishes on the event thread, showChart replaces whatever
 * chartHolder held with the new chart.
 */
package org.fentaro.client.platform.bar.dialog.report;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.fentaro.client.platform.bar.model.Bill;
import org.fentaro.client.platform.bar.print.ReportUtil;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;

final class DailyProfitCurveDialog extends JDialog
{
    /**
     * Fixed x-axis range for the chart, so every day is drawn against the same span.
     */
    private static final int FIRST_HOUR = 9;
    private static final int LAST_HOUR = 24;
    /**
     * Format of the query bounds; parseTime also uses it to read the first 19 characters of a
     * bill's create time.
     */
    private static final DateTimeFormatter DB_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JPanel chartHolder = new JPanel(new BorderLayout());
    /**
     * Insertion order runs from oldest to newest (the loop counts i down from 7 to 0), and
     * selectedDates depends on that ascending order.
     */
    private final Map<LocalDate, JCheckBox> dateChecks = new LinkedHashMap<>();
    /**
     * Only the most recent load is kept; an older, unfinished one is cancelled before a new one
     * starts.
     */
    private SwingWorker<Map<LocalDate, DailyProfitCurveData>, Void> worker;

    DailyProfitCurveDialog(Window owner)
    {
        super(owner, "Daily Profit Curve", ModalityType.MODELESS);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(820, 520));
        setSize(980, 640);
        JPanel choices=new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 3));
        choices.setBorder(BorderFactory.createTitledBorder("Days to display"));
        LocalDate today=LocalDate.now();
        // Builds eight checkboxes, from seven days ago up to today, and only today starts checked.
        for(int i=7;i>=0;i--)
        {
            LocalDate date=today.minusDays(i);
            JCheckBox check=new JCheckBox(date.equals(today) ? "Today" : date.toString(), date.equals(today));
            check.addActionListener(e -> loadSelected());
            dateChecks.put(date,check);
            choices.add(check);
        }
        add(choices,BorderLayout.NORTH);
        chartHolder.setBorder(BorderFactory.createEmptyBorder(8,8,4,8));
        add(chartHolder,BorderLayout.CENTER);
        JButton close=new JButton("Close"); close.addActionListener(e -> dispose());
        JPanel closePanel=new JPanel(new FlowLayout(FlowLayout.CENTER,0,4)); closePanel.add(close); add(closePanel,BorderLayout.SOUTH);
        setLocationRelativeTo(owner);
        loadSelected();
    }

    private void loadSelected()
    {
        List<LocalDate> selected=selectedDates();
        // Cancelling comes before the empty check, so unticking every box also stops a load that
        // is still running.
        if(worker!=null && !worker.isDone()) worker.cancel(true);
        if(selected.isEmpty()){showMessage("Select at least one day."); return;}
        showMessage("Loading selected profit data...");
        worker=new SwingWorker<Map<LocalDate,DailyProfitCurveData>,Void>()
        {
            @Override protected Map<LocalDate,DailyProfitCurveData> doInBackground() throws Exception { return query(selected); }
            @Override protected void done()
            {
                // A cancelled worker returns here without drawing, so a stale result never
                // replaces a newer message or chart.
                if(isCancelled()) return;
                try{showChart(get());}catch(Exception ex){ErrorUtil.write(ex); showMessage("Unable to load profit history");}
            }
        }; worker.execute();
    }

    private void showMessage(String message){chartHolder.removeAll();chartHolder.add(new JLabel(message,SwingConstants.CENTER),BorderLayout.CENTER);chartHolder.revalidate();chartHolder.repaint();}

    private List<LocalDate> selectedDates()
    {
        List<LocalDate> result=new ArrayList<>(); for(Map.Entry<LocalDate,JCheckBox> e:dateChecks.entrySet()) if(e.getValue().isSelected()) result.add(e.getKey()); return result;
    }

    private Map<LocalDate,DailyProfitCurveData> query(List<LocalDate> selected) throws Exception
    {
        // Taken once and passed to every curve, so all days share one observation time with
        // nanoseconds dropped.
        LocalDateTime observedAt=LocalDateTime.now().withNano(0);
        // selected dates are in ascending order, so the first and last bound the query range
        LocalDate first=selected.get(0), last=selected.get(selected.size()-1);
        // Uses one query from midnight of the earliest selected day to midnight after the latest
        // one. If only two non-adjacent days are ticked, the days between them are still fetched
        // and then dropped below.
        List<Bill> bills=ReportSupport.queryRelevantCompleteAndRefundBillList(first.atStartOfDay().format(DB_TIME),last.plusDays(1).atStartOfDay().format(DB_TIME),false);
        // The progress callback is a no-op because this dialog shows no progress bar.
        Map<Integer,Long> profitByBill=ReportUtil.calculateEstimatedProfitCentsByBill(bills,value->{});
        Map<LocalDate,DailyProfitCurveData> result=new LinkedHashMap<>();
        for(LocalDate date:selected) result.put(date,new DailyProfitCurveData(date,observedAt));
        // A bill is skipped when its time can't be parsed, when its day isn't selected (no curve
        // in result), or when the profit map has no entry for its id.
        for(Bill bill:bills){LocalDateTime time=parseTime(bill.getCreateTime()); if(time==null) continue; DailyProfitCurveData curve=result.get(time.toLocalDate()); Long cents=profitByBill.get(bill.getId()); if(curve!=null && cents!=null) curve.add(time,cents);}
        for(DailyProfitCurveData curve:result.values()) curve.finish();
        return result;
    }

    private void showChart(Map<LocalDate,DailyProfitCurveData> data)
    {
        chartHolder.removeAll();
        XYChart chart=new XYChartBuilder().width(920).height(520).title("Cumulative Estimated Profit").xAxisTitle("Time").yAxisTitle("Profit ($)").build();
        chart.getStyler().setLegendVisible(true); chart.getStyler().setChartBackgroundColor(Color.WHITE); chart.getStyler().setPlotGridLinesVisible(true); chart.getStyler().setXAxisLabelRotation(45);
        chart.getStyler().setXAxisMin((double)FIRST_HOUR); chart.getStyler().setXAxisMax((double)LAST_HOUR);
        // Days with no points get no series, so they are absent from the legend.
        for(Map.Entry<LocalDate,DailyProfitCurveData> e:data.entrySet()){DailyProfitCurveData curve=e.getValue(); if(!curve.hours.isEmpty()) chart.addSeries(e.getKey().toString(),curve.hours,curve.profits);}
        chartHolder.add(new XChartPanel<>(chart),BorderLayout.CENTER); chartHolder.revalidate(); chartHolder.repaint();
    }

    private static LocalDateTime parseTime(String value)
    {
        // Anything shorter than the 19-character "yyyy-MM-dd HH:mm:ss" prefix, or anything
        // unparsable, gives null and the bill is skipped.
        if(value==null || value.trim().length()<19) return null;
        try{return LocalDateTime.parse(value.trim().substring(0,19),DB_TIME);}catch(Exception ex){return null;}
    }
}
