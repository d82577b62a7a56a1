/*
 * Handles the add-table button. When the bar is not in single-user mode, it first asks for a login
 * and stops if the login fails. It then opens the table dialog and, after that call returns,
 * rebuilds the tables panel. One shared instance is created lazily by getInstance and keeps the
 * button it was bound to.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.dialog.TableDlg;
import org.fentaro.client.platform.bar.dialog.statistics.SignInOutListDlg;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.TablesPanel;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;

public class Cmd_AddTable implements SamActionListener
{
	private static Cmd_AddTable instance = null;

	private ISButton sourceBtn;

	private Cmd_AddTable()
	{
	}

	public static Cmd_AddTable getInstance()
	{
		if( instance == null )
		{
			instance = new Cmd_AddTable();
		}
		return instance;
	}

	public ISButton getSourceBtn()
	{
		return sourceBtn;
	}

	@Override
	public void setSourceBtn(ISButton btn)
	{
		this.sourceBtn = btn;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		TablesPanel tablesPanel = (TablesPanel)BarFrame.instance.panels[0];
		if( !BarOption.isSingleUser() )
		{
			LoginDlg loginDlg = new LoginDlg(BarFrame.instance);
			loginDlg.noRefresh = true;
			loginDlg.setVisible(true);

			if( LoginDlg.PASSED )
			{
				SignInOutListDlg.checkSignIn();
			}
			else
			{
				return;
			}

			// A user type of 2 or higher is lowered to 1, so a login made here ends with
			// normal-user rights.
			if( LoginDlg.getUSERTYPE() >= 2 )
			{
				LoginDlg.setUSERTYPE(1);//normal user type
			}
		}

		TableDlg tableDlg = new TableDlg(null, null);
		tableDlg.setVisible(true);
		tablesPanel.initContent();
	}
}
