/*
 * Opens the report dialog behind login checks. With several users, a new login is required every
 * time and the dialog opens only if it passes. In single-user mode with login-before-report
 * enabled, a user type below 2 must log in. Type 3 is refused while any bill opened after the time
 * stored in the newest systeminfo row exists. Sign-in is checked before the dialog opens.
 */
package org.fentaro.client.platform.bar.action;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.DialogOutsideClickCloser;
import org.fentaro.client.platform.bar.dialog.report.ReportDlg;
import org.fentaro.client.platform.bar.dialog.statistics.SignInOutListDlg;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class Cmd_Report implements SamActionListener
{
	private static Cmd_Report instance = null;
	private ISButton sourceBtn = null;

	private Cmd_Report()
	{
	}

	public static Cmd_Report getInstance()
	{
		if (instance == null)
			instance = new Cmd_Report();
		return instance;
	}

	public ISButton getSourceBtn()
	{
		return sourceBtn;
	}

	public void setSourceBtn(ISButton sourceBtn0)
	{
		sourceBtn = sourceBtn0;
	}

	public void actionPerformed(java.awt.event.ActionEvent e)
	{
		if (!BarOption.isSingleUser())
		{
			LoginDlg loginDlg = new LoginDlg(BarFrame.instance);
			loginDlg.noRefresh = true;
			loginDlg.setVisible(true);
			if (LoginDlg.PASSED)
			{
				ReportDlg dlg = new ReportDlg(BarFrame.instance);
				DialogOutsideClickCloser.install(dlg);
				dlg.setVisible(true);
			}
		}
		else
		{
			if (BarOption.isNeedLoginBeforeReport())
			{
				// Types 2 and above skip the login prompt; type 3 still goes through the open-bill
				// check below.
				if (LoginDlg.getUSERTYPE() < 2)
				{
					LoginDlg loginDlg = new LoginDlg(BarFrame.instance);
					loginDlg.noRefresh = true;
					loginDlg.setVisible(true);
					if (!LoginDlg.PASSED)
						return;
				}
				if (LoginDlg.getUSERTYPE() == 3)
				{
					StringBuilder sql = new StringBuilder("select * from systeminfo order by id desc limit 1");
					try
					{
						java.sql.ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
						// The result of next() is ignored; with no systeminfo row, getString
						// throws and the catch ends the action without a report.
						rs.next();
						String endTime = rs.getString("version");
						sql = new StringBuilder("select * from Bill where opentime > '").append(endTime).append("'");
						rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
						// Moving after the last row and back one places the cursor on the last
						// row, so getRow gives the row count: 0 when no bill matched.
						rs.afterLast();
						rs.relative(-1);
						int tmpPos = rs.getRow();
						if (tmpPos > 0)
						{
							BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.CloseBatchFirst());
							return;
						}
					} catch (Exception exp)
					{
						// Any query failure silently ends the action without showing the report.
						return;
					}
				}
				SignInOutListDlg.checkSignIn();
			}

			ReportDlg dlg = new ReportDlg(BarFrame.instance);
			DialogOutsideClickCloser.install(dlg);
			dlg.setVisible(true);
		}
	}
}
