/*
 * Modal dialog that shows a live webcam preview and returns one captured frame. captureImage
 * builds the dialog and opens the default camera through the sarxos webcam library, and shows the
 * dialog only if that succeeds. Because the dialog is application-modal, setVisible blocks until
 * it is disposed, and then the stored image is returned. Capture paints the preview into an image
 * and closes the dialog, while Cancel or the close button leave the image null. The camera is
 * released on capture, cancel and close.
 */
package org.fentaro.client.platform.bar.dialog;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamPanel;
import com.github.sarxos.webcam.WebcamResolution;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.BarUtil;

class CameraCaptureDlg extends JDialog implements ActionListener {

	private Webcam webcam;
	private WebcamPanel webcamPanel;

	private JButton btnCapture;
	private JButton btnCancel;

	/**
	 * Stays null unless a capture succeeds; captureImage reads it after the modal dialog returns.
	 */
	private BufferedImage capturedImage;

	/**
	 * Width reserved to the right of the preview for the button column.
	 */
	private static final int SIDE_PANEL_WIDTH = 140;
	/**
	 * Diameter of each round button.
	 */
	private static final int BUTTON_SIZE = 84;
	/**
	 * Margin around the preview area.
	 */
	private static final int OUTER_GAP = 16;

	private CameraCaptureDlg(Window owner) {
		super(owner, "Take Photo", ModalityType.APPLICATION_MODAL);
		initDialog();
	}

	/**
	 * Returns null when no camera is found, the camera cannot be opened, or the user cancels or
	 * closes the dialog.
	 */
	static BufferedImage captureImage(Component parent) {
		Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
		CameraCaptureDlg dlg = new CameraCaptureDlg(owner);
		if (!dlg.initCamera()) {
			dlg.dispose();
			return null;
		}
		dlg.setVisible(true);
		return dlg.capturedImage;
	}

	private void initDialog() {
		getContentPane().setLayout(null);
		setSize(700, 560);
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		BarUtil.positionDialogOnIcuposScreen(this, getOwner());

		btnCapture = createCircleButton("Capture", new Color(58, 134, 255), Color.WHITE);
		btnCancel = createCircleButton("Cancel", new Color(234, 238, 245), new Color(70, 78, 90));
		btnCapture.addActionListener(this);
		btnCancel.addActionListener(this);

		getContentPane().add(btnCancel);
		getContentPane().add(btnCapture);

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				layoutComponents();
			}
		});

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				releaseCamera();
			}

			@Override
			public void windowOpened(WindowEvent e) {
				layoutComponents();
			}

			@Override
			public void windowClosed(WindowEvent e) {
				releaseCamera();
			}
		});
		layoutComponents();
	}

	/**
	 * Picks the first listed view size that is at least VGA in both dimensions, falling back to
	 * VGA itself if none qualifies. On any Throwable, the partly opened camera is released before
	 * the error message. A false result tells captureImage not to show the dialog.
	 */
	private boolean initCamera() {
		try {
			webcam = Webcam.getDefault();
			if (webcam == null) {
				BarUtil.showMessageDialog(this, "No camera detected.");
				return false;
			}

			Dimension preferredSize = WebcamResolution.VGA.getSize();
			for (Dimension size : webcam.getViewSizes()) {
				if (size.width >= preferredSize.width && size.height >= preferredSize.height) {
					preferredSize = size;
					break;
				}
			}
			webcam.setViewSize(preferredSize);

			webcamPanel = new WebcamPanel(webcam, preferredSize, true);
			webcamPanel.setMirrored(false);
			webcamPanel.setFPSDisplayed(false);
			webcamPanel.setImageSizeDisplayed(false);
			webcamPanel.setFillArea(false);
			getContentPane().add(webcamPanel);

			layoutComponents();
			return true;
		} catch (Throwable ex) {
			releaseCamera();
			BarUtil.showMessageDialog(this, "Unable to open camera.");
			return false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == btnCapture) {
			try {
				// The disabled button and wait cursor cover the time the frame takes, and both are
				// restored on each failure path.
				btnCapture.setEnabled(false);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				capturedImage = capturePreviewFrame();
				if (capturedImage != null) {
					// The camera is released before dispose, so the device closes as soon as the
					// image is held; the later windowClosed call then finds nothing left to
					// release.
					releaseCamera();
					dispose();
					return;
				}

				setCursor(Cursor.getDefaultCursor());
				btnCapture.setEnabled(true);
				BarUtil.showMessageDialog(this, "Failed to capture image.");
			} catch (Throwable ex) {
				setCursor(Cursor.getDefaultCursor());
				btnCapture.setEnabled(true);
				BarUtil.showMessageDialog(this, "Failed to capture image.");
			}
		} else if (src == btnCancel) {
			capturedImage = null;
			dispose();
		}
	}

	/**
	 * Positions the preview and buttons by hand because the content pane has no layout manager.
	 * Before display the content pane can be zero-sized, so the dialog's own size is used. Example
	 * at 700 by 560 with a 640 by 480 view: the preview area is 528 by 528 and the preview 528 by
	 * 396 at y 82. The buttons sit at x 572, with Cancel at y 187 and Capture at y 289.
	 */
	private void layoutComponents() {
		int width = getContentPane().getWidth();
		int height = getContentPane().getHeight();
		if (width <= 0 || height <= 0) {
			width = Math.max(1, getWidth());
			height = Math.max(1, getHeight());
		}
		if (width <= 0 || height <= 0) {
			return;
		}

		int previewX = OUTER_GAP;
		int previewY = OUTER_GAP;
		int previewAreaWidth = Math.max(200, width - SIDE_PANEL_WIDTH - OUTER_GAP * 2);
		int previewAreaHeight = Math.max(200, height - OUTER_GAP * 2);
		int previewWidth = previewAreaWidth;
		int previewHeight = previewAreaHeight;
		// Fits the camera's aspect ratio inside the area: full width first, then full height if
		// full width would be too tall.
		if (webcam != null && webcam.getViewSize() != null && webcam.getViewSize().width > 0 && webcam.getViewSize().height > 0) {
			double aspect = (double) webcam.getViewSize().width / webcam.getViewSize().height;
			previewWidth = previewAreaWidth;
			previewHeight = (int) Math.round(previewWidth / aspect);
			if (previewHeight > previewAreaHeight) {
				previewHeight = previewAreaHeight;
				previewWidth = (int) Math.round(previewHeight * aspect);
			}
		}
		previewX += Math.max(0, (previewAreaWidth - previewWidth) / 2);
		previewY += Math.max(0, (previewAreaHeight - previewHeight) / 2);

		if (webcamPanel != null) {
			webcamPanel.setBounds(previewX, previewY, previewWidth, previewHeight);
		}

		int sidePanelX = OUTER_GAP + previewAreaWidth;
		int buttonX = sidePanelX + (SIDE_PANEL_WIDTH - BUTTON_SIZE) / 2;
		int centerY = OUTER_GAP + previewAreaHeight / 2;
		int spacing = 18;
		int cancelY = centerY - BUTTON_SIZE - spacing / 2;
		int captureY = centerY + spacing / 2;

		btnCancel.setBounds(buttonX, cancelY, BUTTON_SIZE, BUTTON_SIZE);
		btnCapture.setBounds(buttonX, captureY, BUTTON_SIZE, BUTTON_SIZE);
		repaint();
	}

	/**
	 * Copies what the preview panel currently paints, at the panel's on-screen size rather than
	 * the camera resolution. Only when the panel is missing or unsized does it ask the webcam for
	 * an image.
	 */
	private BufferedImage capturePreviewFrame() {
		if (webcamPanel != null && webcamPanel.getWidth() > 0 && webcamPanel.getHeight() > 0) {
			BufferedImage frame = new BufferedImage(webcamPanel.getWidth(), webcamPanel.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = frame.createGraphics();
			try {
				webcamPanel.paint(g2);
			} finally {
				g2.dispose();
			}
			return frame;
		}
		return webcam == null ? null : webcam.getImage();
	}

	/**
	 * Builds a button painted as a filled circle with a faint outline and centred text. contains
	 * is overridden so only clicks inside the ellipse count, not the square corners.
	 */
	private JButton createCircleButton(String text, Color background, Color foreground) {
		JButton button = new JButton(text) {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				try {
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2.setColor(getBackground());
					g2.fillOval(0, 0, getWidth() - 1, getHeight() - 1);
					g2.setColor(new Color(0, 0, 0, 35));
					g2.drawOval(0, 0, getWidth() - 1, getHeight() - 1);
					g2.setColor(getForeground());
					Font font = getFont();
					if (font != null) {
						g2.setFont(font);
					}
					FontMetrics fm = g2.getFontMetrics();
					int textX = (getWidth() - fm.stringWidth(getText())) / 2;
					// Centres the text box vertically, then adds the ascent because drawString
					// takes the baseline.
					int textY = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
					g2.drawString(getText(), textX, textY);
				} finally {
					g2.dispose();
				}
			}

			@Override
			protected void paintBorder(Graphics g) {
			}

			@Override
			public boolean contains(int x, int y) {
				Shape shape = new Ellipse2D.Float(0, 0, getWidth(), getHeight());
				return shape.contains(x, y);
			}
		};
		button.setBackground(background);
		button.setForeground(foreground);
		button.setFont(new Font("Arial", Font.BOLD, 13));
		button.setFocusPainted(false);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setOpaque(false);
		button.setHorizontalAlignment(SwingConstants.CENTER);
		button.setVerticalAlignment(SwingConstants.CENTER);
		button.setAlignmentX(0.5f);
		button.setAlignmentY(0.5f);
		return button;
	}

	/**
	 * Stops the panel and closes the camera, ignoring errors from either, then clears both fields
	 * so later calls from capture, close and the window events do nothing.
	 */
	private void releaseCamera() {
		try {
			if (webcamPanel != null) {
				webcamPanel.stop();
			}
		} catch (Throwable ignored) {
		}

		try {
			if (webcam != null && webcam.isOpen()) {
				webcam.close();
			}
		} catch (Throwable ignored) {
		}

		webcamPanel = null;
		webcam = null;
	}
}
