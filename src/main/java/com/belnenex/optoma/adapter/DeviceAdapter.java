/*
 * RecyclerView adapter over its own list of devices, which setDevices replaces with a copy of the
 * given list before redrawing. Each row shows the host address and the device name. A click
 * reports this adapter and the row position to the ViewHolderBinder.
 */
package com.belnenex.optoma.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.control.device.Device;
import com.belnenex.optoma.R;
import com.belnenex.optoma.listener.ViewHolderBinder;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * Owned by the adapter and changed only through setDevices, so later edits to the caller's
     * list do not show.
     */
    private final List<Device> devices;

    private ViewHolderBinder listener;

    public DeviceAdapter(Context context) {
        this.context = context;
        devices = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        fillHolder((DeviceViewHolder) holder, position);
    }

    public void fillHolder(DeviceViewHolder holder, int position) {
        Device device = devices.get(position);
        holder.nameView.setText(device.getHostAddress());
        holder.infoView.setText(device.getDeviceName());
    }

    public void setListener(ViewHolderBinder listener) {
        this.listener = listener;
    }

    public void setDevices(List<Device> devices) {
        // Clearing and then adding keeps the same list object; notifyDataSetChanged redraws every
        // row because no per-item change is tracked.
        this.devices.clear();
        this.devices.addAll(devices);
        notifyDataSetChanged();
    }

    public DeviceViewHolder createHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(View.inflate(context, R.layout.item_device, null));
    }

    public Device getDevice(int position) {
        // A position at or past the end gives null; a negative position still throws.
        if (position >= devices.size()) {
            return null;
        }
        return devices.get(position);
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView infoView;

        DeviceViewHolder(View itemView) {
            super(itemView);
            // The listener must be set before holders are created, because it is never attached to
            // a holder afterwards.
            if (listener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.bindItem(DeviceAdapter.this, getAdapterPosition());
                    }
                });
            }

            nameView = itemView.findViewById(R.id.tv_item_device_name);
            infoView = itemView.findViewById(R.id.tv_item_device_info);
        }
    }

}
