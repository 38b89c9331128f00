package justin.ble;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Objects;

// The device list adapter holds the scanned devices
public class DeviceListAdapter extends BaseAdapter {
    private final ArrayList<DeviceInfo> devices = new ArrayList<>();

    // Returns the device with the lowest path loss, or null when the list is empty
    public DeviceInfo getNearestDevice() {
        Iterator<DeviceInfo> iterator = this.devices.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        DeviceInfo nearest = iterator.next();
        int lowest = nearest.getPathLoss();
        while (iterator.hasNext()) {
            DeviceInfo entry = iterator.next();
            int pathLoss = entry.getPathLoss();
            if (lowest > pathLoss) {
                nearest = entry;
                lowest = pathLoss;
            }
        }
        return nearest;
    }

    public void clearDevices() {
        devices.clear();
    }

    public void updateDevice(DeviceInfo device) {
        int position = -1;
        // Searches from the end, so with duplicate addresses the last matching entry is replaced.
        ListIterator<DeviceInfo> iterator = devices.listIterator(devices.size());
        while (iterator.hasPrevious()) {
            if (Objects.equals(iterator.previous().getAddress(), device.getAddress())) {
                // After previous(), nextIndex() is the index of the element just returned.
                position = iterator.nextIndex();
                break;
            }
        }

        if (position >= 0) {
            devices.set(position, device);
        } else {
            devices.add(device);
        }
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The path loss doubles as the item id, so ids are not unique across devices.
        return devices.get(i).getPathLoss();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return null;
    }
}
