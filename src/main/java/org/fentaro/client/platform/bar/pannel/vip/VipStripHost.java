package org.fentaro.client.platform.bar.pannel.vip;

/**
 * Callback interface for VIP strip to interact with the host panel.
 */
public interface VipStripHost {
    /**
     * Called by the VIP strip. Link and reminder calls receive the customer's id together with its
     * display name.
     */
    boolean isCurrentBillEmpty();
    void linkCurrentBillToCustomer(int customerId, String customerName);
    void showCustomerReminder(int customerId, String customerName);
    void hideCustomerReminder();

    /** Celebrates a VIP account being paid off. */
    void celebrateVipPaidOff(int vipId, String vipName, boolean applied);
}
