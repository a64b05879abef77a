/*
 * Lists per-cell voltages in a RecyclerView, each row showing a 1-based cell label, a millivolt
 * value and a bar. Every bar is scaled against the highest cell, and a bitmask of balancing cells
 * picks a red or blue bar. The item count comes from the list given to setCellVoltage, so that
 * must be called before the list is laid out.
 */
package com.bravovo.bms_studio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CellVoltageAdapter extends RecyclerView.Adapter<CellVoltageAdapter.ViewHolder> {

    private List<Integer> cellVoltage;
    private int maxVoltage;
    /**
     * Bit i set means cell i+1 is balancing; e.g. 5 (binary 101) colours cells 1 and 3 red.
     */
    private long balance;

    /**
     * Recomputes the highest value on each call so it can serve as every bar's maximum: for 3300,
     * 3350 and 3280 mV the maximum is 3350, and the first bar fills 3300/3350. An empty list
     * leaves the maximum at 0.
     */
    public void setCellVoltage(List<Integer> cellVoltage) {
        this.maxVoltage = 0;
        this.cellVoltage = cellVoltage;
        for (int temp:cellVoltage) {
            if (temp>maxVoltage){
                maxVoltage = temp;
            }
        }
    }

    public void setBalance(long balance){
        this.balance = balance;
    }

    private Context context;

    public CellVoltageAdapter(Context context){
        this.context =context;
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView cell_number;
        TextView voltage_text;
        ProgressBar progressBar;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cell_number = itemView.findViewById(R.id.cell_number);
            voltage_text = itemView.findViewById(R.id.voltage_text);
            progressBar = itemView.findViewById(R.id.voltage_progressBar);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_list_item,parent,false);
        return new CellVoltageAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Positions start at 0, so cell labels are position+1.
        holder.cell_number.setText(context.getString(R.string.cell) + String.valueOf(position+1));
        holder.voltage_text.setText(String.valueOf(cellVoltage.get(position)) + "mV");
        holder.progressBar.setMax(maxVoltage);
        holder.progressBar.setProgress(cellVoltage.get(position));
        // a set bit in the balance mask marks the cell as balancing
        if (((balance>>position)&1) ==1 ){
            holder.progressBar.setProgressDrawable(context.getDrawable(R.drawable.round_red));
        }else {
            holder.progressBar.setProgressDrawable(context.getDrawable(R.drawable.round_blue));
        }
    }

    @Override
    public int getItemCount() {
        return cellVoltage.size();
    }
}
