/*
 * Holds two components in a null layout and shows one at a time. It switches either immediately or
 * by a timed horizontal slide in which the incoming panel enters from the right and pushes the
 * outgoing one off to the left. showing tracks the visible panel, and anim is non-null only while
 * a slide runs. Immediate switches cancel a running slide.
 */
package org.fentaro.client.platform.bar.pannel;

import javax.swing.JComponent;
import javax.swing.Timer;

public class SlidePanel extends JComponent {
	private final JComponent first;
	private final JComponent second;
	private JComponent showing;

	private Timer anim;
	private int animX;
	private JComponent incoming;
	private JComponent outgoing;

	/**
	 * With integer division, stepMs is 16, so a slide lasts 400 ms at roughly 60 ticks per second.
	 */
	private final int durationMs = 400;
	private final int fps = 60;
	private final int stepMs = 1000 / fps;

	public SlidePanel(JComponent first, JComponent second) {
		setLayout(null);
		this.first = first;
		this.second = second;
		add(first);
		add(second);
		showing = first;
		first.setVisible(true);
		second.setVisible(false);
	}

	public void showAImmediate() {
		stopAnim();
		showing = first;
		first.setBounds(0, 0, getWidth(), getHeight());
		second.setVisible(false);
		first.setVisible(true);
		repaint();
	}

	public void showBImmediate() {
		stopAnim();
		showing = second;
		second.setBounds(0, 0, getWidth(), getHeight());
		first.setVisible(false);
		second.setVisible(true);
		repaint();
	}

	public void slideToB() {
		slide(showing, second);
	}

	public void slideToA() {
		slide(showing, first);
	}

	private void slide(JComponent from, JComponent to) {
		// The call is ignored when the target is already showing or while another slide is
		// running.
		if (from == to || anim != null) return;
		int w = getWidth();
		int h = getHeight();
		outgoing = from;
		incoming = to;
		incoming.setBounds(w, 0, w, h);
		incoming.setVisible(true);
		long startMs = System.currentTimeMillis();

		animX = w;
		anim = new Timer(stepMs, e -> {
			long elapsedMs = System.currentTimeMillis() - startMs;
			// Progress comes from wall-clock time rather than the tick count, so late timer ticks
			// do not stretch the slide.
			double progress = Math.min(1.0, elapsedMs / (double) durationMs);
			double eased = 1.0 - Math.pow(1.0 - progress, 3.0); // easeOutCubic
			// At 200 ms progress is 0.5 and eased is 0.875, so for w = 800 animX is 100.
			animX = (int) Math.round(w * (1.0 - eased));
			if (animX < 0) animX = 0;
			incoming.setLocation(animX, 0);
			// The outgoing panel stays butted against the incoming panel's left edge.
			outgoing.setLocation(animX - getWidth(), 0);
			// The slide also ends once rounding brings animX to 0, before the full duration.
			if (progress >= 1.0 || animX == 0) {
				stopAnim();
				incoming.setLocation(0, 0);
				outgoing.setVisible(false);
				showing = incoming;
			}
			repaint();
		});
		anim.start();
	}

	private void stopAnim() {
		if (anim != null) {
			anim.stop();
			anim = null;
		}
	}

	@Override
	public void doLayout() {
		int w = getWidth();
		int h = getHeight();

		// 当前显示的面板铺满
		if (showing != null) showing.setBounds(0, 0, w, h);

		// 另一面放在右侧待命
		if (showing == first) {
			second.setBounds(w, 0, w, h);
		} else {
			first.setBounds(w, 0, w, h);
		}
	}
}
