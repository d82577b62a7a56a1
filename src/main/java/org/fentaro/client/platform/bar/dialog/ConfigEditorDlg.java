package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.CASUtility;
import org.fentaro.client.platform.casutil.L;

/** Text editor for the settings file PIMConfig.ini; saving also puts the new settings in force. */
public class ConfigEditorDlg extends JDialog {
	final File file = new File(CASUtility.getPIMDirPath() + "PIMConfig.ini");
	final JTextArea text = new JTextArea();

	public ConfigEditorDlg(BarFrame parent) {
		super(parent, true);
		setTitle(file.getAbsolutePath());
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		try {
			if (file.exists()) text.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			L.e("ConfigEditorDlg", "cannot read " + file, e);
		}
		text.setCaretPosition(0);
		JButton save = new JButton(BarFrame.consts.OK());
		JButton cancel = new JButton(BarFrame.consts.Cancel());
		save.addActionListener(e -> {
			if (save()) dispose();
		});
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(save);
		buttons.add(cancel);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setBounds((CustOpts.SCRWIDTH - 700) / 2, (CustOpts.SCRHEIGHT - 600) / 2, 700, 600);
	}

	/**
	 * Puts the text in force as the settings and saves them to the file, so the next saved setting
	 * does not write the old values back. False (and a message) when the text cannot be read as
	 * key=value lines.
	 */
	boolean save() {
		Properties p = new Properties();
		try {
			p.load(new StringReader(text.getText()));
		} catch (IOException | IllegalArgumentException e) {
			BarUtil.showMessageDialog(this, e.getMessage());
			return false;
		}
		synchronized (CustOpts.custOps.hash) {
			CustOpts.custOps.hash.clear();
			CustOpts.custOps.hash.putAll(p);
		}
		CustOpts.custOps.saveData();
		return true;
	}
}
