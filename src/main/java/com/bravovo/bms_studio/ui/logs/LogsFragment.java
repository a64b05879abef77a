/*
 * Lists battery log entries read through BmsBt in pages of ONE_PAGE_LOG_COUNT inside a
 * pull-to-refresh layout. A refresh clears the list and reads from index 1, and load-more, which
 * the first refresh enables, continues from readRamIndex. Each entry that arrives through
 * onLogReading is appended and advances readRamIndex, while success or failure ends whichever
 * indicator isRefresh marks as active. getBmsBtVersion chooses between the current read call and
 * the older one keyed by memoryVersion. setFragmentInit must run before the view is created,
 * because onCreateView and the listeners use the activity it stores.
 */
package com.bravovo.bms_studio.ui.logs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravovo.bms_studio.BmsInfoActivity;
import com.bravovo.bms_studio.LogAdapter;
import com.bravovo.bms_studio.OperationLevel;
import com.bravovo.bms_studio.R;
import com.bravovo.bmsbtlib.BmsBt;
import com.bravovo.bmsbtlib.BmsException;
import com.bravovo.bmsbtlib.LogInfo;
import com.bravovo.bmsbtlib.callback.LogCallback;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class LogsFragment extends Fragment implements OnRefreshListener, OnLoadMoreListener,
        LogCallback.BmsLogReadCallback {

    private static final int ONE_PAGE_LOG_COUNT = 18;
    private BmsInfoActivity activity;
    private int hardwareVersion;
    private int firmwareVersion;
    private int memoryVersion;
    private OperationLevel level;

    private List<LogInfo> logList = new ArrayList<>();
    private RecyclerView logRecyclerView;
    private LinearLayoutManager logLayoutManager;
    private RefreshLayout logRefreshLayout;
    private LogAdapter logAdapter;

    /**
     * Index of the next log to request: it is reset to 1 on refresh and raised by one for each
     * entry received, so load-more resumes right after the last entry shown.
     */
    private int readRamIndex = 1;
    private boolean logIsRead = false;
    /**
     * Tells the result callbacks whether to finish the refresh indicator or the load-more
     * indicator.
     */
    private boolean isRefresh = false;

    public void setOperationLevel(OperationLevel level) {
        this.level = level;
    }

    public void setFragmentInit(BmsInfoActivity activity, int hardwareVersion, int firmwareVersion, int memoryVersion) {
        this.activity = activity;
        this.memoryVersion = memoryVersion;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logs, container, false);

        logRefreshLayout = (RefreshLayout) view.findViewById(R.id.logRefreshLayout);
        logRefreshLayout.setOnRefreshListener(this);
        logRefreshLayout.setOnLoadMoreListener(this);
        // Load-more stays off until the first refresh turns it on.
        logRefreshLayout.setEnableLoadMore(false);

        logRecyclerView = view.findViewById(R.id.log_recycler_view);
        logLayoutManager = new LinearLayoutManager(activity);
        logRecyclerView.setLayoutManager(logLayoutManager);
        logAdapter = new LogAdapter(logList, activity);
        logRecyclerView.setAdapter(logAdapter);

        return view;
    }

    /**
     * Ends both indicators and turns load-more off again, whichever request was active.
     */
    public void setReadOver() {
        logRefreshLayout.finishRefresh();
        logRefreshLayout.finishLoadMore();
        logRefreshLayout.setEnableLoadMore(false);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // The list is emptied before the new read, matching readRamIndex restarting at 1.
        logAdapter.clear();
        logAdapter.notifyDataSetChanged();
        readRamIndex = 1;
        if (activity.getBmsBtVersion() > 0) {
            BmsBt.getInstance().getBmsLogStart(this, readRamIndex, ONE_PAGE_LOG_COUNT);
        } else {
            // Only memory versions 2 and 8 have an old log read; for the others the refresh ends here.
            if (!BmsBt.getInstance().getBmsLogStartOld(this, memoryVersion, readRamIndex, ONE_PAGE_LOG_COUNT))
                refreshLayout.finishRefresh();
        }
        logIsRead = true;
        isRefresh = true;
        logRefreshLayout.setEnableLoadMore(true);
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // Cleared here so that the result callbacks finish the load-more indicator rather than the
        // refresh one.
        isRefresh = false;
        if (activity.getBmsBtVersion() > 0) {
            // With 18 per page, a refresh passes 1 and 18. After 18 entries arrive, readRamIndex
            // is 19, so this call passes 19 and 37.
            BmsBt.getInstance().getBmsLogStart(this, readRamIndex, readRamIndex + ONE_PAGE_LOG_COUNT);
        } else {
            // With the older protocol, more logs are only requested for memory versions 2 and 8;
            // other versions send no request and end the load-more here.
            if ((memoryVersion == 2) || (memoryVersion == 8)) {
                BmsBt.getInstance().getBmsLogStartOld(this, memoryVersion, readRamIndex, readRamIndex + ONE_PAGE_LOG_COUNT);
            } else {
                refreshLayout.finishLoadMore();
            }
        }
    }

    @Override
    public void onLogReadSuccess(List<LogInfo> logs) {

        logIsRead = false;

        // The indicator chosen here depends on the last request started, because isRefresh is set
        // by onRefresh and onLoadMore.
        if (isRefresh) {
            logRefreshLayout.finishRefresh();
        } else {
            logRefreshLayout.finishLoadMore();
        }

    }

    @Override
    public void onLogReading(LogInfo logInfo) {
        logIsRead = true;
        logAdapter.add(logInfo);
        logAdapter.notifyDataSetChanged();
        // Counts only the entries actually received, so after a short or failed page the next
        // load-more starts at the first index not yet shown.
        readRamIndex++;
    }

    @Override
    public void onLogReadFailure(BmsException exception) {
        Toast.makeText(activity, "LogReadFailure " + exception.getDescription(), Toast.LENGTH_SHORT).show();
        // Entries already added stay in the list; only the active indicator is stopped.
        if (isRefresh) {
            logRefreshLayout.finishRefresh();
        } else {
            logRefreshLayout.finishLoadMore();
        }
    }
}
