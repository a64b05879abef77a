/*
 * Shows one battery management system over Bluetooth Low Energy: it connects to the MAC from the
 * intent, hands the link to BmsBt, reads the device's versions and then builds a tabbed pager of
 * info, state, logs, settings and control fragments. A BmsBt version above zero reads hardware,
 * firmware and memory versions at once. Otherwise the tabs are built right away, and a slower
 * old-style read of the memory version runs the first time a logs, settings or control page is
 * selected. A modal busy dialog covers connecting and initializing, and a lost link or failed read
 * closes the screen.
 */
package com.bravovo.bms_studio;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.bravovo.bms_studio.ui.TabEntity;
import com.bravovo.bms_studio.ui.ctrl.CtrlFragment;
import com.bravovo.bms_studio.ui.info.InfoFragment;
import com.bravovo.bms_studio.ui.logs.LogsFragment;
import com.bravovo.bms_studio.ui.set.SetFragment;
import com.bravovo.bms_studio.ui.state.StateFragment;
import com.bravovo.bmsbtlib.BmsBt;
import com.bravovo.bmsbtlib.BmsException;
import com.bravovo.bmsbtlib.callback.AutoRefreshCallback;
import com.bravovo.bmsbtlib.callback.ConfigCallback;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for the pager, the tabs and both kinds of version read, so every result
 * lands in the methods below.
 */
public class BmsInfoActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, OnTabSelectListener
        ,AutoRefreshCallback.BmsVersionCallback, ConfigCallback.BmsVersionReadOldCallback  {
    private static final String LOG_TAG = "BmsInfoActivity";

    /**
     * Request codes for file pickers; onActivityResult routes the first to the control fragment
     * and the second to the settings fragment.
     */
    public static final int DOWNLOAD_SELECT_FILE_REQUEST_CODE = 0xDD41;
    public static final int CONFIG_SELECT_FILE_REQUEST_CODE = 0xDD42;

    /**
     * Self reference used inside the BLE callbacks and handed to fragments; it is assigned at the
     * end of onCreate.
     */
    BmsInfoActivity activity;

    AlertDialog.Builder busyBuilder;
    AlertDialog busyDialog;
    ProgressBar busyProgressBar;
    TextView busyText;

    /**
     * Read from the LEVEL extra; READ_ONLY leaves out the settings tab, and the level is passed on
     * to the logs, settings and control fragments.
     */
    private OperationLevel level;

    /**
     * Both come from intent extras that onCreate requires, since it calls toString on each.
     */
    private String BMS_MAC;
    private String BMS_SERIAL;

    /**
     * Zero until a version read completes; the old-style read sets hardware and firmware to -1
     * because it yields only the memory version.
     */
    private int hardwareVersion;
    private int firmwareVersion;
    private int memoryVersion;

    public OperationLevel getLevel() {
        return level;
    }

    private Toolbar toolbar;
    private TextView title, subTitle;

    private CommonTabLayout commonTabLayout;
    private ArrayList<CustomTabEntity> customTabEntities = new ArrayList<>();
    private ArrayList<Fragment> fragments;
    private InfoFragment infoFragment = null;
    private LogsFragment logsFragment = null;
    private SetFragment setFragment = null;
    private CtrlFragment ctrlFragment = null;
    private StateFragment stateFragment = null;

    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager mViewPager;
    private long backTime = 0;

    /**
     * -1 until connectBms reports; a value above zero selects the full version read, zero or below
     * the deferred old-style read.
     */
    private int BmsBtVersion = -1;
    /**
     * Set once the old-style read has been started, so selecting more pages does not start it
     * again.
     */
    private boolean isOldVersionRead = false;

    public int getBmsBtVersion() {
        return BmsBtVersion;
    }

    @Override
    public void onBackPressed() {
        // The first press, or one more than 2500 ms after the last warning, only shows the toast;
        // e.g. presses at t=0 and t=1800 ms leave the screen, since 1800 is not above 2500, and
        // onDestroy then drops the link.
        if (System.currentTimeMillis() - backTime > 2500) {
            Toast.makeText(activity, activity.getString(R.string.PressAgainDisconnect), Toast.LENGTH_SHORT).show();
            backTime = System.currentTimeMillis();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Serves pages straight from the shared fragments list, so page positions follow the order in
     * which tabInit adds them.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private   List<Fragment> fragments;
        private  FragmentManager fragmentManager;
        public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
            this.fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Builds the pages once; each null check keeps a repeated call from adding a fragment twice.
     * The order is info, state, logs, settings (absent for READ_ONLY) and control, giving
     * positions 0-4 or 0-3, and customTabEntities is filled in the same order so a tab index
     * equals a page index.
     */
    private void tabInit(){
        commonTabLayout = findViewById(R.id.stl_main);
        mViewPager = findViewById(R.id.vp_main);
        if (fragments == null) fragments = new ArrayList<>();
        if (infoFragment == null){
            infoFragment = new InfoFragment(this);
            fragments.add(infoFragment);
            customTabEntities.add(new TabEntity(getString(R.string.title_info),R.mipmap.info_blue,R.mipmap.info));
        }

        if (stateFragment == null){
            stateFragment = new StateFragment();
            stateFragment.setActivity(this);
            fragments.add(stateFragment);
            customTabEntities.add(new TabEntity(getString(R.string.title_state),R.mipmap.state_blue,R.mipmap.state));
        }

        if (logsFragment == null){
            logsFragment = new LogsFragment();
            // The versions are the fields' current values: real ones when reached from
            // onVersionReadSuccess, still zero on the old-protocol path until
            // onBmsVersionReadOldSuccess calls setFragmentInit again.
            logsFragment.setFragmentInit(activity,hardwareVersion,firmwareVersion,memoryVersion);
            logsFragment.setOperationLevel(level);
            fragments.add(logsFragment);
            customTabEntities.add(new TabEntity(getString(R.string.title_logs),R.mipmap.log_blue,R.mipmap.log));
        }

        if (level != OperationLevel.READ_ONLY){
            if (setFragment == null){
                setFragment = new SetFragment();
                setFragment.setOperationLevel(level);
                setFragment.setSerial(BMS_SERIAL);
                fragments.add(setFragment);
                customTabEntities.add(new TabEntity(getString(R.string.title_set),R.mipmap.set_blue,R.mipmap.set));
            }
        }

        if (ctrlFragment == null){
            ctrlFragment = new CtrlFragment();
            ctrlFragment.setFragmentInit(this,hardwareVersion,firmwareVersion,memoryVersion);
            ctrlFragment.setOperationLevel(level);
            fragments.add(ctrlFragment);
            customTabEntities.add(new TabEntity(getString(R.string.title_ctrl),R.mipmap.ctrol_blue,R.mipmap.ctrol));
        }

        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(viewPagerAdapter);
        commonTabLayout.setTabData(customTabEntities);
        commonTabLayout.setOnTabSelectListener(this);
        // Keeps every page alive off screen, so fragments reached through the getters keep their
        // views and state while another tab shows.
        mViewPager.setOffscreenPageLimit(fragments.size());
        mViewPager.addOnPageChangeListener(this);
    }

    public void refreshBusyText(String str){
        busyText.setText(str);
    }

    /**
     * Shows the dialog, then clears Dialog's private mShowing flag by reflection; while it reads
     * false, Dialog skips its usual dismiss work, so a back press or outside touch cannot close it
     * and only closeBusyDialog, which sets the flag back, does. A failed reflection is printed and
     * ignored.
     */
    public void showBusyDialog(String str){
        busyText.setText(str);
        busyDialog.show();
        try {
            Field field = busyDialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(busyDialog,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is restored first; without that the cancel below would be ignored like any other
     * cancel.
     */
    public void closeBusyDialog(){
        try {
            Field field = busyDialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(busyDialog,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        busyDialog.cancel();
    }

    /**
     * A connect failure or a later disconnect shows a toast and finishes the screen. On success
     * BmsBt is initialised and takes over the device; its reported version chooses between the
     * full version read, which leads to onVersionReadSuccess, and building the tabs at once with
     * the old-style read left to onPageSelected.
     */
    private void connectBt(){
        BleManager.getInstance().connect(BMS_MAC, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.i(LOG_TAG,"开始连接");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.i(LOG_TAG,"连接失败");
                Toast.makeText(activity,activity.getString(R.string.disconnect),Toast.LENGTH_SHORT).show();
                activity.finish();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.i(LOG_TAG,"连接成功");
                busyText.setText(activity.getString(R.string.Initializing));
                BmsBt.getInstance().Init(getApplication(),activity);
                BmsBt.getInstance().connectBms(bleDevice.getDevice(),new AutoRefreshCallback.BmsConnectResultCallback() {
                    @Override
                    public void onBmsConnectSuccess(int btVersion) {
                        BmsBtVersion = btVersion;
                        if (BmsBtVersion > 0) {
                            BmsBt.getInstance().getBmsVersion(BmsInfoActivity.this);
                        }else {
                            tabInit();
                            // Cleared so that the first logs, settings or control page selected
                            // starts the old-style read.
                            isOldVersionRead = false;
                        }
                    }

                    @Override
                    public void onBmsConnectFailure(BmsException exception) {
                        Toast.makeText(activity,activity.getString(R.string.disconnect),Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                });
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.i(LOG_TAG,"连接中断");
                Toast.makeText(activity,activity.getString(R.string.disconnect),Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are built anew after each connection, so the saved fragments are not restored.
        super.onCreate(null);
        setContentView(R.layout.activity_bms_info_view);

        BMS_MAC = getIntent().getStringExtra("BMS_MAC").toString();
        BMS_SERIAL = getIntent().getStringExtra("BMS_SERIAL").toString();
        level = (OperationLevel) getIntent().getSerializableExtra("LEVEL");
        toolbar = findViewById(R.id.bms_toolbar);
        toolbar.setTitle(BMS_SERIAL);
        toolbar.setSubtitle(BMS_MAC);

        // Toolbar creates its title and subtitle TextViews when those texts are set, so its first
        // two children are taken here to stretch them to full width and centre them.
        title = (TextView) toolbar.getChildAt(0);
        subTitle = (TextView) toolbar.getChildAt(1);
        title.getLayoutParams().width = ActionBar.LayoutParams.MATCH_PARENT;
        title.setGravity(Gravity.CENTER_HORIZONTAL);

        subTitle.getLayoutParams().width = ActionBar.LayoutParams.MATCH_PARENT;
        subTitle.setGravity(Gravity.CENTER_HORIZONTAL);

        // The busy dialog built below is what the connection callbacks update with progress text.
        connectBt();

        busyBuilder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this)
                .inflate(R.layout.busy_alert, null);
        busyBuilder.setView(view);
        busyProgressBar =  view.findViewById(R.id.busy_progress);
        busyText = view.findViewById(R.id.busy_text);
        busyDialog = busyBuilder.create();
        showBusyDialog(getString(R.string.connecting));

        activity = this;
    }

    /**
     * Reports a timeout and closes the busy dialog without finishing the screen.
     */
    public void setBtTimeOut(){
        Toast.makeText(activity,activity.getString(R.string.Timeout),Toast.LENGTH_LONG).show();
        closeBusyDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A link lost while the busy dialog shows finishes the screen; the dialog goes with it.
        closeBusyDialog();
        //阻止BmsBt回调
        BleManager.getInstance().disconnectAllDevice();
        BmsBt.getInstance().disconnectBms();
    }

    public InfoFragment getInfoFragment() {
        return infoFragment;
    }

    public LogsFragment getLogsFragment() {
        return logsFragment;
    }

    /**
     * Null for READ_ONLY; every fragment getter returns null until tabInit has run.
     */
    public SetFragment getSetFragment() {
        return setFragment;
    }

    public CtrlFragment getCtrlFragment() {
        return ctrlFragment;
    }

    public StateFragment getStateFragment() {
        return stateFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result meant for a fragment that was never created, such as a config file under
        // READ_ONLY, is dropped.
        if (requestCode == DOWNLOAD_SELECT_FILE_REQUEST_CODE){
            if (ctrlFragment != null) ctrlFragment.onActivityResult(requestCode, resultCode, data);
        }else
        if (requestCode == CONFIG_SELECT_FILE_REQUEST_CODE){
            if (setFragment != null) setFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    //AutoRefreshCallback.BmsVersionCallback

    @Override
    public void onVersionReadSuccess(int hv, int fv, int mv) {
        // The fields are set before tabInit so logs and control are created with the real
        // versions; the calls below also hand them to the settings fragment, which tabInit does
        // not initialise, and to the state fragment.
        memoryVersion = mv;
        hardwareVersion = hv;
        firmwareVersion = fv;

        tabInit();

        if (stateFragment != null){
            getStateFragment().setFirmwareVersion(fv);
            getStateFragment().setHardwareVersion(hv);
        }
        if (setFragment != null){
            setFragment.setFragmentInit(this,hv,fv,mv);
        }
        if (logsFragment != null){
            logsFragment.setFragmentInit(this,hv,fv,mv);
        }

        if (ctrlFragment != null){
            ctrlFragment.setFragmentInit(this,hv,fv,mv);
        }
    }

    @Override
    public void onVersionReadFailure(BmsException exception) {
        Toast.makeText(activity,"Read Version Error " +activity.getString(R.string.disconnect),Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onBmsVersionReadOldSuccess(int mv) {
        // Hardware and firmware are stored as -1 and the state fragment is not updated; closing
        // the dialog here ends the wait begun in onPageSelected.
        memoryVersion = mv;
        hardwareVersion = -1;
        firmwareVersion = -1;
        closeBusyDialog();

        if (setFragment != null){
            setFragment.setFragmentInit(this,hardwareVersion,firmwareVersion,mv);
        }
        if (logsFragment != null){
            logsFragment.setFragmentInit(this,hardwareVersion,firmwareVersion,mv);
        }

        if (ctrlFragment != null){
            ctrlFragment.setFragmentInit(this,hardwareVersion,firmwareVersion,mv);
        }
    }

    @Override
    public void onBmsVersionReadOldProgress(int progress) {
        // e.g. progress 40 shows the Initialization text followed by 40%.
        refreshBusyText(getString(R.string.Initialization)+progress+"%");
    }

    /**
     * isOldVersionRead stays set, and since the screen finishes, the read is not started again.
     */
    @Override
    public void onBmsVersionReadOldFailure(BmsException exception) {
        Toast.makeText(activity,"Read Old Version Error "+activity.getString(R.string.disconnect),Toast.LENGTH_SHORT).show();
        closeBusyDialog();
        finish();
    }

    @Override
    public void onTabSelect(int position) {
        mViewPager.setCurrentItem(position);
    }

    @Override
    public void onTabReselect(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab highlight in step with swipes; onTabSelect does the reverse.
        commonTabLayout.setCurrentTab(position);
        Fragment fragment = fragments.get(position);
        // For old devices the first visit to logs, settings or control starts the one-time
        // memory-version read behind the busy dialog; the info and state pages never trigger it,
        // and the flag is set before the call so a quick reselect cannot start a second read.
        if ((fragment == logsFragment  || fragment == setFragment || fragment == ctrlFragment) && BmsBtVersion <= 0 && !isOldVersionRead){
            isOldVersionRead = true;
            showBusyDialog(getString(R.string.Initialization));
            BmsBt.getInstance().startReadVersionOld(this);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
