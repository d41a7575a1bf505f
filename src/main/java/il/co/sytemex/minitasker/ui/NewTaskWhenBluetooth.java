package il.co.sytemex.minitasker.ui;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.conditions.BluetoothCondition;
import il.co.sytemex.minitasker.conditions.ConditionBase;

import java.util.Map;

/**
 * Activity for selecting a Bluetooth device for a new task.
 */
public class NewTaskWhenBluetooth extends ConditionActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {
    private ListView deviceList;

    private String deviceName = "";
    private String deviceAddress = "";
    private LoaderManager loaderManager;

    /**
     * Shows the Bluetooth devices loaded from the loader.
     *
     * @param loader The loader.
     * @param adapter The adapter containing the loaded Bluetooth device elements.
     */
    public void showDevices(Loader loader, SimpleAdapter adapter) {
        // The list is shown only once a loader result arrives.
        deviceList.setAdapter(adapter);
        deviceList.setVisibility(View.VISIBLE);
        // The saved device is checked; the "any" row when none is saved or it is no longer paired.
        deviceList.setItemChecked(0, true);
        for (int i = 1; i < adapter.getCount(); i++)
            if (deviceAddress.equals(((Map) adapter.getItem(i)).get("address")))
                deviceList.setItemChecked(i, true);
    }

    /**
     * A click on a row picks its device; the "any" row clears both.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map row = (Map) parent.getItemAtPosition(position);
        deviceAddress = position == 0 ? "" : (String) row.get("address");
        deviceName = position == 0 ? "" : (String) row.get("friendly");
        updateSaveItem();
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#getLayoutResource()
     */
    @Override
    int getLayoutResource() {
        return R.layout.activity_when_bluetooth;
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#getTitleResource()
     */
    @Override
    int getTitleResource() {
        return R.string.condition_bluetooth_title;
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#canSave()
     */
    @Override
    boolean canSave() {
        // Saving is always allowed, even when the device name and address are still empty.
        return true;
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#saveCondition(ConditionBase)
     */
    @Override
    protected void saveCondition(ConditionBase condition) {
        BluetoothCondition blCondition = (BluetoothCondition)condition;

        blCondition.setDeviceName(deviceName);
        blCondition.setMac(deviceAddress);
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#createCondition()
     */
    @Override
    ConditionBase createCondition() {
        return new BluetoothCondition();
    }

    /**
     * @see Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BluetoothCondition condition = (BluetoothCondition)getCondition();
        deviceName = condition.getDeviceName();
        deviceAddress = condition.getMac();

        deviceList = (ListView) findViewById(R.id.lstBluetooth);
        deviceList.setOnItemClickListener(this);

        loaderManager = getLoaderManager();
        assert loaderManager != null;

        // A reset loader is restarted so it builds a new one. Otherwise initLoader reuses any
        // loader with id 0.
        Loader blLoader = getLoaderManager().getLoader(0);

        if (blLoader != null && blLoader.isReset())
            getLoaderManager().restartLoader(0, null, this).forceLoad();
        else
            getLoaderManager().initLoader(0, null, this).forceLoad();
    }

    /**
     * @see LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        return new BluetoothDeviceLoader(this, this);
    }

    /**
     * @see LoaderManager.LoaderCallbacks#onLoadFinished(android.content.Loader, Object)
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader must deliver a SimpleAdapter, or this cast fails.
        showDevices(loader, (SimpleAdapter) data);
    }

    /**
     * @see LoaderManager.LoaderCallbacks#onLoaderReset(android.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the list so it holds no rows from the loader that was reset.
        deviceList.setAdapter(null);
    }
}
