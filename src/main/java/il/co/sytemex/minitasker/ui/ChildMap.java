/*
 * Holds one child row of a grouped list as a map whose CHILD_NAME and CHILD_DESC keys are the ones
 * GroupedListActivity binds to its two text views.
 */
package il.co.sytemex.minitasker.ui;

import java.util.HashMap;

class ChildMap extends HashMap<String, String>
{
    final GroupedListActivity owner;
    final String childName;
    final String childDesc;

    ChildMap(GroupedListActivity owner, String name, String desc)
    {
        this.owner = owner;

        childName = name;
        childDesc = desc;

        put("CHILD_NAME", childName);
        put("CHILD_DESC", childDesc);
    }
}
