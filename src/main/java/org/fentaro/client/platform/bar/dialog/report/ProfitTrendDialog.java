/*
 * Charts estimated profit over a fixed recent window, grouped by day, week, month or year as
 * chosen with the radio buttons. Each choice calls load. Load disables the buttons, cancels any
 * running worker and starts a SwingWorker. The worker runs query, which calls loadHistory to get
 * dated per-bill profits. Query then sums those profits into period keys and lines the sums up
 * against a complete list of period labels, so empty periods plot as zero. Progress from the
 * worker drives the bar and its caption through a property listener. On completion, done
 * re-enables the buttons and either draws the chart or shows the innermost error message. The
 * loaded history is cached and reused while it reaches back far enough.
 */
package org.fentaro.client.platform.bar.dialog.report;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.fentaro.client.platform.bar.model.Bill;
import org.fentaro.client.platform.bar.print.ReportUtil;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.XYSeries;

final class ProfitTrendDialog extends JDialog
{
    /**
     * Grouping choice; it sets the window in rangeStart, the label format in key and periodLabels,
     * and the date parsing in toDates.
     */
    private enum Unit { DAY, WEEK, MONTH, YEAR }
    private final JPanel chartHolder=new JPanel(new BorderLayout());
    private final JLabel status=new JLabel(" ", SwingConstants.CENTER);
    private final JRadioButton daily=new JRadioButton("Daily");
    private final JRadioButton weekly=new JRadioButton("Weekly");
    private final JRadioButton monthly=new JRadioButton("Monthly");
    private final JRadioButton yearly=new JRadioButton("Yearly");
    private final JProgressBar progress=new JProgressBar(0,100);
    private SwingWorker<TrendData,Void> worker;
    /**
     * Written by a worker thread and read by later ones, hence volatile; cachedFrom is the start
     * date the cached history was loaded from.
     */
    private volatile List<DatedProfit> cachedHistory;
    private volatile LocalDate cachedFrom;

    ProfitTrendDialog(Window owner)
    {
        super(owner,"Estimated Profit Trend",ModalityType.MODELESS);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(820,520));
        setSize(980,640);

        ButtonGroup group=new ButtonGroup();
        group.add(daily); group.add(weekly); group.add(monthly); group.add(yearly);
        JPanel choices=new JPanel(new FlowLayout(FlowLayout.CENTER,20,8));
        choices.setBorder(BorderFactory.createTitledBorder("Group by"));
        choices.add(daily); choices.add(weekly); choices.add(monthly); choices.add(yearly);
        JButton close=new JButton("Close"); close.addActionListener(e -> dispose()); choices.add(close);

        status.setFont(status.getFont().deriveFont(Font.BOLD));
        chartHolder.setBorder(BorderFactory.createEmptyBorder(8,8,4,8));
        JPanel loadingHeader=new JPanel(new BorderLayout(8,2));
        loadingHeader.setBorder(BorderFactory.createEmptyBorder(4,12,0,12));
        progress.setStringPainted(true);
        progress.setVisible(false);
        loadingHeader.add(status,BorderLayout.NORTH);
        loadingHeader.add(progress,BorderLayout.SOUTH);
        add(loadingHeader,BorderLayout.NORTH); add(chartHolder,BorderLayout.CENTER); add(choices,BorderLayout.SOUTH);

        daily.addActionListener(e -> load(Unit.DAY)); weekly.addActionListener(e -> load(Unit.WEEK));
        monthly.addActionListener(e -> load(Unit.MONTH)); yearly.addActionListener(e -> load(Unit.YEAR));
        setLocationRelativeTo(owner);
        load(Unit.DAY);
    }

    private void load(Unit unit)
    {
        if(worker!=null && !worker.isDone()) worker.cancel(true);
        // The buttons stay disabled until done runs, which blocks a second choice while a load is
        // running. A cancelled worker's done still re-enables them.
        daily.setEnabled(false); weekly.setEnabled(false); monthly.setEnabled(false); yearly.setEnabled(false);
        status.setText("Loading profit data...");
        progress.setValue(0);
        progress.setString("Reading sales...");
        progress.setVisible(true);
        chartHolder.removeAll(); chartHolder.add(new JLabel("Loading...",SwingConstants.CENTER),BorderLayout.CENTER); chartHolder.revalidate(); chartHolder.repaint();
        worker=new SwingWorker<TrendData,Void>()
        {
            // SwingWorker.setProgress fires the "progress" property change that the listener below
            // turns into bar updates.
            @Override protected TrendData doInBackground() throws Exception { return query(unit,value -> setProgress(value)); }
            @Override protected void done()
            {
                daily.setEnabled(true); weekly.setEnabled(true); monthly.setEnabled(true); yearly.setEnabled(true);
                if(isCancelled()) return;
                try
                {
                    showChart(get());
                    progress.setValue(100);
                    progress.setString("Complete");
                }
                catch(Exception ex)
                {
                    ErrorUtil.write(ex);
                    status.setText("Unable to load profit history: "+rootMessage(ex));
                    chartHolder.removeAll();
                    chartHolder.revalidate();
                    chartHolder.repaint();
                }
            }
        };
        worker.addPropertyChangeListener(event ->
        {
            // Captions follow progress bands: below 10 means the bill query, 10 to 94 the profit
            // calculation, and 95 or more the final steps.
            if("progress".equals(event.getPropertyName()))
            {
                int value=(Integer)event.getNewValue();
                progress.setValue(value);
                progress.setString(value<10 ? "Reading sales..." : value<95 ? "Calculating profit..." : "Drawing chart...");
            }
        });
        worker.execute();
    }

    private TrendData query(Unit unit, IntConsumer progressUpdate) throws Exception
    {
        LocalDate today=LocalDate.now();
        LocalDate first=rangeStart(unit,today);
        List<DatedProfit> history=loadHistory(first,today,progressUpdate);
        // With no history, the chart is still drawn over the full range as a flat line of zeros,
        // one per period label.
        if(history.isEmpty()) return new TrendData(unit,periodLabels(unit,first,today),zeroValues(periodLabels(unit,first,today).size()));
        Map<String,Long> groups=new LinkedHashMap<>();
        for(DatedProfit point:history)
        {
            // Guards against cached history that reaches further back than this unit's window. For
            // example, a cache loaded for the ten-year range is reused for the 30-day range, and
            // this line keeps only the last 30 days.
            if(point.date.isBefore(first)||point.date.isAfter(today)) continue;
            String key=key(unit,point.date);
            Long old=groups.get(key);
            groups.put(key,(old==null?0L:old)+point.profitCents);
        }
        // The labels come from the range, not the data. Any period with no bills gets 0.0, and the
        // stored cents are converted to dollars by dividing by 100.
        List<String> labels=periodLabels(unit,first,today);
        List<Double> profits=new ArrayList<>();
        for(String label:labels)
        {
            if(isCancelledWorker()) return new TrendData(unit,labels,profits);
            Long cents=groups.get(label);
            profits.add((cents==null?0L:cents)/100.0);
        }
        // Reported after grouping so the caption switches to "Drawing chart..." before done draws.
        progressUpdate.accept(98);
        return new TrendData(unit,labels,profits);
    }

    private List<DatedProfit> loadHistory(LocalDate first, LocalDate today, IntConsumer progressUpdate) throws Exception
    {
        // reuse the loaded history when it already reaches back to the requested start
        if(cachedHistory != null && cachedFrom != null && !cachedFrom.isAfter(first)) return cachedHistory;
        // Reached only on a cache miss. The range runs from midnight of the start date to midnight
        // after today.
        String start=first.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String end=today.plusDays(1).atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        List<Bill> bills=ReportSupport.queryRelevantCompleteAndRefundBillList(start,end,false);
        progressUpdate.accept(10);
        // Scales the calculation's progress into the 10 to 94 band. A reported 50 becomes
        // 10+round(42.0)=52, and 100 becomes 94.
        Map<Integer,Long> profitByBill=ReportUtil.calculateEstimatedProfitCentsByBill(bills,
                value -> progressUpdate.accept(10+(int)Math.round(value*0.84)));
        List<DatedProfit> history=new ArrayList<>();
        for(Bill bill:bills)
        {
            LocalDate date=parseDate(bill.getCreateTime()); if(date==null) continue;
            Long profit=profitByBill.get(bill.getId());
            // Bills with no computed profit still count, as zero, and bills with an unparsable
            // date are dropped.
            history.add(new DatedProfit(date,profit==null?0L:profit));
        }
        history.sort((a,b)->a.date.compareTo(b.date));
        // Replaces the cache with the range just loaded, so later choices with a start date on or
        // after cachedFrom skip the query.
        cachedHistory=history; cachedFrom=first;
        return history;
    }

    private boolean isCancelledWorker()
    {
        return worker != null && worker.isCancelled();
    }

    private void showChart(TrendData data)
    {
        chartHolder.removeAll();
        if(data.labels.isEmpty())
        {
            status.setText("No completed sale or refund data was found.");
            chartHolder.add(new JLabel("No data",SwingConstants.CENTER),BorderLayout.CENTER);
        }
        else
        {
            XYChart chart=new XYChartBuilder().width(920).height(520).title("Estimated Profit")
                    .xAxisTitle(unitTitle(data.unit)).yAxisTitle("Profit ($)").build();
            chart.getStyler().setLegendVisible(false); chart.getStyler().setChartBackgroundColor(Color.WHITE);
            // Steeper labels for dense axes. The 30 daily labels get 75 degrees, while 13 weekly
            // labels get 45.
            chart.getStyler().setPlotGridLinesVisible(true); chart.getStyler().setXAxisLabelRotation(data.labels.size()>18?75:45);
            chart.getStyler().setDatePattern(data.unit==Unit.DAY||data.unit==Unit.WEEK?"MM-dd":data.unit==Unit.MONTH?"yyyy-MM":"yyyy");
            chart.addSeries("Profit",toDates(data.unit,data.labels),data.profits).setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line).setSmooth(true);
            chartHolder.add(new XChartPanel<>(chart),BorderLayout.CENTER);
            // The status line shows the first and last period labels joined by an em dash.
            status.setText(data.labels.get(0)+" \u2014 "+data.labels.get(data.labels.size()-1)+"   (same Estimated Profit calculation as Sales Report)");
        }
        chartHolder.revalidate(); chartHolder.repaint();
    }


    private static LocalDate parseDate(String value)
    {
        if(value==null||value.trim().length()<10)return null;
        try{return LocalDate.parse(value.trim().substring(0,10));}catch(Exception ex){return null;}
    }

    private static String key(Unit unit, LocalDate date)
    {
        // The keys must match periodLabels exactly: ISO date for a day, the Monday on or before
        // the date for a week, "yyyy-MM" for a month, and the plain year for a year.
        if(unit==Unit.DAY) return date.toString();
        if(unit==Unit.WEEK) return date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString();
        if(unit==Unit.MONTH) return YearMonth.from(date).toString();
        return String.valueOf(date.getYear());
    }
    private static List<String> periodLabels(Unit unit, LocalDate first, LocalDate last)
    {
        List<String> result=new ArrayList<>();
        // All bounds are inclusive, and weeks are counted from the Monday of the first date
        // through the Monday of the last date.
        if(unit==Unit.DAY) for(LocalDate d=first;!d.isAfter(last);d=d.plusDays(1))result.add(d.toString());
        else if(unit==Unit.WEEK){LocalDate monday=first.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); LocalDate lastMonday=last.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); for(LocalDate d=monday;!d.isAfter(lastMonday);d=d.plusWeeks(1))result.add(d.toString());}
        else if(unit==Unit.MONTH) for(YearMonth m=YearMonth.from(first);!m.isAfter(YearMonth.from(last));m=m.plusMonths(1))result.add(m.toString());
        else for(int y=first.getYear();y<=last.getYear();y++)result.add(String.valueOf(y));
        return result;
    }
    private static LocalDate rangeStart(Unit unit, LocalDate today)
    {
        // Windows are 30 days ending today, 13 weeks counted from the Monday twelve weeks before
        // this week's, 24 months from the first of the month 23 months ago, and 10 years from
        // January 1 nine years ago.
        if(unit==Unit.DAY)return today.minusDays(29);if(unit==Unit.WEEK)return today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(12);if(unit==Unit.MONTH)return today.minusMonths(23).withDayOfMonth(1);return today.minusYears(9).withDayOfYear(1);
    }
    private static List<Double> zeroValues(int count){List<Double> values=new ArrayList<>();for(int i=0;i<count;i++)values.add(0.0);return values;}
    private static List<Date> toDates(Unit unit, List<String> labels)
    {
        List<Date> result=new ArrayList<>();
        for(String label:labels)
        {
            // Turns each label back into the start of its period at local midnight. A month label
            // gets "-01" appended, and a year label becomes January 1 of that year.
            LocalDate date=unit==Unit.DAY||unit==Unit.WEEK?LocalDate.parse(label):unit==Unit.MONTH?LocalDate.parse(label+"-01"):LocalDate.of(Integer.parseInt(label),1,1);
            result.add(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        }
        return result;
    }
    private static String unitTitle(Unit unit){return unit==Unit.DAY?"Day":unit==Unit.WEEK?"Week":unit==Unit.MONTH?"Month":"Year";}
    private static String rootMessage(Exception ex)
    {
        Throwable value=ex;
        while(value.getCause()!=null) value=value.getCause();
        // Falls back to the exception's simple class name when the innermost cause has no message.
        return value.getMessage()==null?value.getClass().getSimpleName():value.getMessage();
    }

    private static final class TrendData{final Unit unit; final List<String> labels; final List<Double> profits; TrendData(Unit unit,List<String> labels,List<Double> profits){this.unit=unit;this.labels=labels;this.profits=profits;}}
    private static final class DatedProfit{final LocalDate date; final long profitCents; DatedProfit(LocalDate date,long profitCents){this.date=date;this.profitCents=profitCents;}}
}
