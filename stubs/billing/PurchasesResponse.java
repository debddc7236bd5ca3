// Stand-in for the billing plug-in's generated purchases-updated message: the billing result and the purchases.
package billing;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public final class PurchasesResponse implements Serializable {
    public final HashMap<String, Object> billingResult;
    public final List<Object> purchases;

    public PurchasesResponse(HashMap<String, Object> billingResult, List<Object> purchases) {
        this.billingResult = billingResult;
        this.purchases = purchases;
    }
}
