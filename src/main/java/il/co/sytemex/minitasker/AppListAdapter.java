/*
 * Feeds a list of AppInfo items to a list view, one row per item, with each item's position as its
 * id. getView reuses a recycled row when given one, else inflates the icon-and-text layout, then
 * sets the label and, if icons are enabled, the icon.
 */
package il.co.sytemex.minitasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * A list adapter showing apps with their icons and labels.
 */
public class AppListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Kept as the caller's list; every element must be an AppInfo, since getView casts each one.
     */
    private final List items;
    private final PackageManager packageManager;
    private final boolean showIcons;

    public AppListAdapter(Context context, List items, boolean showIcons) {
        super();
        this.context = context;
        this.items = items;
        // Read once here; getView checks it for null before loading icons.
        this.packageManager = context.getPackageManager();
        this.showIcons = showIcons;
    }

    public boolean isShowIcons() {
        return showIcons;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView textView;
        ImageView icon;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (convertView == null) {
            // Inflated with no parent, so the list does not supply layout parameters to the row
            // root.
            view = layoutInflater.inflate(R.layout.list_item_with_icon_1, null);
            assert view != null;
        } else {
            view = convertView;
        }
        // Looked up on each call, as rows keep no cached references to their child views.
        icon = (ImageView) view.findViewById(R.id.icon);

        // Icons only when asked for. Without a package manager, a reused row keeps its previous icon.
        if (showIcons && packageManager != null) {
            icon.setImageDrawable(((AppInfo) items.get(position)).getIcon(context, packageManager));
        }

        textView = (TextView) view.findViewById(R.id.text1);
        textView.setText(((AppInfo) items.get(position)).getLabel());

        return view;
    }
}
