/*
 * Lists the log rows from queryLog through a SimpleCursorAdapter, one content string per row. The
 * menu's clear item deletes the rows with clearLog and swaps in a fresh cursor. onDestroy swaps in
 * null so the last cursor is released. The task database is taken from the AppContainer singleton.
 */
package il.co.sytemex.minitasker.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;

/**
 * Shows the log lines written when a task's conditions are met or no longer met, oldest first.
 * The menu clears them.
 */
public class LogActivity extends BaseActivity {
    /**
     * Menu item id that onOptionsItemSelected checks for.
     */
    static final int MENU_CLEAR = 1;

    TaskDatabase taskStore;
    SimpleCursorAdapter adapter;

    @Override
    int getLayoutResource() {
        return R.layout.list_activity;
    }

    @Override
    int getTitleResource() {
        return R.string.log_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        taskStore = AppContainer.INSTANCE.database;
        // the layout shows its loading bar until the list is filled
        findViewById(R.id.pbrLoading).setVisibility(View.GONE);

        // The cursor must carry a "content" column and, as CursorAdapter needs, an _id column.
        // Flags 0 turn off automatic requery, so the list changes only when changeCursor is
        // called.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, taskStore.queryLog(),
                new String[] { "content" }, new int[] { android.R.id.text1 }, 0);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, R.string.log_clear);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CLEAR) {
            // Clearing alone would leave the old cursor's rows on screen, so a new query follows.
            taskStore.clearLog();
            // the old cursor is closed by changeCursor
            adapter.changeCursor(taskStore.queryLog());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the previous cursor, so passing null releases the last one.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
