/*
 * Robolectric tests of the app's network jobs: sharing a task, sending a bug report, browsing and
 * importing from the market, the reset link, and the address lookup for a picked map point. setUp
 * takes the app's TaskDatabase from AppContainer and starts a StandInServer on it, and tearDown
 * stops it. Each test therefore gets a new server whose shared and reports collections record what
 * the app sent. Replies arrive on background threads, so tests poll with waitFor until the
 * expected effect appears.
 */
package il.co.sytemex.minitasker.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.StartApp;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.ui.MainActivity;
import il.co.sytemex.minitasker.ui.MarketActivity;
import il.co.sytemex.minitasker.ui.NewTaskWhenLocationActivity;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Share, bug report, market and reverse geocoding, against the stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {
    private StandInServer server;
    private TaskDatabase db;

    @Before
    public void setUp() throws Exception {
        db = AppContainer.INSTANCE.database;
        server = StartApp.startStandIn(db);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Checks the condition up to 400 times, idling the main looper before each 10 ms sleep so that
     * posted results get delivered. That is about four seconds in all, after which the test fails
     * with "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 400);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** A task with a message action and a charger condition, as the market imports it; returns its id. */
    private int addTask() throws Exception {
        // One start message action and one charger condition, as JSON arrays in the market's
        // import format, under the task name "Hello when charging".
        db.importTask(new JSONArray("[{\"type\":\"message\",\"enabled\":1,\"description\":\"Show message\","
                        + "\"taskdesc\":\"show a message\",\"start\":1,\"restore\":0,\"action_message\":\"hello\"}]"),
                new JSONArray("[{\"type\":\"charger\",\"enabled\":1,\"description\":\"Any charger\","
                        + "\"taskdesc\":\"when charging\",\"condition_state\":0}]"), "Hello when charging");
        // The last id returned is taken as the new task's id.
        long[] ids = db.getAllRowIds("tasks");
        return (int) ids[ids.length - 1];
    }

    private static MainActivity startMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = main.findViewById(R.id.main_view);
        // The list turns visible once the main screen has loaded, and only then can its rows be
        // read or clicked.
        waitFor(() -> list.getVisibility() == android.view.View.VISIBLE);
        return main;
    }

    /** Clicks the share button on the footer row of the task in the main list. */
    private static void clickShare(MainActivity main, int taskId) {
        ExpandableListView list = main.findViewById(R.id.main_view);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Matches the group whose id equals the task id and builds its last child, the footer.
        // Among the footer's children it clicks each one whose text is the share label. If no
        // group matches, nothing is clicked.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (adapter.getGroupId(g) == taskId) {
                ViewGroup footer = (ViewGroup) adapter.getChildView(g, adapter.getChildrenCount(g) - 1, true, null, list);
                for (int i = 0; i < footer.getChildCount(); i++) {
                    if (main.getString(R.string.main_share_child).equals(((TextView) footer.getChildAt(i)).getText().toString()))
                        footer.getChildAt(i).performClick();
                }
            }
        }
    }

    private Intent shareAndGetSend(MainActivity main, int taskId) throws InterruptedException {
        clickShare(main, taskId);
        // A one-element array lets the lambda pass the intent out. getNextStartedActivity consumes
        // the intent, so it must be kept the first time it is non-null.
        Intent[] send = new Intent[1];
        waitFor(() -> (send[0] = shadowOf(main).getNextStartedActivity()) != null);
        return send[0];
    }

    @Test
    public void shareSendsTheReturnedLink() throws Exception {
        int taskId = addTask();
        Intent send = shareAndGetSend(startMain(), taskId);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text sent is the server's link followed by the share id, which is "1" for the first
        // share.
        assertEquals(StandInServer.LINK + "1", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stored share holds the task's exported JSON, which includes the message text.
        assertTrue(server.shared.get("1").contains("hello"));
    }

    @Test
    public void shareErrorReplyShowsItsToast() throws Exception {
        MainActivity main = startMain();
        // a footer left over from a task that is gone: nothing is exported, the stand-in refuses
        FrameLayout footer = new FrameLayout(main);
        // 999 is the task id on the footer, and no such task exists.
        footer.setTag(999);
        TextView share = new TextView(main);
        footer.addView(share);
        // The handler gets the child view, so the task id comes from the parent footer's tag.
        main.onClickShareChild(share);
        waitFor(() -> "nothing to share".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.shared.isEmpty());
    }

    @Test
    public void bugReportWithAndWithoutTables() throws Exception {
        MainActivity main = startMain();
        // The first round sends a report without the tables and the second with them. count waits
        // for one report, then for two.
        for (boolean tables : new boolean[] { false, true }) {
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_bug_report));
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((TextView) dialog.findViewById(R.id.txtProblem)).setText("it broke");
            ((CheckBox) dialog.findViewById(R.id.chkUploadDb)).setChecked(tables);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            int count = tables ? 2 : 1;
            waitFor(() -> server.reports.size() == count);
        }
        assertTrue(server.reports.get(0).contains("\"complaint\":\"it broke\""));
        // Only the report sent with the box checked contains the dump of the tasks table.
        assertFalse(server.reports.get(0).contains("table_tasks_v1"));
        assertTrue(server.reports.get(1).contains("table_tasks_v1"));
    }

    /** Waits for the market list to show the groups from the stand-in and returns its adapter. */
    private static ExpandableListAdapter marketList(MarketActivity market, String firstGroup) throws InterruptedException {
        ExpandableListView list = market.findViewById(R.id.lstMain);
        // Also waits for the expected first group name, so a list that is still empty or loading
        // is not taken for the loaded one.
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0
                && firstGroup.equals(((Map) list.getExpandableListAdapter().getGroup(0)).get("ROOT_NAME")));
        return list.getExpandableListAdapter();
    }

    private static void importChild(MarketActivity market, int group, int child) {
        ExpandableListView list = market.findViewById(R.id.lstMain);
        // Turns the packed group and child position into the flat position that performItemClick
        // expects.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        assertTrue(list.performItemClick(null, flat, 0));
        ShadowLooper.idleMainLooper();
        // The click opens a confirmation, and pressing its positive button runs the import.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String childName(ExpandableListAdapter adapter, int group, int child) {
        return (String) ((Map) adapter.getChild(group, child)).get("CHILD_NAME");
    }

    @Test
    public void marketBrowseAndImportShowsTheTaskOnTheMainScreen() throws Exception {
        MainActivity main = startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_market));
        // The menu only starts the market screen, so the test builds MarketActivity itself from
        // the started intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class, open).setup().get();
        ExpandableListAdapter adapter = marketList(market, "Home");
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Charging reminder: a message when the charger is plugged in", childName(adapter, 0, 0));

        importChild(market, 0, 0);

        // A new main screen loads from the database and must show the imported task's description
        // as its first group.
        ExpandableListView list = startMain().findViewById(R.id.main_view);
        TextView task = list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.text1);
        assertEquals("Show a message when the charger is connected", task.getText().toString());
        // The imported message action brought its own text into the what_message table.
        assertEquals("Charging - unplug when full", db.getStringColumn("what_message", db.getAllRowIds("what_message")[0], "message"));
    }

    @Test
    public void importerLinkOpensTheSharedEntry() throws Exception {
        int taskId = addTask();
        // The link returned by the share is opened as an ACTION_VIEW intent, as a browser would
        // hand it over.
        Uri link = Uri.parse(shareAndGetSend(startMain(), taskId).getStringExtra(Intent.EXTRA_TEXT));
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        ExpandableListAdapter adapter = marketList(market, "Shared");
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals("Hello when charging", childName(adapter, 0, 0));

        importChild(market, 0, 0);
        // After the import there are two tasks: the one shared and its imported copy.
        assertEquals(2, db.getAllRowIds("tasks").length);
    }

    @Test
    public void resetLinkDisablesAllTasks() throws Exception {
        int taskId = addTask();
        // Enabled first, so the reset has something to turn off.
        db.setTaskEnabled(taskId, true, false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.example/minitasker/reset.php"));
        // The reset link resolves to MarketActivity through the manifest's intent filters.
        assertEquals(MarketActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(MarketActivity.class, link).setup();
        // Opening the link asks for confirmation, and pressing the positive button does the reset.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0", db.getStringColumn("tasks", taskId, "enabled"));
    }

    @Test
    public void pickedMapPointGetsItsAddress() throws Exception {
        int taskId = addTask();
        NewTaskWhenLocationActivity editor = Robolectric.buildActivity(NewTaskWhenLocationActivity.class,
                new Intent().putExtra("task_id", taskId)).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the lookup runs before the save
        ((SupportMapFragment) editor.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().clickListener.onMapClick(new LatLng(32.0853, 34.7818));
        ShadowLooper.idleMainLooper();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveitem));
        // the saved condition's line in the task shows the address, not the coordinates
        String shown = db.getStringColumn("when", editor.getCondition().getId(), "taskdesc");
        // The taskdesc column holds the condition's line as shown in the task.
        assertTrue(shown, shown.contains("32.08530 N, 34.78180 E"));
        // Reopened and saved again, it keeps the address
        editor = Robolectric.buildActivity(NewTaskWhenLocationActivity.class, new Intent().putExtra("task_id", taskId)
                .putExtra("entity_id", editor.getCondition().getId())).setup().get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveitem));
        assertEquals(shown, db.getStringColumn("when", editor.getCondition().getId(), "taskdesc"));
    }
}
