/*
 * One child row whose only CHILD_NAME entry is the market_failedparsing string, read through the
 * parent list's activity.
 */
package il.co.sytemex.minitasker.ui;

import il.co.sytemex.minitasker.R;

import java.util.HashMap;

class FailedParseItem extends HashMap
{
    final MarketGroupList parent;

    FailedParseItem(MarketGroupList parent)
    {
        this.parent = parent;

        put("CHILD_NAME", parent.activity.getString(R.string.market_failedparsing));
    }
}
