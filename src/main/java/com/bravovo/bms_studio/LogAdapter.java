/*
 * Feeds a RecyclerView with rows built from a list of LogInfo entries, each row showing the
 * entry's time, event, value and location in four TextViews of log_list_item. The adapter works on
 * the list it was given, and add and clear change that list without notifying the view, so callers
 * follow them with a notify call before the rows redraw.
 */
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

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.ViewHolder> {
    private List<LogInfo> logList;
    private Context context;
    public void clear(){
        logList.clear();
    }

    public void add(LogInfo l){
        logList.add(l);
    }

    /**
     * Keeps the caller's list itself, not a copy, so changes made to it on either side show up in
     * the adapter after a notify call.
     */
    public LogAdapter(List<LogInfo> logList , Context context) {
        this.logList = logList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.log_list_item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // The pattern stops at the hour, so an entry at 14:37 shows only its date and 14; a new
        // formatter is built for every bound row.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH");
        LogInfo logInfo = logList.get(position);
        holder.date.setText(sdf.format(logInfo.getDate().getTime()));
        holder.event.setText(logInfo.getEvent());
        holder.value.setText(logInfo.getValue());
        holder.location.setText(logInfo.getLocation());
    }

    @Override
    public int getItemCount() {
        return logList.size();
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
