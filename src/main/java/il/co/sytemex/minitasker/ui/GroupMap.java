/*
 * One group header row as a map; its ROOT_NAME key is what both grouped list adapters bind to
 * text1.
 */
package il.co.sytemex.minitasker.ui;

import java.util.HashMap;

class GroupMap extends HashMap<String, String>
{
    final GroupedListActivity owner;
    final String groupName;

    GroupMap(GroupedListActivity owner, String name)
    {
        this.owner = owner;
        this.groupName = name;

        put("ROOT_NAME", this.groupName);
    }
}
