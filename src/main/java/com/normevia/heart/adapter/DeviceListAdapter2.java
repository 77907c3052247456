/*
 * Feeds a list view with two sections: bound devices under a bonded header, then unbound devices
 * under a not-bonded header, with a placeholder row when no unbound device is known. Positions are
 * mapped onto the two lists by getCount, getItem and getItemViewType. Headers resolve to string
 * resource ids and device rows resolve to DeviceInfo objects. Callers add bound devices with
 * addBound and scan results with addUnbound, and refresh a bound device's signal with updateRssi.
 * Each of these calls ends in notifyDataSetChanged only when it changes a list.
 */
package com.normevia.heart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.model.DeviceInfo;

import java.util.ArrayList;

public class DeviceListAdapter2 extends BaseAdapter{
    private final Context context;
    private final ArrayList<DeviceInfo> boundItems = new ArrayList<DeviceInfo>();
    private final ArrayList<DeviceInfo> unboundItems = new ArrayList<DeviceInfo>();
    /**
     * A single mutable key reused by every updateRssi call. ArrayList.indexOf calls the key's own
     * equals against each bound item, so the match depends on how LookupKey compares itself with a
     * DeviceInfo.
     */
    private final DeviceInfo.LookupKey lookupKey = new DeviceInfo.LookupKey();
    @Override
    public boolean areAllItemsEnabled() {
        // Headers and the placeholder row cannot be clicked, so enabling is decided per position
        // in isEnabled.
        return false;
    }

    public void clearUnbound() {
        unboundItems.clear();
        notifyDataSetChanged();
    }

    public void addBound(DeviceInfo device) {
        boundItems.add(device);
        notifyDataSetChanged();
    }

    /**
     * contains and indexOf go through DeviceInfo.equals, so a repeated scan result counts as the
     * same device as the entry already listed.
     */
    public void addUnbound(DeviceInfo device) {
        // ignore bound devices
        if (boundItems.contains(device)) {
            return;
        }

        // update found unbound device
        int index = unboundItems.indexOf(device);
        if (index >= 0) {
            DeviceInfo prev = unboundItems.get(index);
            // The entry already in the list keeps its identity and its other fields; only the
            // newer signal strength is copied onto it.
            prev.rssi = device.rssi;
        } else {
            unboundItems.add(device);
        }
        notifyDataSetChanged();
    }

    /**
     * Only bound devices are searched. An address that matches none of them is ignored without a
     * refresh.
     */
    public void updateRssi(String address, int rssi) {
        lookupKey.address = address;
        int index = boundItems.indexOf(lookupKey);
        if (index >= 0) {
            boundItems.get(index).rssi = rssi;
            notifyDataSetChanged();
            return;
        }
    }

    public DeviceListAdapter2(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // The extra slot is the bonded header.
        int count = (boundItems.size() + 1);
        // When no unbound device exists, 2 covers the not-bonded header plus the placeholder row.
        // For example, 2 bound and 0 unbound give 3 + 2 = 5 rows, while 0 bound and 3 unbound give
        // 4 rows.
        int unboundCount = unboundItems.isEmpty() ? 2 : (unboundItems.size() + 1);
        // without bound devices the bound section header is not shown
        if (count == 1) {
            return unboundCount;
        } else {
            return count + unboundCount;
        }
    }

    @Override
    public Object getItem(int position) {
        // When bound devices exist, boundSize is the position of the not-bonded header. With 2
        // bound devices, 0 is the bonded header, 1 and 2 are bound devices, 3 is the not-bonded
        // header, and position 4 maps to unboundItems index 0.
        int boundSize = boundItems.size() + 1;
        if (boundItems.isEmpty()) {
            return position == 0 ? R.string.scanner_subtitle__not_bonded : unboundItems.get(position - 1);
        } else {
            if (position == 0) {
                return R.string.scanner_subtitle_bonded;
            } else if (position < boundSize) {
                return boundItems.get(position - 1);
            } else if (position == boundSize) {
                return R.string.scanner_subtitle__not_bonded;
            } else {
                return unboundItems.get(position - boundSize - 1);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header, type 1 is a device row and type 2 is the placeholder; this matches
        // the count of 3 above.
        if (position == 0) {
            return 0;
        }

        // This is the not-bonded header, which follows the last bound device.
        if (!boundItems.isEmpty() && position == (boundItems.size() + 1)) {
            return 0;
        }

        // With no unbound devices, the last position is the placeholder row rather than a device.
        if ((position == (getCount() - 1)) && unboundItems.isEmpty()) {
            return 2;
        }

        return 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only device rows respond to clicks.
        return getItemViewType(position) == 1;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // ListView hands back a convertView only of the same view type, so each case can cast the
        // recycled view and its tag to what that case inflated.
        switch (getItemViewType(position)) {
            case 0:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.ui_device_list_title, parent, false);
                }
                ((TextView) convertView).setText((Integer) getItem(position));
                break;
            case 1:
                DeviceInfo item = (DeviceInfo)getItem(position);
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.ui_device_list_row, parent, false);
                    DeviceViewHolder viewHolder = new DeviceViewHolder();
                    viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
                    viewHolder.addressText = (TextView) convertView.findViewById(R.id.address);
                    viewHolder.rssiIcon = (ImageView) convertView.findViewById(R.id.rssi);
                    convertView.setTag(viewHolder);
                }

                DeviceViewHolder viewHolder = (DeviceViewHolder) convertView.getTag();
                String name = item.name == null ? context.getString(R.string.not_available) : item.name;
                viewHolder.nameText.setText(name);
                viewHolder.addressText.setText(item.device.getAddress());
                // A bound device whose rssi equals -1000 hides the signal icon; unbound devices
                // always show it.
                if (item.bound && item.rssi == -1000) {
                    viewHolder.rssiIcon.setVisibility(View.GONE);
                } else {
                    // Maps rssi linearly onto image levels, with -127 giving 0 and 20 giving 100.
                    // For example, -60 gives 67 * 100 / 147 = 45.6, which is truncated to level
                    // 45.
                    float scale = (item.rssi + 127.0f) * 100.0f / 147.0f;
                    viewHolder.rssiIcon.setImageLevel((int) scale);
                    viewHolder.rssiIcon.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.ui_device_list_empty, parent, false);
                }
                break;
            default:
                break;
        }

        return convertView;
    }

    /**
     * Caches the row's child views on the row through setTag, so rebinding skips findViewById.
     */
    private class DeviceViewHolder {
        private TextView nameText;
        private TextView addressText;
        private ImageView rssiIcon;
    }
}
