package org.fentaro.client.platform.bar.pannel.vip;

import java.sql.Timestamp;

/** VIP customer data transfer object */
public class VipCustomer {
    int id;
    String displayName;
    Timestamp joinTime;
    /**
     * In cents. VipComparators compares it as a long.
     */
    long debtCents;
}
