package org.fentaro.client.platform.bar.dialog.statistics;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.junit.jupiter.api.Test;

/** The sales trend of a product: the latest weeks in view, and the chart dragged with the mouse. */
class WeeklySalesChartDlgTest {
	/** The viewport's left edge on the screen. */
	private static final int VIEWPORT_SCREEN_X = 100;

	@Test
	void theChartOpensOnTheLatestWeeksAndFollowsTheMouseWhenDragged() throws Exception {
		TestDb.start();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
		SwingUtilities.invokeAndWait(() -> {
			WeeklySalesChartDlg dlg = new WeeklySalesChartDlg((Dialog) null, 0, "none");
			try {
				dlg.addNotify();
				dlg.validate();
				JScrollPane sp = (JScrollPane) ((java.awt.Container) dlg.getContentPane().getComponent(0)).getComponent(1);
				WeeklySalesPlotPanel plot = (WeeklySalesPlotPanel) sp.getViewport().getView();
				plot.scrollToLatest(sp);
				JViewport vp = sp.getViewport();
				int latest = vp.getViewPosition().x;
				assertEquals(plot.getWidth() - vp.getExtentSize().width, latest);
				assertTrue(latest > 20);
				// the mouse goes 10 px to the right twice: the earlier weeks come 10 px into view each time
				mouse(plot, vp, MouseEvent.MOUSE_PRESSED, 500);
				mouse(plot, vp, MouseEvent.MOUSE_DRAGGED, 510);
				mouse(plot, vp, MouseEvent.MOUSE_DRAGGED, 520);
				assertEquals(latest - 20, vp.getViewPosition().x);
			} finally {
				dlg.dispose();
			}
		});
	}

	/** A left-button mouse event at this screen x, at the point of the chart that lies under it now. */
	private static void mouse(WeeklySalesPlotPanel plot, JViewport vp, int id, int screenX) {
		int x = screenX - VIEWPORT_SCREEN_X + vp.getViewPosition().x;
		plot.dispatchEvent(new MouseEvent(plot, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, 10, screenX, 110, 1, false, MouseEvent.BUTTON1));
	}
}
