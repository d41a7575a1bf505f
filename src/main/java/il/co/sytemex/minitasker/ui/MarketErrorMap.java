/*
 * Single-entry map binding the key ROOT_NAME to the localized market error text.
 */
package il.co.sytemex.minitasker.ui;

import il.co.sytemex.minitasker.R;

import java.util.HashMap;

class MarketErrorMap extends HashMap {
    final MarketLoader owner;

    MarketErrorMap(MarketLoader owner) {
        this.owner = owner;

        // Needs the owner's activity to be set before construction.
        put("ROOT_NAME", this.owner.activity.getString(R.string.market_error));
    }
}
