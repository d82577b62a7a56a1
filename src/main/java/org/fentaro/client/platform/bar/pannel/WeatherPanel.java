/*
 * Shows a two-week daily weather chart for one fixed location. The constructor puts a loading
 * label into a card layout and starts a SwingWorker. The worker downloads daily forecast JSON,
 * parses it into WeatherData and builds the chart panel off the event thread. done() then swaps in
 * the chart card, or an error card whose retry button restarts the same cycle. The chart view
 * stacks three layers: a gradient background with a corner logo, a transparent XChart plot of
 * smoothed max and min temperatures, and an overlay that draws today's highlight, weather icons
 * and wind speeds at positions estimated from panel size and day index.
 */
package org.fentaro.client.platform.bar.pannel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.net.NetUtil;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.XYSeries;

public class WeatherPanel extends JPanel {
    /**
     * Fixed coordinates and an IANA zone id. The zone decides which calendar day counts as today,
     * which request window is sent, and how returned day strings become instants.
     */
    private final double latitude = 45.61;
    private final double longitude = -73.62;
    private final String timezone = "America/Toronto";

    /**
     * Sole content of the "loading" card, shown while a fetch is running.
     */
    private final JLabel status = new JLabel("loading weather data…", SwingConstants.CENTER);
    /**
     * Switches cardHolder between the named cards "loading", "chart" and "error".
     */
    private final CardLayout card = new CardLayout();
    private final JPanel cardHolder = new JPanel(card);
    /**
     * Stays null when loading fails. The background painter tries again on every paint while it is
     * null.
     */
    private transient Image cornerLogo; // 右上角显示的 logo

    public WeatherPanel() {
        setLayout(new BorderLayout());
        cardHolder.add(status, "loading");
        add(cardHolder, BorderLayout.CENTER);
        loadCornerLogo();
        fetchAndRenderAsync();
    }

    private void loadCornerLogo() {
        try {
            // Any Throwable, errors included, leaves the logo null instead of aborting
            // construction.
            cornerLogo = CustOpts.custOps.getFrameLogoImage();
        } catch (Throwable ignore) {
            cornerLogo = null;
        }
    }

    private void fetchAndRenderAsync() {
        // Also runs on retry, so the error card is hidden while the new request is pending.
        card.show(cardHolder, "loading");
        SwingWorker<JPanel, Void> worker = new SwingWorker<JPanel, Void>() {
            @Override
            protected JPanel doInBackground() {
                try {
                    WeatherData data = fetchWeather();
                    return buildChartPanel(data);
                } catch (Exception e) {
                    return buildErrorPanel(e.getMessage());
                }
            }

            @Override
            protected void done() {
                try {
                    // get() throws only when the background task ended abnormally, for example
                    // with an Error that the catch above does not cover. That case falls back to
                    // an error card built here on the event thread.
                    JPanel chart = get();
                    cardHolder.add(chart, "chart");
                    card.show(cardHolder, "chart");
                } catch (Exception e) {
                    cardHolder.add(buildErrorPanel(e.getMessage()), "error");
                    card.show(cardHolder, "error");
                }
            }
        };
        worker.execute();
    }

    private WeatherData fetchWeather() throws IOException {
        ZoneId zone = ZoneId.of(timezone);
        // Today is taken in the configured zone, not the system zone. If today is day 15, the
        // window runs from day 8 to day 22: fifteen days, counting both ends.
        LocalDate today = LocalDate.now(zone);
        LocalDate start = today.minusDays(7);
        LocalDate end = today.plusDays(7);

        // 坐标需用小数点格式，不受默认语言环境影响
        String urlStr = NetUtil.validateURL(BarOption.getWeatherHost()) + String.format(Locale.US,
                "v1/forecast?latitude=%f&longitude=%f&daily=temperature_2m_max,temperature_2m_min,weathercode,windspeed_10m_max&timezone=%s&start_date=%s&end_date=%s",
                latitude, longitude, encode(timezone), start, end);
        // With Locale.US, %f prints six decimals, so latitude is sent as 45.610000. The zone's
        // slash is sent as %2F via encode.
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        StringBuilder response = new StringBuilder();
        // On an HTTP error status, getInputStream throws IOException, which reaches the worker's
        // catch and becomes an error panel. Lines are joined without separators, which JSON
        // parsing tolerates.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } finally {
            conn.disconnect();
        }

        // A missing key, a wrong type or an array shorter than "time" raises JSONException, a
        // RuntimeException that the worker's catch also handles.
        JSONObject json = new JSONObject(response.toString());
        JSONObject daily = json.getJSONObject("daily");
        JSONArray times = daily.getJSONArray("time");
        JSONArray tmax = daily.getJSONArray("temperature_2m_max");
        JSONArray tmin = daily.getJSONArray("temperature_2m_min");
        JSONArray codes = daily.getJSONArray("weathercode");
        JSONArray wind = daily.getJSONArray("windspeed_10m_max");

        List<Date> xDates = new ArrayList<>();
        List<Double> yMax = new ArrayList<>();
        List<Double> yMin = new ArrayList<>();
        List<Integer> wCode = new ArrayList<>();
        List<Double> wSpeed = new ArrayList<>();

        // The "time" array sets the day count. Every other array is read at the same index, so
        // each must be at least as long.
        for (int i = 0; i < times.length(); i++) {
            LocalDate ld = LocalDate.parse(times.getString(i));
            // Each day becomes midnight in the zone. buildChartPanel converts back with the same
            // zone, so the date-equality test against today holds.
            java.util.Date d = java.util.Date.from(ld.atStartOfDay(zone).toInstant());
            xDates.add(d);
            yMax.add(tmax.getDouble(i));
            yMin.add(tmin.getDouble(i));
            wCode.add(codes.getInt(i));
            wSpeed.add(wind.getDouble(i));
        }
        return new WeatherData(xDates, yMax, yMin, wCode, wSpeed);
    }

    /**
     * Parallel lists with one entry per day, in response order. Index i means the same day in
     * every list, and the chart uses that index as its x value.
     */
    private static class WeatherData {
        final List<Date> dates;
        final List<Double> tMax;
        final List<Double> tMin;
        final List<Integer> weatherCode;
        final List<Double> windSpeed;

        WeatherData(List<Date> dates, List<Double> tMax, List<Double> tMin, List<Integer> weatherCode, List<Double> windSpeed) {
            this.dates = dates;
            this.tMax = tMax;
            this.tMin = tMin;
            this.weatherCode = weatherCode;
            this.windSpeed = windSpeed;
        }
    }

    private JPanel buildChartPanel(WeatherData data) {
        ZoneId zone = ZoneId.of(timezone);
        LocalDate todayLD = LocalDate.now(zone);
        // Gives abbreviated French weekday names. The formatter uses the same zone as the midnight
        // instants, so each label names the intended day.
        SimpleDateFormat fmt = new SimpleDateFormat("EEE", Locale.FRENCH);
        fmt.setTimeZone(java.util.TimeZone.getTimeZone(zone));
        List<String> dayLabels = new ArrayList<>();
        // Stays -1 when no returned date equals today. The tick formatter and the overlay then
        // skip all today marking.
        int todayIndex = -1;
        for (int i = 0; i < data.dates.size(); i++) {
            java.util.Date d = data.dates.get(i);
            dayLabels.add(fmt.format(d));
            LocalDate ld = d.toInstant().atZone(zone).toLocalDate();
            if (ld.equals(todayLD)) todayIndex = i;
        }

        XYChart chart = new XYChartBuilder().width(540).height(280).title("Prévisions météo").yAxisTitle("°C").build();
        // Transparent chart, plot and legend backgrounds let the gradient layer beneath show
        // through. White text and translucent grid lines are chosen to contrast with it.
        chart.getStyler().setChartFontColor(Color.WHITE);
        chart.getStyler().setLegendBackgroundColor(new java.awt.Color(0, 0, 0, 0));
        chart.getStyler().setPlotGridLinesVisible(true);
        chart.getStyler().setPlotGridLinesColor(new java.awt.Color(255, 255, 255, 40));
        chart.getStyler().setChartBackgroundColor(new java.awt.Color(0, 0, 0, 0));
        chart.getStyler().setPlotBackgroundColor(new java.awt.Color(0, 0, 0, 0));
        chart.getStyler().setPlotBorderVisible(false);
        chart.getStyler().setPlotMargin(10);
        chart.getStyler().setPlotContentSize(0.90);

        chart.getStyler().setAxisTickLabelsColor(Color.WHITE);
        chart.getStyler().setAxisTickMarksColor(Color.WHITE);
        // Any failure of this setter is ignored and the axis title setting keeps its default.
        try { chart.getStyler().setXAxisTitleVisible(false); } catch (Throwable ignore) {}
        chart.getStyler().setChartTitleFont(new Font("SansSerif", Font.BOLD, 20));
        chart.getStyler().setLegendFont(new Font("SansSerif", Font.PLAIN, 16));
        chart.getStyler().setAxisTitleFont(new Font("SansSerif", Font.BOLD, 16));
        chart.getStyler().setAxisTickLabelsFont(new Font("SansSerif", Font.PLAIN, 24));

        chart.getStyler().setXAxisLabelRotation(15);
        // The y range is fixed at -30 to 30 whatever the data holds.
        chart.getStyler().setYAxisMin(-30.0);
        chart.getStyler().setYAxisMax(30.0);
        chart.getStyler().setYAxisDecimalPattern("0");

        // Colors are assigned in series order: red to "Maximale", blue to "Minimale". The zero
        // line sets its own color below.
        chart.getStyler().setSeriesColors(new java.awt.Color[]{
                new java.awt.Color(255, 100, 100),
                new java.awt.Color(80, 150, 255)
        });

        // X values are day indices 0..n-1 rather than dates, so the tick formatter can map them
        // back to labels. With n=15 and 12 points per segment, each smoothed curve has 14*12+1 =
        // 169 points.
        List<Double> xIndex = new ArrayList<>();
        for (int i = 0; i < data.dates.size(); i++) xIndex.add((double) i);
        List<Double> xMaxSmooth = new ArrayList<>();
        List<Double> yMaxSmooth = new ArrayList<>();
        List<Double> xMinSmooth = new ArrayList<>();
        List<Double> yMinSmooth = new ArrayList<>();
        int pointsPerSegment = 12;
        catmullRomSmooth(xIndex, data.tMax, pointsPerSegment, xMaxSmooth, yMaxSmooth);
        catmullRomSmooth(xIndex, data.tMin, pointsPerSegment, xMinSmooth, yMinSmooth);

        XYSeries sMax = chart.addSeries("Maximale", xMaxSmooth, yMaxSmooth);
        sMax.setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
        sMax.setMarker(new org.knowm.xchart.style.markers.None());
        sMax.setLineWidth(4.0f);

        XYSeries sMin = chart.addSeries("Minimale", xMinSmooth, yMinSmooth);
        sMin.setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
        sMin.setMarker(new org.knowm.xchart.style.markers.None());
        sMin.setLineWidth(4.0f);

        List<Double> yZero = new ArrayList<>();
        for (int i = 0; i < xIndex.size(); i++) yZero.add(0.0);
        // A flat reference line at 0 °C drawn across every day index.
        XYSeries sZero = chart.addSeries("0°C", xIndex, yZero);
        sZero.setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
        sZero.setMarker(new org.knowm.xchart.style.markers.None());
        sZero.setLineWidth(2.5f);
        sZero.setLineColor(new java.awt.Color(255, 255, 255, 150));

        final int todayIdxFinal = todayIndex;
        chart.getStyler().setXAxisTickMarkSpacingHint(1);
        // intValue truncates, so a tick at 3.5 shows day 3's label. Ticks outside 0..n-1 get an
        // empty label, and today's index gets the "(Today)" suffix.
        chart.getStyler().setxAxisTickLabelsFormattingFunction(value -> {
            int idx = value.intValue();
            if (idx >= 0 && idx < dayLabels.size()) {
                String base = dayLabels.get(idx);
                return (idx == todayIdxFinal) ? base + " (Today)" : base;
            }
            return "";
        });

        XChartPanel<XYChart> chartPanel = new XChartPanel<XYChart>(chart);
        chartPanel.setOpaque(false);

        // Bottom layer: a vertical dark-blue gradient, with the logo scaled into the top-right
        // corner.
        JPanel bg = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                int w = getWidth();
                int h = getHeight();
                if (w <= 0 || h <= 0) return;
                g2.setPaint(new GradientPaint(0, 0, new java.awt.Color(12, 32, 68), 0, h, new java.awt.Color(17, 53, 100)));
                g2.fillRect(0, 0, w, h);
                if (cornerLogo == null) loadCornerLogo();
                if (cornerLogo != null) {
                    int pad = 14;
                    // Example: with h=400, h/4=100 is clamped to 90. A 200x100 image then gets
                    // targetW=180 and is drawn at x = w-14-180.
                    int targetH = Math.max(46, Math.min(90, h / 4)); // logo 高度（合理比例）
                    int iw = cornerLogo.getWidth(null);
                    int ih = cornerLogo.getHeight(null);
                    // Image sizes are -1 while unknown, so the logo is skipped for this paint and
                    // drawn on a later one.
                    if (iw <= 0 || ih <= 0) return;
                    int targetW = (int) Math.round(targetH * (iw / (double) ih));
                    int x = w - pad - targetW; // 右上角保留边距
                    int y = pad;
                    Composite old = g2.getComposite();
                    // Draws at 95% opacity, then restores the previous composite so nothing
                    // painted later is affected.
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.95f));
                    g2.drawImage(cornerLogo, x, y, targetW, targetH, null);
                    g2.setComposite(old);
                }
            }
        };
        bg.setOpaque(true);

        // Top layer. Its positions come from fractions of the panel size, not from the chart's
        // real plot area, so they only approximately line up with the day ticks.
        JPanel overlay = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                int w = getWidth();
                int h = getHeight();
                if (w <= 0 || h <= 0) return;

                double pcs = chart.getStyler().getPlotContentSize();
                // Example: plot content size 0.90 and w=600 give margin 30, left 30 and right 570.
                int margin = (int) Math.round((1.0 - pcs) / 2.0 * w);
                int left = margin;
                int right = w - margin;

                // Example: h=400 gives top 104 and bottom 320.
                int top = (int) (h * 0.26);   // 与底部留出更大空间，避免冲突
                int bottom = (int) (h * 0.80);

                int n = data.dates.size();
                // With fewer than two days, the (n-1) spacing divisions below are impossible, so
                // nothing is drawn.
                if (n <= 1) return;

                if (todayIdxFinal >= 0 && todayIdxFinal < n) {
                    // Example: n=15, today index 7, left 30, right 570 give xToday = 30+7*540/14 =
                    // 300 and halfSpan = 540/28 = 19. The band spans x 277..323 and extends 40 px
                    // above top and below bottom.
                    int xToday = left + (todayIdxFinal * (right - left)) / (n - 1);
                    int halfSpan = (right - left) / (2 * ((n - 1) == 0 ? 1 : (n - 1)));
                    int xFrom = xToday - halfSpan - 4;
                    int xTo = xToday + halfSpan + 4;
                    g2.setColor(new java.awt.Color(255, 255, 255, 40));
                    g2.fillRoundRect(xFrom, top - 40, xTo - xFrom, bottom - top + 80, 18, 18);
                    g2.setFont(new Font("SansSerif", Font.BOLD, 18));
                    g2.setColor(new java.awt.Color(255, 255, 255, 230));
                    String label = "Today";
                    int strW = g2.getFontMetrics().stringWidth(label);
                    g2.drawString(label, xToday - strW / 2, top - 10);
                }

                // Example: (570-30)/16 = 33 is raised to the 36 minimum, so halfIcon is 18.
                int iconSize = Math.max(36, Math.min(56, (right - left) / (n + 1)));
                int halfIcon = iconSize / 2;
                int labelIndex = 0; // 仅给“已画出”的tick计数，保持交错稳定
                for (int i = 0; i < n; i++) {
                    // For n=15, icons and wind labels are drawn only for indices 1 to 12.
                    if (i == 0 || i >= n - 2) continue; // 跳过第一个和最后两个位置
                    int x = left + (i * (right - left)) / (n - 1);
                    if (x - halfIcon < left || x + halfIcon > right) continue; // 安全边界

                    // 天气图标
                    if (i < data.weatherCode.size()) {
                        drawWeatherIcon(g2, x, top - 10, iconSize, data.weatherCode.get(i));
                    }
                    // 风速：显示在底部轴标签“下方”两排交错
                    if (i < data.windSpeed.size()) {
                        // Font and color are set again for each label because drawWeatherIcon
                        // leaves its own color and stroke on g2.
                        g2.setFont(new Font("SansSerif", Font.BOLD, 18));
                        g2.setColor(new java.awt.Color(240, 245, 255, 230));
                        // Rounds to whole numbers, so 17.6 prints as "18 km/h".
                        String ws = String.format("%.0f km/h", data.windSpeed.get(i));
                        int textWidth = g2.getFontMetrics().stringWidth(ws);
                        int baseY = bottom + 42; // 比x轴标签还要 lower
                        // 两排交错：第一排 baseY，第二排 baseY + 行高 1.2
                        int altY = baseY + (int) (g2.getFontMetrics().getHeight() * 1.2);
                        int ty = (labelIndex % 2 == 0) ? baseY : altY;
                        int tx = x - textWidth / 2;
                        g2.drawString(ws, tx, ty);
                        labelIndex++;
                    }
                }
            }
        };
        overlay.setOpaque(false);
        // OverlayLayout gives all three children the same bounds. Swing paints later-added
        // children first, so bg ends up at the bottom, the chart in the middle and the overlay on
        // top.
        JPanel root = new JPanel();
        root.setLayout(new OverlayLayout(root));
        root.add(overlay);
        root.add(chartPanel);
        root.add(bg);
        return root;
    }

    /**
     * Uniform Catmull-Rom smoothing of y, with x interpolated linearly. The first and last values
     * are repeated as their own missing neighbours. The output lists are cleared first, and y must
     * be at least as long as x.
     */
    private static void catmullRomSmooth(List<Double> x, List<Double> y, int pointsPerSegment, List<Double> outX, List<Double> outY) {
        outX.clear();
        outY.clear();
        int n = x.size();
        if (n == 0) return;
        if (n == 1) {
            outX.add(x.get(0));
            outY.add(y.get(0));
            return;
        }
        for (int i = 0; i < n - 1; i++) {
            double x0 = x.get(i);
            double x1 = x.get(i + 1);
            double p0 = (i == 0) ? y.get(i) : y.get(i - 1);
            double p1 = y.get(i);
            double p2 = y.get(i + 1);
            double p3 = (i + 2 < n) ? y.get(i + 2) : y.get(i + 1);
            for (int j = 0; j <= pointsPerSegment; j++) {
                // Skips each later segment's t=0 point because it equals the previous segment's
                // t=1 point. This yields (n-1)*pointsPerSegment+1 points with no repeated x.
                if (i > 0 && j == 0) continue;
                double t = j / (double) pointsPerSegment;
                double t2 = t * t;
                double t3 = t2 * t;
                // At t=0 this yields p1, and at t=1 the p0, p1 and p3 terms cancel and it yields
                // p2. The curve therefore passes through every daily value but may overshoot
                // between them.
                double yy = 0.5 * ((2 * p1) + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2 + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
                double xx = x0 + (x1 - x0) * t;
                outX.add(xx);
                outY.add(yy);
            }
        }
    }

    /**
     * Maps a code to one of categories 0 to 5, which drawWeatherIcon's switch turns into shapes.
     * Any code not listed falls back to 2, a plain cloud.
     */
    private int condFromCode(int code) {
        if (code == 0) return 0; // sunny
        if (code == 1 || code == 2) return 1; // partly cloudy
        if (code == 3 || code == 45 || code == 48) return 2; // cloudy
        if (code == 51 || code == 53 || code == 55 || code == 61 || code == 63 || code == 65 || code == 80 || code == 81 || code == 82 || code == 66 || code == 67) return 3; // rain
        if (code == 71 || code == 73 || code == 75) return 4; // snow
        if (code == 95 || code == 96 || code == 99) return 5; // thunder
        return 2;
    }

    private void drawWeatherIcon(Graphics2D g2, int centerX, int topY, int size, int weatherCode) {
        int cond = condFromCode(weatherCode);
        java.awt.Color sunCore = new java.awt.Color(255, 189, 47);
        java.awt.Color sunRay = new java.awt.Color(255, 157, 0);
        java.awt.Color cloud = new java.awt.Color(250, 252, 255);
        java.awt.Color rainFill = new java.awt.Color(0, 112, 255);   // 深一点的蓝
        java.awt.Color rainEdge = new java.awt.Color(0, 74, 178);    // 描边
        java.awt.Color snow = new java.awt.Color(110, 190, 255);     // 淡蓝雪花
        java.awt.Color storm = new java.awt.Color(255, 204, 0);

        int cx = centerX;
        int cy = topY + size / 2;
        // Only the antialiasing hint is saved and restored. Colors and strokes set by the helpers
        // stay on g2 afterwards.
        Object aa = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The lambdas capture cx, cy, size and cond. The order they run in the switch decides
        // layering: later shapes cover earlier ones, so the cloud partly hides the sun.
        Runnable drawSun = () -> {
            // Example: size 36 gives r=12 and rays from 14 to 22 px out. The sun sits 6 px above
            // center, and 7 px left of it in the partly-cloudy case.
            int r = (int) (size * 0.36);
            int cxSun = cx + (cond == 1 ? -size / 5 : 0);
            int cySun = cy - size / 6;
            g2.setColor(sunRay);
            g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (int k = 0; k < 8; k++) {
                double ang = Math.PI * 2 * k / 8.0;
                int x1 = (int) (cxSun + Math.cos(ang) * (r + 2));
                int y1 = (int) (cySun + Math.sin(ang) * (r + 2));
                int x2 = (int) (cxSun + Math.cos(ang) * (r + 10));
                int y2 = (int) (cySun + Math.sin(ang) * (r + 10));
                g2.drawLine(x1, y1, x2, y2);
            }
            g2.setColor(sunCore);
            g2.fillOval(cxSun - r, cySun - r, 2 * r, 2 * r);
        };

        Runnable drawCloud = () -> {
            g2.setColor(cloud);
            // Example: size 36 gives a 43x19 px cloud, built from one rounded rectangle and two
            // ovals.
            int w = (int) (size * 1.2);
            int h = (int) (size * 0.55);
            int x = cx - w / 2;
            int y = cy - h / 2 + 4;
            g2.fillRoundRect(x + w / 8, y + h / 6, (int) (w * 0.75), (int) (h * 0.75), h, h);
            g2.fillOval(x, y + h / 3, w / 2, h / 2);
            g2.fillOval(x + w / 3, y, w / 2 + 6, h);
        };

        Runnable drawRain = () -> {
            // Example: size 36 gives three drops 12 px long, 2 px thick and 10 px apart, each
            // leaning 3 px right, starting 12 px below center.
            int baseY = cy + size / 3;
            int dropH = Math.max(12, size / 4);
            int thickness = Math.max(2, size / 16);
            int gap = Math.max(10, size / 6);
            g2.setStroke(new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (int i = -1; i <= 1; i++) {
                int x1 = cx + i * gap;
                int y1 = baseY;
                int x2 = x1 + (int) (dropH * 0.25);
                int y2 = y1 + dropH;
                // 描边（更深色）
                g2.setColor(rainEdge);
                g2.drawLine(x1, y1, x2, y2);
                // 填充更饱和的蓝
                g2.setColor(rainFill);
                g2.drawLine(x1, y1, x2, y2);
            }
        };

        Runnable drawSnow = () -> {
            g2.setColor(snow);
            g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Example: size 36 gives r=3. Three eight-armed flakes sit about 10 px left, at center
            // and about 10 px right, each one lower than the last.
            int r = Math.max(3, size / 12);
            int sxBase = cx;
            int syBase = cy + (int) (size * 0.40);
            double[][] offset = new double[][]{{-r * 3.3, r * 0.6},{0, r * 1.5},{ r * 3.3, r * 2.4}};
            for (int i = 0; i < 3; i++) {
                int sx = (int) (sxBase + offset[i][0]);
                int sy = (int) (syBase + offset[i][1]);
                g2.drawLine(sx - r, sy, sx + r, sy);
                g2.drawLine(sx, sy - r, sx, sy + r);
                g2.drawLine(sx - r, sy - r, sx + r, sy + r);
                g2.drawLine(sx - r, sy + r, sx + r, sy - r);
            }
        };

        Runnable drawBolt = () -> {
            int bx = cx + size / 6;
            int by = cy + size / 8;
            // Example: size 36 gives s=12 for a six-point bolt polygon anchored 6 px right of and
            // 4 px below center.
            int s = Math.max(8, size / 3);
            Polygon p = new Polygon();
            p.addPoint(bx, by);
            p.addPoint(bx - s / 3, by + s / 6);
            p.addPoint(bx + s / 6, by + s / 6);
            p.addPoint(bx - s / 2, by + s);
            p.addPoint(bx + s / 3, by + s / 3);
            p.addPoint(bx, by + s / 3);
            g2.setColor(storm);
            g2.fillPolygon(p);
        };

        // condFromCode returns only 0 to 5, so one of these cases always applies.
        switch (cond) {
            case 0:
                drawSun.run();
                break;
            case 1:
                drawSun.run();
                drawCloud.run();
                break;
            case 2:
                drawCloud.run();
                break;
            case 3:
                drawCloud.run();
                drawRain.run();
                break;
            case 4:
                drawCloud.run();
                drawSnow.run();
                break;
            case 5:
                drawCloud.run();
                drawRain.run();
                drawBolt.run();
                break;
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
    }

    /**
     * The message is concatenated as given, so a null message prints as "null". Retry calls
     * fetchAndRenderAsync, which switches the holder back to the loading card and starts a new
     * worker.
     */
    private JPanel buildErrorPanel(String msg) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel("天气数据加载失败：" + msg, SwingConstants.CENTER), BorderLayout.CENTER);
        JButton retry = new JButton("重试");
        retry.addActionListener((ActionEvent e) -> fetchAndRenderAsync());
        JPanel south = new JPanel();
        south.add(retry);
        p.add(south, BorderLayout.SOUTH);
        return p;
    }

    /**
     * Only slashes are replaced: "America/Toronto" becomes "America%2FToronto". Every other
     * character passes through unchanged.
     */
    private static String encode(String s) {
        return s.replace("/", "%2F");
    }
}
