/*
 * Shows a modal dialog with a caption, the change amount in 96-point bold text and an OK button.
 * The dialog closes on OK, on Enter, on the window's close box, or on a click on the caption, the
 * amount or the pane.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;

/** Modal dialog showing, in big text, the money to hand back to the customer; OK or a click closes it. */
public class ChangeDlg extends JDialog {

	public ChangeDlg(BarFrame owner, String moneyText) {
		// The true flag makes the dialog modal, so opening it blocks the caller until the dialog
		// is disposed.
		super(owner, BarFrame.consts.Change(), true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JLabel lblCaption = new JLabel(BarFrame.consts.Change(), SwingConstants.CENTER);
		lblCaption.setFont(new Font("Arial", Font.PLAIN, 28));
		JLabel lblMoney = new JLabel(moneyText, SwingConstants.CENTER);
		lblMoney.setFont(new Font("Arial", Font.BOLD, 96));
		lblMoney.setBorder(BorderFactory.createEmptyBorder(10, 40, 10, 40));
		JButton btnOK = new JButton(BarFrame.consts.OK());
		btnOK.setFont(new Font("Arial", Font.BOLD, 28));
		btnOK.addActionListener(e -> dispose());

		// Caption goes on top, amount in the middle and OK at the bottom, with 10 pixels between
		// rows.
		getContentPane().setLayout(new BorderLayout(0, 10));
		getContentPane().add(lblCaption, BorderLayout.NORTH);
		getContentPane().add(lblMoney, BorderLayout.CENTER);
		getContentPane().add(btnOK, BorderLayout.SOUTH);
		// a click anywhere on the dialog closes it like OK
		MouseAdapter closeOnClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				dispose();
			}
		};
		getContentPane().addMouseListener(closeOnClick);
		lblCaption.addMouseListener(closeOnClick);
		lblMoney.addMouseListener(closeOnClick);
		// Making OK the default button lets Enter close the dialog too.
		getRootPane().setDefaultButton(btnOK);
		// pack runs before positioning, so the position call sees the final size that the large
		// amount text sets.
		pack();
		BarUtil.positionDialogOnIcuposScreen(this, owner);
	}
}
