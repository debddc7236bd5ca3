// Stand-in for the billing plug-in's converters from billing-client objects to the values sent to Dart.
package billing;

import billingclient.BillingOutcome;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Converters {
    public static HashMap<String, Object> toResponse(BillingOutcome outcome) {
        HashMap<String, Object> response = new HashMap<>();
        response.put("responseCode", outcome.responseCode);
        response.put("debugMessage", outcome.debugMessage);
        return response;
    }

    /** A copy the codec can send. */
    public static ArrayList<Object> toPurchaseList(List<?> purchases) {
        return new ArrayList<>(purchases);
    }
}
