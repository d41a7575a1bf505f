package il.co.sytemex.minitasker.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Its result is a SimpleAdapter whose rows are maps; the "friendly" key is shown in text1 of a
 * single-choice row. The "any" row comes first, then one row per paired device, which keeps its
 * address under "address".
 */
class BluetoothDeviceLoader extends AsyncTaskLoader {
	final NewTaskWhenBluetooth activity;

	BluetoothDeviceLoader(NewTaskWhenBluetooth activity, Context context) {
		super(context);
		this.activity = activity;
	}

	public SimpleAdapter buildAdapter() {
		ArrayList<Map<String, Object>> devices = new ArrayList<Map<String, Object>>();
		devices.add(new AnyDeviceEntry(this));
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		if (bluetooth != null) {
			for (BluetoothDevice device : bluetooth.getBondedDevices()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("friendly", device.getName());
				row.put("address", device.getAddress());
				devices.add(row);
			}
		}

		return new SimpleAdapter(this.getContext(), devices,
						                 android.R.layout.simple_list_item_single_choice,
						                 new String[]{"friendly"},
						                 new int[]{android.R.id.text1});
	}

	@Override
	public Object loadInBackground() {
		return buildAdapter();
	}
}
