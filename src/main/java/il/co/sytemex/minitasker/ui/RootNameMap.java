/*
 * Single-entry map binding the key ROOT_NAME to the root name given at construction.
 */
package il.co.sytemex.minitasker.ui;

import java.util.HashMap;

class RootNameMap extends HashMap {
    final MarketLoader owner;
    final String rootName;

    RootNameMap(MarketLoader owner, String rootName) {
        this.owner = owner;
        this.rootName = rootName;

        put("ROOT_NAME", this.rootName);
    }
}
