/*
 * Backs an expandable list of tasks. One group cursor from queryTasks supplies a row for each
 * task, and each group lazily gets its own child cursor of stack items from queryStackItems,
 * cached in childCursors. One extra group after the last task renders the add-task row. Child rows
 * come in seven kinds (headers, regular items and a footer), and a regular item can be reordered
 * through moveItemIndex when its touch is cancelled. Changes to selection, expansion and order are
 * written to the database, and the cursors are then re-queried through notifyDataSetChanged or
 * reloadCursors.
 */
package il.co.sytemex.minitasker;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.HeterogeneousExpandableList;
import android.widget.Switch;
import android.widget.TextView;

public class TaskListAdapter extends BaseExpandableListAdapter implements View.OnLongClickListener, View.OnTouchListener, HeterogeneousExpandableList {
	/**
	 * Null until queryTasks returns a cursor. Every getGroup call moves it to the requested row,
	 * so a cursor handed out stays on that row only until the next group lookup.
	 */
	private Cursor groupCursor;
	/**
	 * Sized to the task count on reload and on a data change. Slots stay null until getGroup
	 * queries them, and closeChildCursor resets them.
	 */
	private Cursor[] childCursors;

	private final Context context;
	private final TaskDatabase database;

	/**
	 * Set on a touch down or a long click and cleared on cancel or up. onTouch returns this value
	 * to keep or release the gesture.
	 */
	private boolean dragging = false;

	public TaskListAdapter(Context context) {
		this.context = context;
		database = AppContainer.INSTANCE.database;
		reloadCursors();
	}

	/**
	 * Reads the flag column of the child row. Values from 1 up to one less than the ErrorCode
	 * count map to the ErrorCode with that ordinal; for example, a flag of 2 returns
	 * ErrorCode.values()[2]. A flag of 0, an out-of-range value, a missing row or a missing column
	 * gives UNKNOWN.
	 */
	public ErrorCode getChildFlag(int groupPosition, int childPosition) {
		Cursor c = (Cursor) getChild(groupPosition, childPosition);
		if (c == null)
			return ErrorCode.UNKNOWN;
		try {
			int type = c.getInt(c.getColumnIndexOrThrow("flag"));
			if (type >= 1 && type < ErrorCode.values().length)
				return ErrorCode.values()[type];
		} catch (IllegalArgumentException ex) {
			// unknown type
		}
		return ErrorCode.UNKNOWN;
	}

	void reloadCursors() {
		// Calls the superclass method directly, because the overridden notifyDataSetInvalidated
		// calls back into this method.
		super.notifyDataSetInvalidated();

		// close cursors to avoid memory leaks
		closeCursors();

		groupCursor = database.queryTasks();

		// The child cache is allocated only when the query has rows. With no tasks it stays null
		// after closeCursors, and getGroup returns null before touching it because moveToPosition
		// fails.
		if (groupCursor != null && groupCursor.moveToFirst())
			// allocate potentially needed cursors
			childCursors = new Cursor[groupCursor.getCount()];
	}

	/**
	 * Closes one group's child cursor and clears its slot, so the next getGroup re-queries that
	 * group's stack items. Positions past the end of the array are ignored.
	 */
	public void closeChildCursor(int groupPosition) {
		if (childCursors != null && groupPosition < childCursors.length)
			if (childCursors[groupPosition] != null) {
				childCursors[groupPosition].close();
				childCursors[groupPosition] = null; // force reload
			}
	}

	public void setGroupSelected(int groupPosition, boolean selected) {
		// The id is read before the bounds check. The add-task position and any missing row give
		// id 0, which writes nothing.
		int group_id = (int) getGroupId(groupPosition);
		if (groupPosition >= getGroupCount())
			throw new IndexOutOfBoundsException();

		if (group_id != 0) {
			database.setTaskSelected(group_id, selected);
			notifyDataSetChanged(); // TODO: less power-expensive way?
		}
	}

	/**
	 * Closes every cached child cursor and the group cursor and nulls both references, so lookups
	 * find no data until the cursors are reloaded.
	 */
	public void closeCursors() {
		if (childCursors != null) {
			for (Cursor cursor : childCursors)
				if (cursor != null)
					cursor.close();
			childCursors = null;
		}
		if (groupCursor != null) {
			groupCursor.close();
			groupCursor = null;
		}
	}

	public boolean isGroupSelected(int groupPosition) {
		Cursor g = (Cursor) getGroup(groupPosition);
		return g != null && g.getInt(g.getColumnIndexOrThrow("selected")) == 1;
	}

	public boolean isDragging() {
		return dragging;
	}

    public boolean isGroupExpanded(int groupPosition) {
		Cursor g = (Cursor) getGroup(groupPosition);
		return g != null && g.getInt(g.getColumnIndexOrThrow("expanded")) == 1;
    }

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// getGroup positions the group cursor and creates this group's child cursor on first use.
		// A non-null result therefore means the slot holds a cursor.
		Cursor group = (Cursor) getGroup(groupPosition);
		if (group != null) {
			assert (childCursors != null);
			Cursor c = childCursors[groupPosition];
			// Returns the shared child cursor moved to the requested row, so callers must read
			// from it before another getChild call moves it.
			if (childPosition >= 0 && c.getCount() > childPosition)
				if (c.moveToPosition(childPosition))
					return c;
		}

		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		Cursor c = (Cursor) getChild(groupPosition, childPosition);
		return c == null ? 0 : c.getInt(c.getColumnIndexOrThrow("eid"));
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		Cursor c = (Cursor) getChild(groupPosition, childPosition);
		// The kind column selects the view: 0, 2 and 4 are headers, 1, 3 and 5 are regular items,
		// and 6 is the footer. A missing row gives 0.
		return c == null ? 0 : c.getInt(c.getColumnIndexOrThrow("kind"));
	}

	@Override
	public int getChildTypeCount() {
		// Must cover kinds 0 through 6, so that recycled views are matched to their own child
		// type.
		return 7;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		int childType = getChildType(groupPosition, childPosition);
		View v = convertView;
		TextView text1 = null;

		Cursor c = (Cursor) getChild(groupPosition, childPosition);
		// A recycled view is reused as it is. Headers get their text only when first inflated,
		// which relies on views being recycled by child type.
		if (c == null)
			return null;
		else if (v == null) {
			switch (childType) {
			case 0:
			case 2:
			case 4:
				v = inflater.inflate(R.layout.main_list_child_header, null);
				text1 = v != null ? (TextView) v.findViewById(android.R.id.text1) : null;
				break;
			case 1:
			case 3:
			case 5:
				v = inflater.inflate(R.layout.main_list_child_regular, null);
				if (v != null) {
					// regular items can be dragged to reorder them
					v.setOnDragListener((View.OnDragListener) context);
					v.setOnTouchListener(this);
				}
				break;
			case 6:
				v = inflater.inflate(R.layout.main_list_child_footer, null);
				break;
			}
			if (v == null)
				return null;

			switch (childType) {
			case 0:
				text1.setText(context.getString(R.string.main_activity_child_header_start_actions));
				break;
			case 2:
				text1.setText(context.getString(R.string.main_activity_child_header_end_actions));
				break;
			case 4:
				text1.setText(context.getString(R.string.main_activity_child_header_conditions));
				break;
			}
		}

		// The footer is tagged with its task id, and every other view with its kind. onTouch reads
		// that kind back as kindId, together with the group and child positions tagged below.
		v.setTag(childType == 6 ? (int) getGroupId(groupPosition) : childType);
		TextView text = null;
		v.setTag(R.id.text1, groupPosition);
		v.setTag(R.id.edit_id, childPosition);
		switch (childType) {
		case 1:
		case 3:
		case 5:
			text = (TextView) v.findViewById(R.id.text1);
			if (text != null) {
				String desc = c.getString(c.getColumnIndexOrThrow("description"));
				text.setText(desc == null ? "" : desc);
			}

			// TODO: set capability flags
			View btnFlag = v.findViewById(R.id.btnFlag);
			// The flag button is hidden when the flag column is 0 and shown for any other value.
			btnFlag.setVisibility(c.getInt(c.getColumnIndexOrThrow("flag")) == 0 ? View.GONE : View.VISIBLE);
		}
		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Cursor group = (Cursor) getGroup(groupPosition);
		assert (childCursors != null);
		// Calling getGroup first creates the child cursor if needed. A group with no row or no
		// child cursor reports zero children.
		return group != null && childCursors[groupPosition] != null ? childCursors[groupPosition].getCount() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// The add-task position is one past the last row, so moveToPosition fails there and this
		// returns null.
		if (groupCursor == null || !groupCursor.moveToPosition(groupPosition))
			return null;

		assert (childCursors != null);
		// Child cursors are queried by the task's what_id and when_id and then cached. A null or
		// empty result returns null, but an empty cursor still stays cached in its slot.
		if (childCursors[groupPosition] == null) {
			int what_id = groupCursor.getInt(groupCursor.getColumnIndexOrThrow("what_id"));
			int when_id = groupCursor.getInt(groupCursor.getColumnIndexOrThrow("when_id"));
			childCursors[groupPosition] = database.queryStackItems(what_id, when_id);

			// no child cursors?
			if (childCursors[groupPosition] == null ||
					!childCursors[groupPosition].moveToFirst())
				return null;
		}
		return groupCursor;
	}

	@Override
	public int getGroupCount() {
		// One more than the task count, to make room for the add-task row. With no group cursor,
		// that row is the only group.
		return groupCursor == null ? 1 : groupCursor.getCount() + 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		Cursor g = (Cursor) getGroup(groupPosition);
		return g == null ? 0 : g.getInt(g.getColumnIndexOrThrow("task_id"));
	}

	@Override
	public int getGroupType(int groupPosition) {
		// Type 1 is the add-task row in the last position; every task row is type 0.
		return groupCursor == null || groupPosition == groupCursor.getCount() ? 1 : 0;
	}

	@Override
	public int getGroupTypeCount() {
		return 2;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		TextView text1 = null;
		Switch toggle1 = null;
		LayoutInflater inflater = LayoutInflater.from(context);

		switch (getGroupType(groupPosition)) {
		case 1:
			// add task element
			if (convertView == null)
				convertView = inflater.inflate(R.layout.main_list_group_add_task, null);
			break;
		default:
			// regular task element
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.main_list_group_regular, null);
				if (convertView == null)
					return null;

				// handle toggling
				Switch switch1 = (Switch) convertView.findViewById(R.id.switch1);
				// The context must implement OnCheckedChangeListener. The listener is attached
				// only when a view is inflated, and recycled views keep it.
				switch1.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) context);
			}
			Cursor g = (Cursor) getGroup(groupPosition);
			if (g == null)
				return null;

			// retrieve description (text1)
			text1 = (TextView) convertView.findViewById(R.id.text1);
			if (text1 != null)
				text1.setText(g.getString(g.getColumnIndexOrThrow("description")));

			toggle1 = (Switch) convertView.findViewById(R.id.switch1);
			if (toggle1 != null) {
				// The tag is -2 while setChecked runs, so a checked-change callback fired by that
				// call sees -2 rather than a group position. Afterwards the tag holds the group
				// position.
				toggle1.setTag(-2);
				toggle1.setChecked(g.getInt(g.getColumnIndexOrThrow("enabled")) == 1);
				toggle1.setTag(groupPosition);
			}

			// alter contents based on whether item is selected or not
			boolean selected = g.getInt(g.getColumnIndexOrThrow("selected")) == 1;
			convertView.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
			if (selected)
				convertView.setBackgroundResource(R.drawable.main_group_selector_selected);
			else
				convertView.setBackgroundResource(R.drawable.main_group_selector);
			convertView.setSelected(selected);
			break;
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from the task_id and eid columns, so they stay with their rows across reloads.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// reload new data from database, the child rows too (a flag saved or reset shows at once)
		if (groupCursor != null) {
			closeCursors();
			groupCursor = database.queryTasks();
			childCursors = new Cursor[groupCursor.getCount()];
		}
	}

	@Override
	public void notifyDataSetInvalidated() {
		// Invalidation rebuilds everything through reloadCursors, which notifies the superclass
		// itself.
		reloadCursors();
	}

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        // The collapsed or expanded state is stored in the database for each task id.
        database.setExpanded( (int) getGroupId(groupPosition), false );
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        database.setExpanded( (int) getGroupId(groupPosition), true );
    }

    @Override
	public boolean onLongClick(View v) {
		if (v == null)
			return false;
		// Only marks a drag as started, and returns true to consume the long click.
		dragging = true;

		// TODO: handle group dragging
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		// The move itself happens on ACTION_CANCEL; ACTION_UP only ends the drag.
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			int location [] = new int[2];
			v.getLocationOnScreen(location);
			// Compares the touch's raw Y with the vertical middle of the view on screen: a release
			// above the middle moves the item before, and a release below moves it after. Example:
			// a view with top 400 and height 100 has its middle at 450, so a raw Y of 430 gives
			// before = true.
			location[1] += v.getHeight()/2;
			// determine drag drop direction
			boolean before = location[1] > (int) event.getRawY();

			// Handle moving of item
			Integer kindId = (Integer) v.getTag();
			Integer groupPosition = (Integer) v.getTag(R.id.text1);
			Integer childPosition = (Integer) v.getTag(R.id.edit_id);
			if (kindId == null || groupPosition == null || childPosition == null) {
				return true;
			}

			// Only regular kinds 1, 3 and 5 get this listener. Kind 5 maps to the when table, and
			// kinds 1 and 3 map to the what table.
			String table = kindId == 5 ? "when" : "what";
			Cursor cursor = (Cursor) getChild(groupPosition, childPosition);
			if (cursor == null)
				return true;

			int entityId = cursor.getInt(cursor.getColumnIndexOrThrow("entity_id"));
			long eid = cursor.getInt(cursor.getColumnIndexOrThrow("eid"));
			int idx = cursor.getInt(cursor.getColumnIndexOrThrow("idx"));
			int group = (int) getGroupId(groupPosition);
			// On success the group's child cursor is closed, and then every cursor is reloaded so
			// the new order shows.
			if (database.moveItemIndex(table, entityId, eid, before, idx, cursor.getCount(), group)) {
				closeChildCursor(groupPosition);
				notifyDataSetChanged();
			}

			break;
		case MotionEvent.ACTION_UP:
			Log.d("MiniTasker", "dragging up");
			dragging = false;
			break;
		default:
		break;
		}
		// Returning dragging keeps the gesture after a down event and releases it after an up or
		// cancel.
		return dragging;
	}
}
