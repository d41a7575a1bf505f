/*
 * A base screen that shows a two-level list built entirely from string array resources. Subclasses
 * name one array of group titles and, for each group index, an array of child names and a parallel
 * array of descriptions. onCreate wraps these in GroupMap and ChildMap rows and binds them through
 * a SimpleExpandableListAdapter. It then opens every group and routes child taps to
 * onChildItemClick.
 */
package il.co.sytemex.minitasker.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import il.co.sytemex.minitasker.R;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupedListActivity extends BaseActivity implements ExpandableListView.OnChildClickListener
{
    protected ExpandableListView listView;

    protected abstract int getGroupNamesRes();

    /**
     * Called once for each group index, from 0 up to the number of group names minus one.
     */
    protected abstract int getChildNamesRes(int index);

    /**
     * The array for a group must have at least as many entries as its child names array, or
     * onCreate throws an index error.
     */
    protected abstract int getChildDescRes(int index);

    @Override
    int getLayoutResource()
    {
        return R.layout.activity_expandable_list;
    }

    protected abstract boolean onChildItemClick(int groupPosition, int childPosition);

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id)
    {
        return onChildItemClick(groupPosition, childPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.listView = (ExpandableListView) findViewById(R.id.lstMain);

        List<GroupMap> groupData = new ArrayList<GroupMap>();
        List<List<ChildMap>> childData = new ArrayList<List<ChildMap>>();

        String names[] = getResources().getStringArray(getGroupNamesRes());
        // The group count is kept here because names is reused below for each group's child names.
        int totalNames = names.length;

        for (String name : names)
            groupData.add(new GroupMap(this, name));

        String groupFrom[] = new String[] { "ROOT_NAME" };
        int groupTo[] = new int[] { android.R.id.text1 };

        for (int i = 0; i < totalNames; i++)
        {
            List<ChildMap> list = new ArrayList<ChildMap>();

            names = getResources().getStringArray(getChildNamesRes(i));

            String descs[] = getResources().getStringArray(getChildDescRes(i));

            // The loop follows the names array, so any extra entries in a longer description array
            // go unused.
            for (int j = 0; j < names.length; j++)
            {
                String name = names[j];
                String desc = descs[j];

                list.add(new ChildMap(this, name, desc));
            }

            childData.add(list);
        }

        String childFrom[] = new String[] { "CHILD_NAME", "CHILD_DESC" };
        int childTo[] = new int[] { android.R.id.text1, android.R.id.text2 };

        SimpleExpandableListAdapter adapter =
                new SimpleExpandableListAdapter(this, groupData, R.layout.expandable_list_header, groupFrom, groupTo,
                        childData, R.layout.expandable_list_item_2, childFrom, childTo);

        listView.setAdapter(adapter);

        // Groups are expanded only after the adapter is set, because expanding works on the
        // adapter's groups.
        for (int i = 0; i < totalNames; i++)
            listView.expandGroup(i);

        listView.setOnChildClickListener(this);
    }
}
