/*
 * Shows a remote catalogue of shared task scenarios as an expandable list and lets the user pick
 * one to import. download posts the device id, app version code, language and an optional importer
 * id to a configurable URL, and returns the raw body. parseMarketJson turns that body into one
 * child list per top-level JSON array, filling groupArrays and groupNames at the same indexes. A
 * loader with id 0 supplies the adapter, and showAdapter installs it. A child click is allowed
 * only after a successful parse; it copies that entry's actions, conditions and description into
 * fields and opens the import dialog.
 */
package il.co.sytemex.minitasker.ui;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ExpandableListAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity displaying remote market for published scenarios
 */
public class MarketActivity extends GroupedListActivity implements
        LoaderManager.LoaderCallbacks<SimpleExpandableListAdapter>
{
    /**
     * Description of the entry last clicked. It is set together with actionsJson and
     * conditionsJson just before the import dialog is shown.
     */
    String description  = null;

    /**
     * App version code from the package manager, sent as the version field. It stays 0 if the
     * lookup fails.
     */
    private int                     versionCode         ;
    private String                  importerId          ;
    private TaskDatabase            taskStore           ;
    private DefaultHttpClient       httpClient          ;

    JSONArray actionsJson    = null;
    JSONArray conditionsJson = null;

    /**
     * Raw JSON array for each group, kept in the same order as groupNames, so a click's group
     * position indexes straight into it.
     */
    private List    groupArrays  = new ArrayList();
    List<String>    groupNames   = new ArrayList<String>();

    /**
     * True when the launching intent gave no importer id. It is derived in onCreate and checked by
     * download.
     */
    private boolean         noImporter = true;

    boolean     loading;
    /**
     * Set only after a market body parsed without error. It is cleared again if a clicked entry
     * lacks a required field, which blocks further clicks.
     */
    boolean     loaded = false;

    private LoaderManager   mLoaderManager;

    /**
     * Builds one child entry per object, labelled by its contents string. The actions and
     * conditions arrays are fetched too, so an object missing either key raises JSONException and
     * fails the whole parse.
     */
    private List parseItems(final JSONArray jsonChildren) throws JSONException {
        final List childs = new ArrayList();
        for (int i = 0; i < jsonChildren.length(); i++) {
            final JSONObject json = jsonChildren.getJSONObject(i);

            final String        desc        = json.getString("contents");
            final JSONArray actions     = json.getJSONArray("actions");
            final JSONArray conditions  = json.getJSONArray("conditions");
            childs.add(new MarketChildMap(this, desc));
        }
        return childs;
    }

    /**
     * Returns one child list per group, in the same order as groupArrays and groupNames. Example:
     * {"Music":[{...}],"count":2} yields the single group "Music", since only array values become
     * groups. On malformed JSON the result holds a single MarketGroupList and loaded keeps its
     * previous value, even though the two group lists may already be partly refilled.
     */
    List parseMarketJson(final String marketJson) {
        final List results  = new ArrayList();
        try {
            final JSONObject json = new JSONObject(marketJson);

            Iterator i = json.keys();

            // Both lists are cleared before refilling, so a reload does not append to the previous
            // groups.
            groupArrays.clear();
            groupNames.clear();

            while (i.hasNext())
            {
                final String key = (String) i.next();
                if (json.get(key) instanceof JSONArray) {
                    groupArrays.add(json.getJSONArray(key));
                    groupNames.add(key);
                    results.add(parseItems(json.getJSONArray(key)));
                }
            }

            loaded = true;

        } catch (final JSONException e) {
            results.clear();
            results.add(new MarketGroupList(this));
        }
        return results;
    }

    /**
     * Posts a form-encoded request and returns the body with a newline after each line. Any
     * encoding, protocol or I/O failure yields an empty string instead of throwing. The call
     * blocks on the network, so Android forbids running it on the main thread.
     */
    final String download() {
        try {
            // The market address comes from the MARKET_URL setting and falls back to a built-in
            // default.
            final HttpPost httpPost = new HttpPost(taskStore.getSetting("MARKET_URL", "https://market.example/minitasker/market.php"));
            StringBuilder strBuilder = null;

            List<NameValuePair> nameValues = new ArrayList<NameValuePair>();

            final String android_id = taskStore.getSetting("ANDROID_ID", "");

            nameValues.add(new BasicNameValuePair("android_id"  , android_id));
            nameValues.add(new BasicNameValuePair("version"     , ""+versionCode));
            nameValues.add(new BasicNameValuePair("locale"      , Locale.getDefault().getLanguage()));

            // importer_id is sent only when the launching link supplied one.
            if (! noImporter)
                nameValues.add(new BasicNameValuePair("importer_id", importerId));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValues));

            final HttpParams params = this.httpClient.getParams();
            // Both the connect and the read timeouts are 2000 ms, so an unreachable server fails
            // fast and the method returns an empty string.
            HttpConnectionParams.setConnectionTimeout(params, 2000);
            HttpConnectionParams.setSoTimeout        (params, 2000);

            final HttpResponse response = this.httpClient.execute(httpPost);
            InputStream inputStream = response.getEntity().getContent();

            // The body is decoded as UTF-8. readLine drops line endings, so the loop adds a
            // newline back after each line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            strBuilder = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null)
                strBuilder.append(line + "\n");

            inputStream.close();
            return strBuilder.toString();

        } catch (final UnsupportedEncodingException e) {

        } catch (final ClientProtocolException e) {

        } catch (final IOException e) {

        }

        return "";
    }

    /**
     * Static resources handed to the base list. Every group uses the market_empty arrays for child
     * names and descriptions.
     */
    @Override
    protected int getChildNamesRes(int groupPosition) {
        return R.array.market_empty;
    }

    @Override
    protected int getChildDescRes(int groupPosition) {
        return R.array.market_empty;
    }

    /**
     * The initial group titles come from market_loading; showAdapter later sets the loaded adapter
     * on the list.
     */
    @Override
    protected int getGroupNamesRes() {
        return R.array.market_loading;
    }

    @Override
    int getTitleResource() {
        return R.string.market_title;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        try {
            // Version code sent to the server. A missing package only prints the stack trace and
            // leaves the value at 0.
            versionCode = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.taskStore  = AppContainer.INSTANCE.database;
        this.httpClient = new DefaultHttpClient();

        importerId      = null;

        // A VIEW intent is handled by the last path segment of its URI. "importer.php" or "s"
        // takes the id query parameter as the importer id, and "reset.php" asks for confirmation
        // before resetting task state. Any other segment just opens the market.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                final Uri data = intent.getData();
                assert data != null;
                final String filename = data.getLastPathSegment();

                if (filename != null) {
                    if (filename.equals("importer.php") || filename.equals("s")) {
                        importerId = data.getQueryParameter("id");
                    } else if (filename.equals("reset.php")) {
                        new AlertDialog.Builder(this)
                                .setMessage("Disable all tasks and reset running state and restore last values?")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // A confirmed reset disables every task, clears the
                                        // running state and the last counts, then shows a toast.
                                        taskStore.disableAllTasks();
                                        taskStore.resetRunningState();
                                        taskStore.resetLastCounts();
                                        Toast.makeText(MarketActivity.this, "Running state and restore last values are now reset!", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                }
            }
        }

        // Computed after the intent is handled, so a link without an id query parameter also
        // counts as no importer.
        noImporter = importerId == null;

        // Create a new Loader to load the simple expandable list adapter

        mLoaderManager = getLoaderManager();
        assert mLoaderManager != null;

        // Initialize a Loader with id '0'. If the Loader with this id already
        // exists, then the LoaderManager will reuse the existing Loader.

        final Loader loader = getLoaderManager().getLoader(0);

        // A loader left in the reset state is restarted; otherwise initLoader reuses or creates
        // it. forceLoad is called in both cases, so a load starts each time onCreate runs.
        if (loader != null && loader.isReset())
            getLoaderManager().restartLoader(0, null, this).forceLoad();
        else
            getLoaderManager().initLoader(0, null, this).forceLoad();
    }

    @Override
    public Loader<SimpleExpandableListAdapter> onCreateLoader(int id, Bundle bundle) {
        return new MarketLoader(this, this);
    }

    /**
     * Clears the loading flag, installs the loaded adapter and expands every group so all entries
     * show at once.
     */
    public void showAdapter(Loader<SimpleExpandableListAdapter> loader, SimpleExpandableListAdapter adapter) {
        loading = false;
        listView.setAdapter(adapter);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    @Override
    public void onLoadFinished(Loader<SimpleExpandableListAdapter> loader, SimpleExpandableListAdapter adapter) {
        this.showAdapter(loader, adapter);
    }

    @Override
    public void onLoaderReset(final Loader<SimpleExpandableListAdapter> dataLoader) {
        loading     = false;
        // Detaches the adapter when the loader is reset, so the list stops showing the old data.
        listView.setAdapter((ExpandableListAdapter) null);
    }

    /**
     * Ignores clicks while loading or before a successful parse. Returns true only when the import
     * dialog is shown.
     */
    @Override
    protected boolean onChildItemClick(final int groupPosition, final int childPosition) {
        if (loading)
            return false;

        if (! loaded)
            return false;

        try {
            // groupPosition and childPosition index groupArrays and the chosen array directly, so
            // their order must match the adapter built from the same parse. The import reads
            // "description", while the list label came from "contents".
            final JSONObject json = ((JSONArray) groupArrays.get(groupPosition)).getJSONObject(childPosition);
            actionsJson     = json.getJSONArray("actions");
            conditionsJson  = json.getJSONArray("conditions");
            description     = json.getString("description");
        } catch (JSONException e) {
            loaded = false;
            return false;
        }

        new MarketImportDialog().show(getFragmentManager(), "MiniTasker");
        return true;
    }
}
