/*
 * One market child row whose CHILD_NAME entry is the text MarketLoader binds to text1 in each list
 * item.
 */
package il.co.sytemex.minitasker.ui;

import java.util.HashMap;

class MarketChildMap extends HashMap
{
    final MarketActivity activity;
    final String childName;

    MarketChildMap(MarketActivity activity, String name)
    {
        this.activity = activity;
        this.childName = name;

        put("CHILD_NAME", this.childName);
    }
}
