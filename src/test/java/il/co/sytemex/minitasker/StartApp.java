/*
 * Launches the app in Robolectric the way a launcher would, and reports what the main screen
 * shows. startStandIn first points the four URL settings at a StandInServer on a loopback port.
 * With the startapp.sample property set, a sample task is imported. The launcher activity is then
 * built, and the main looper is idled until the list has an adapter. Each group and child row is
 * printed as its visible texts. Finally the window is drawn into a bitmap and written as a PNG,
 * and the server is stopped.
 */
package il.co.sytemex.minitasker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * Starts the app as the launcher does (the manifest's MAIN/LAUNCHER intent, the real MiniTaskerApp),
 * with the stand-in server of stubs/server for its addresses, prints the rows of the main screen and
 * writes a screenshot of it. Not part of the test suite; run:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (add -Dstartapp.sample=true to import one sample task first)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The server starts and the settings are written before the activity is built, so the app
		// reads these addresses from its first use.
		StandInServer server = startStandIn(AppContainer.INSTANCE.database);
		System.out.println("stand-in server: http://127.0.0.1:" + server.getPort());
		// Boolean.getBoolean reads a JVM system property. It is true only for the text "true",
		// ignoring case.
		if (Boolean.getBoolean("startapp.sample")) {
			// a sample task through the market's import path, shown expanded
			TaskDatabase db = AppContainer.INSTANCE.database;
			// org.json accepts the unquoted keys and single-quoted strings in these literals.
			db.importTask(new JSONArray("[{type:'message',enabled:1,description:'Show message: hello',taskdesc:'message'," +
					"start:1,restore:0,action_message:'hello'}]"), new JSONArray("[{type:'charger',enabled:1," +
					"description:'Charger connected',taskdesc:'charger',condition_state:'0'}]"), "Sample task");
			db.deselectAll();
			// Task 1 is expanded, which is the imported task only when the import gave it id 1.
			db.setExpanded(1, true);
		}
		// The package manager resolves the manifest's MAIN/LAUNCHER activity for this package.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launcher intent: " + launch);
		// The class is loaded by name, so the run follows whatever the manifest declares.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start, postCreate, resume and visible.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

		// the list is built by a loader in the background
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.main_view);
		// Runs at most 500 rounds of 10 ms each, about 5 s. Each round runs the main looper's
		// pending tasks, which is where the loader's result is delivered. The loop stops once the
		// list is visible and has an adapter.
		for (int i = 0; i < 500 && (list.getVisibility() != View.VISIBLE || list.getExpandableListAdapter() == null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle runs anything posted during the final round.
		shadowOf(Looper.getMainLooper()).idle();

		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		System.out.println("main screen (" + activity.getTitle() + "):");
		// If the wait ran out with no adapter, no rows are printed.
		for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
			// Each row is built fresh with a null convertView, using the group's actual expanded
			// state.
			System.out.println("group " + g + ": " + texts(adapter.getGroupView(g, list.isGroupExpanded(g), null, list)));
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				System.out.println("  child " + c + ": " + texts(adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list)));
		}

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw produce
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path comes from the startapp.png property, defaulting to target/main-screen.png. It
		// is made absolute so the printed path is complete.
		File png = new File(System.getProperty("startapp.png", "target/main-screen.png")).getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png);
		server.stop();
	}

	/** Starts the stand-in server on a free loopback port and points the app's four addresses at it. */
	public static StandInServer startStandIn(TaskDatabase db) throws java.io.IOException {
		// Port 0 lets the server take a free port. getPort returns the one actually bound, which
		// the base URL uses.
		StandInServer server = new StandInServer(0, "stubs/server/catalogue.json");
		String base = "http://127.0.0.1:" + server.getPort();
		// Each setting is overwritten, so a later run on the same database uses that run's new
		// port.
		db.saveSetting("SHARE_URL", base + "/minitasker/share.php");
		db.saveSetting("BUGREPORT_URL", base + "/minitasker/bugreport.php");
		db.saveSetting("MARKET_URL", base + "/minitasker/market.php");
		db.saveSetting("GEOCODE_URL", base + "/maps/api/geocode/json");
		return server;
	}

	/** The texts of the text views in a row, joined by " | ". */
	private static String texts(View v) {
		// A row holding TextViews "Sample task", "" and "message" gives "Sample task | message".
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		// Empty texts are skipped, so no empty field or doubled separator appears.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			if (sb.length() > 0) sb.append(" | ");
			sb.append(((TextView) v).getText());
		}
		// Children are visited in order, depth first, so the texts come out in layout order.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
