/*
 * The background loader for the market screen. It downloads through the activity, parses the reply
 * into child rows, and pairs those rows with group rows in a new adapter.
 */
package il.co.sytemex.minitasker.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.widget.SimpleExpandableListAdapter;

import il.co.sytemex.minitasker.R;

import java.util.ArrayList;
import java.util.List;

class MarketLoader extends AsyncTaskLoader<SimpleExpandableListAdapter>
{
    final MarketActivity activity;

    MarketLoader(MarketActivity activity, Context context)
    {
        super(context);

        this.activity = activity;
    }

    public SimpleExpandableListAdapter buildAdapter()
    {
        List groupData = new ArrayList();
        // The activity's loaded and loading flags are set before the download, so they read as
        // loading for as long as this runs.
        activity.loaded = false;
        activity.loading = true;

        String response = activity.download();

        List childData = activity.parseMarketJson(response);

        String[] names = activity.groupNames.toArray(new String[activity.groupNames.size()]);

        // Group titles are used only when parsing produced one child list per title. For example,
        // 3 names and 3 child lists give 3 groups; any other count gives the single MarketErrorMap
        // group.
        if (childData.size() == names.length)
        {
            for (String name : names)
                groupData.add(new RootNameMap(this, name));
        }
        else
            groupData.add(new MarketErrorMap(this));

        String groupFrom[] = new String[] { "ROOT_NAME" };
        int groupTo[] = new int[] { android.R.id.text1 };

        String childFrom[] = new String[] { "CHILD_NAME" };
        int childTo[] = new int[] { android.R.id.text1 };

        return new SimpleExpandableListAdapter(activity, groupData, R.layout.expandable_list_header, groupFrom, groupTo,
                childData, R.layout.list_item_1, childFrom, childTo);
    }

    @Override
    public SimpleExpandableListAdapter loadInBackground()
    {
        return buildAdapter();
    }
}
