/*
 * Action listener that NumButton tells its source button before registering it.
 */
package org.fentaro.client.platform.bar.uibeans;

import java.awt.event.ActionListener;

public interface SamActionListener extends ActionListener {
	void setSourceBtn(ISButton sourceBtn);
}
