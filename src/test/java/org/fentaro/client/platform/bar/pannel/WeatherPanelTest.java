/*
 * Runs a WeatherPanel on the Swing event thread, first with no reachable forecast host and then
 * against a local weather service started from stubs/weather. With no host, the Retry button must
 * appear and no chart. After Retry is clicked, a chart must appear, and the service must have
 * logged the expected request. The weatherHost setting is shared global state, so it is reset in
 * finally.
 */
package org.fentaro.client.platform.bar.pannel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.net.StandIn;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.junit.jupiter.api.Test;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.XYChart;

/** The customer display's forecast: the error card with Retry while the service is down, then the chart from it. */
class WeatherPanelTest {
	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			// Depth-first search that checks each component before looking inside it; isInstance
			// guards the unchecked cast.
			if (type.isInstance(c) && test.test((T) c)) return (T) c;
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static <T extends Component> T waitFor(Container root, Class<T> type, Predicate<T> test) throws Exception {
		// The one-element array lets the lambda passed to invokeAndWait hand its result back,
		// because a lambda may only capture effectively final locals.
		Object[] found = new Object[1];
		// Searches on the event thread every 100 ms for up to 20 seconds, since the panel may add
		// these components after construction returns.
		for (long end = System.currentTimeMillis() + 20_000; found[0] == null && System.currentTimeMillis() < end; Thread.sleep(100))
			SwingUtilities.invokeAndWait(() -> found[0] = find(root, type, test));
		assertNotNull(found[0], type.getSimpleName() + " did not appear");
		return type.cast(found[0]);
	}

	@Test
	void aFailedForecastOffersRetryWhichShowsTheDaysTheServiceAnswers() throws Exception {
		TestDb.start();
		WeatherPanel[] panel = new WeatherPanel[1];
		SwingUtilities.invokeAndWait(() -> panel[0] = new WeatherPanel());
		JButton retry = waitFor(panel[0], JButton.class, b -> "重试".equals(b.getText()));
		assertNull(find(panel[0], XChartPanel.class, c -> true));
		try (StandIn service = new StandIn("stubs/weather/WeatherStandIn.java")) {
			CustOpts.custOps.setKeyAndValue("weatherHost", service.base);
			SwingUtilities.invokeAndWait(retry::doClick);
			@SuppressWarnings("unchecked")
			XChartPanel<XYChart> chart = waitFor(panel[0], XChartPanel.class, c -> true);
			LocalDate today = LocalDate.now(ZoneId.of("America/Toronto"));
			// The logged request spans fifteen days, today in the Toronto zone minus seven through
			// plus seven, at fixed coordinates with four daily fields.
			assertEquals("forecast " + today.minusDays(7) + ".." + today.plusDays(7) + " at 45.61,-73.62 fields=temperature_2m_max,temperature_2m_min,weathercode,windspeed_10m_max",
					service.nextLine("forecast", 5));
			// 7 days back, today and 7 ahead give 15 x values in the zero-degree series.
			assertEquals(15, chart.getChart().getSeriesMap().get("0°C").getXData().length, "one point per day asked");
		} finally {
			CustOpts.custOps.setKeyAndValue("weatherHost", "http://127.0.0.1:9/");
		}
	}
}
