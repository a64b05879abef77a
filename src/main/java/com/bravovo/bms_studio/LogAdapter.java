package com.bravovo.bms_studio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravovo.bmsbtlib.LogInfo;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Shows LogInfo rows. The adapter keeps the caller's list itself, not a copy, so changes made
 * elsewhere appear on the next bind.
 */
public class LogAdapter extends RecyclerView.Adapter<LogAdapter.ViewHolder> {
    private List<LogInfo> LogList;
    private Context Context;
    /**
     * Neither clear nor add notifies the RecyclerView. The caller must call a notify method
     * afterwards, or the view keeps showing the old rows.
     */
    public void clear(){
        LogList.clear();
    }

    public void add(LogInfo l){
        LogList.add(l);
    }

    public LogAdapter(List<LogInfo> logList , Context context) {
        LogList = logList;
        Context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.log_list_item,parent,false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Dates are shown to the hour only; minutes and seconds are dropped.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH");
        LogInfo bleInfo = LogList.get(position);
        holder.date.setText(sdf.format(bleInfo.getDate().getTime()));
        holder.event.setText(bleInfo.getEvent());
        holder.value.setText(bleInfo.getValue());
        holder.location.setText(bleInfo.getLocation());
    }

    @Override
    public int getItemCount() {
        return LogList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView date;
        TextView event;
        TextView value;
        TextView location;
        public ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.log_date);
            event = itemView.findViewById(R.id.log_event);
            value = itemView.findViewById(R.id.log_value);
            location = itemView.findViewById(R.id.log_location);
        }
    }
}
