/*
 * Feeds a fixed list of 11 rows for the time-and-date screen: subtitle rows 0 and 3, start and end
 * time rows 1 and 2, and day-of-week checkbox rows 4 to 10 (Sunday to Saturday). Labels and
 * checked flags live in arrays so they survive view recycling, and each bound view is tagged with
 * its position so setLabel and setChecked update only a view still showing that row. Checkbox
 * changes are stored and passed on to the registered item click listener.
 */
package il.co.sytemex.minitasker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import il.co.sytemex.minitasker.R;

public class TimeSlotAdapter extends BaseAdapter implements
        CompoundButton.OnCheckedChangeListener {
    /**
     * Holds the view last bound for each position, or null; a recycled view may since show another
     * row, which the position tag reveals.
     */
    private final TextView[] views;
    /**
     * A null entry means bindText uses the row's default string.
     */
    private final String[] labels;
    /**
     * Checked flags by position; only the checkbox rows 4 to 10 are shown with them.
     */
    private final boolean[] checks;
    private AdapterView.OnItemClickListener itemClickListener;

    private final Context context;

    public TimeSlotAdapter(Context context) {
        super();
        this.context = context;
        views = new TextView[11];
        labels = new String[11];
        checks = new boolean[11];
    }

    /**
     * Must match getItemViewType, so a recycled view always has the layout its type expects.
     */
    public int getLayoutResource(int position) {
        int res_id;
        switch (position) {
            case 0:
            case 3:
                res_id = R.layout.list_subtitle;
                break;
            case 1:
            case 2:
                res_id = R.layout.list_item_1;
                break;
            default:
                res_id = R.layout.list_item_checkbox_small;
                break;
        }
        return res_id;
    }

    /**
     * Updates the live view only while its tag still equals this position; otherwise the label
     * waits in labels until the row is bound again.
     */
    public void setLabel(int position, String label) {
        TextView v = views[position];
        labels[position] = label;
        Integer pos = (v != null) ? (Integer) v.getTag() : null;
        if ((v != null) && (pos != null) && (pos == position)) {
            v.setText(label);
        }
    }

    /**
     * Must be called only for positions whose cached view is a CheckBox or still null; before any
     * row is bound only the stored flag changes.
     */
    public void setChecked(int position, boolean checked) {
        CheckBox checkBox = (CheckBox) views[position];
        checks[position] = checked;
        if (checkBox != null && Integer.valueOf(position).equals(checkBox.getTag())) {
            checkBox.setChecked(checked);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void bindText(TextView view, int position) {
        if (labels[position] != null) {
            view.setText(labels[position]);
        } else {
            switch (position) {
                case 0:
                    view.setText(R.string.time_title_1);
                    break;
                case 1:
                    view.setText(R.string.time_set_start_no_selection);
                    break;
                case 2:
                    view.setText(R.string.time_set_end_no_selection);
                    break;
                case 3:
                    view.setText(R.string.time_title_2);
                    break;
                case 4:
                    view.setText(R.string.time_repeat_sun);
                    break;
                case 5:
                    view.setText(R.string.time_repeat_mon);
                    break;
                case 6:
                    view.setText(R.string.time_repeat_tue);
                    break;
                case 7:
                    view.setText(R.string.time_repeat_wed);
                    break;
                case 8:
                    view.setText(R.string.time_repeat_thu);
                    break;
                case 9:
                    view.setText(R.string.time_repeat_fri);
                    break;
                case 10:
                    view.setText(R.string.time_repeat_sat);
                    break;
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return 11;
    }

    @Override
    public Object getItem(int position) {
        // Returns the view last bound for the row, or null if it has not been shown yet.
        return views[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int pos) {
        int type;
        switch (pos) {
            case 0:
            case 3:
                type = 0;
                break;
            case 1:
            case 2:
                type = 1;
                break;
            default:
                type = 2;
                break;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rowView;
        if (convertView == null) {
            // Each row's root view is itself a TextView or CheckBox, which the casts below rely
            // on.
            rowView = inflater.inflate(getLayoutResource(position), null);
            assert rowView != null;
            switch (getItemViewType(position)) {
                case 2:
                    ((CheckBox) rowView).setOnCheckedChangeListener(this);
                    break;
            }
        } else {
            rowView = convertView;
        }

        TextView textView = (TextView) rowView;
        views[position] = textView;
        textView.setFocusable(!isEnabled(position));
        // The tag is set before the checked state below, so a change event fired there writes to
        // this row's entry in checks.
        textView.setTag(position);

        bindText(textView, position);

        if (getItemViewType(position) == 2) {
            CheckBox checkbox = (CheckBox) rowView;
            // If a recycled checkbox changes state here, onCheckedChanged fires and reaches the
            // item click listener.
            checkbox.setChecked(checks[position]);
            checkbox.setTag(position);
        }

        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        switch (position) {
            case 0:
            case 3:
                return false;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The listener gets a null parent and the checked flag in the id argument, 1 for checked
        // and 0 for unchecked.
        Integer pos = (Integer) buttonView.getTag();
        if (pos != null) {
            checks[pos] = isChecked;
            if (itemClickListener != null) {
                itemClickListener.onItemClick(null, buttonView, pos, (isChecked ? 1 : 0));
            }
        }
    }
}
