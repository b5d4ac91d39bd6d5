// Stand-in for Google Play's buy page (both billing services' PURCHASE_INTENT / BUY_INTENT), which
// cannot be had here. Nobody pays on it: it closes at once as "user canceled" (v2: a RESPONSE_CODE
// broadcast for the request; v3: RESULT_CANCELED with RESPONSE_CODE 1). v2 answers RESULT_OK for
// an item a test's own call (MarketBillingService.markPaid) made paid.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in buy page: ends every purchase unpaid.
 */
public class BuyPageActivity extends Activity {
    private static final int RESULT_USER_CANCELED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra("request_id")) {
            MarketBillingService.sendResponseCode(this, intent.getStringExtra("package_name"),
                    intent.getLongExtra("request_id", -1),
                    MarketBillingService.isPaid(intent.getStringExtra("item_id")) ? 0 : RESULT_USER_CANCELED);
        }
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        // Always canceled at once; Google Play's page waits for the user.
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
