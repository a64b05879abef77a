/*
 * Shows each BleInfo in the caller's list as a row of MAC, name and RSSI. A tap starts
 * BmsInfoActivity with the address as BMS_MAC, the name as BMS_SERIAL and the adapter's current
 * OperationLevel as LEVEL. The list is held by reference, so the caller edits it and notifies the
 * adapter, and setLevel may be called at any time.
 */
package com.bravovo.bms_studio;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Device list rows. Tapping a row opens BmsInfoActivity for that device at the current level.
 */
public class BleInfoAdapter extends RecyclerView.Adapter<BleInfoAdapter.ViewHolder> {
    /**
     * Not copied: rows follow the caller's list, and getItemCount reads its size on every call.
     */
    private final List<BleInfo> bleList;
    private final Context context;
    private OperationLevel level = OperationLevel.READ_ONLY;

    public BleInfoAdapter(List<BleInfo> bleList, Context context) {
        this.bleList = bleList;
        this.context = context;
    }

    public void setLevel(OperationLevel level) {
        this.level = level;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ble_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BleInfo ble = bleList.get(position);
        holder.mac.setText(ble.getAddress());
        holder.name.setText(ble.getName());
        holder.rssi.setText(ble.getRssi());
        // The listener reads level when the row is tapped, not when it is bound, so a later
        // setLevel call also applies to rows already on screen.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, BmsInfoActivity.class);
            intent.putExtra("BMS_MAC", ble.getAddress());
            intent.putExtra("BMS_SERIAL", ble.getName());
            intent.putExtra("LEVEL", level);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return bleList.size();
    }

    /**
     * Looks up the three text views once per inflated row, so rebinding only sets their text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mac;
        TextView name;
        TextView rssi;

        public ViewHolder(View itemView) {
            super(itemView);
            mac = itemView.findViewById(R.id.ble_mac);
            name = itemView.findViewById(R.id.ble_name);
            rssi = itemView.findViewById(R.id.ble_rssi);
        }
    }
}
