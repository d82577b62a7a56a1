/*
 * Shared integer codes, several of which LastSevenDaysSalesCache compares against BILL.STATUS.
 */
package org.fentaro.client.platform.bar.model;

public interface DBConsts {
	final static int ORIGINAL 	= 0;
	final static int OPENNED 	= 1;
	final static int SAVED 		= 2;
	final static int BILL_PRINTED 		= 5;
	final static int ITEM_PRICE_CHANGED 	= 6;
	final static int ITEM_QTY_CHANGED 		= 7;
	final static int SUSPENDED 				= 8;
	final static int REFUND 				= 12;
	final static int STOCKIN_PLAN 			= 51;
	final static int REFUND_PLAN 			= 52;
	final static int COMPLETED 				= 60;
	final static int STOCKIN_PLAN_COMPLETED = 61;
	final static int REFUND_PLAN_COMPLETED  = 62;
	/**
	 * The sales queries count only bills below this value, so VOIDED and every larger code are
	 * excluded.
	 */
	final static int VOIDED 		= 100;
	final static int EXPIRED 		= 500;
	final static int DELETED 		= 1000;
	final static int LOGO_TYPE 		= 10000;
}
