/*
 * Row map for the leading "any device" choice; it holds only a "friendly" label.
 */
package il.co.sytemex.minitasker.ui;

import java.util.HashMap;

class AnyDeviceEntry extends HashMap<String, Object> {
    final BluetoothDeviceLoader loader;

    AnyDeviceEntry(BluetoothDeviceLoader loader) {
        super();
        this.loader = loader;
        this.put("friendly", "Any bluetooth device");
    }
}
