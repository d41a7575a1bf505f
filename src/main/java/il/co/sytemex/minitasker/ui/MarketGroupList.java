/*
 * A child list for one group that holds just a single failed-parsing row.
 */
package il.co.sytemex.minitasker.ui;

import java.util.ArrayList;

class MarketGroupList extends ArrayList<FailedParseItem>
{
    final MarketActivity activity;

    MarketGroupList(MarketActivity activity)
    {
        this.activity = activity;

        add(new FailedParseItem(this));
    }
}
