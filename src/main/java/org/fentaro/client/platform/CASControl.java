package org.fentaro.client.platform;

import org.fentaro.client.platform.pimmodel.PIMDBModel;

/** The application controller: hands out the PIM model that reads and saves records. */
public class CASControl {
	public static final CASControl ctrl = new CASControl();

	private final PIMDBModel model = new PIMDBModel();

	public PIMDBModel getModel() {
		return model;
	}
}
