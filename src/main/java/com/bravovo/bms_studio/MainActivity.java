/*
 * Finds nearby BLE devices whose names contain DXB or TBA, lists them in a pull-to-refresh
 * RecyclerView, and opens BmsInfoActivity for a device matched to a scanned serial code. onStart
 * asks for location and storage permissions, sets a 5 s scan rule and auto-refreshes, which runs
 * the list scan; granting camera access launches the HMS code scanner, whose result feeds
 * searchSerial. A static OperationLevel, stored through Database under config id 1, goes to the
 * adapter and to BmsInfoActivity, and toolbar taps, a password dialog and a long press change it.
 */
package com.bravovo.bms_studio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.bravovo.bmsbtlib.BmsBt;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
implements Toolbar.OnMenuItemClickListener, OnRefreshListener, View.OnClickListener
        , View.OnLongClickListener{

    private Toolbar toolbar;
    /**
     * Serves as the request code both for the Bluetooth enable prompt in onStart and for the code
     * scanner; onActivityResult acts only when the result carries an HmsScan extra.
     */
    private static final int REQUEST_CODE_SCAN_ONE = 1;
    private View toolbarTitle;
    private View toolbarIcon;
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    private static final String REVERSE_AUTH_PASSWORD = "";
    private static final String AUTH_PASSWORD = "1255";
    /**
     * Window in milliseconds, counted from the first toolbar tap, within which taps in onClick add
     * up.
     */
    private static final int AUTH_TIMEOUT = 3000;
    String[] scanCodePermissions = new String[]{
            Manifest.permission.CAMERA,
    };

    List<String> mPermissionList = new ArrayList<>();

    private final int mRequestCode = 100;
    private final int scanCodeRequestCode = 101;
    AlertDialog mPermissionDialog;
    ProgressBar searchProgressBar;
    TextView searchText;
    TextView aboutAppVersion;
    TextView aboutLibVersion;
    Vibrator vibrator;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private RefreshLayout refreshLayout;

    Context context ;
    /**
     * Backing list shared with mAdapter; each change made to it in this activity is followed by
     * notifyDataSetChanged.
     */
    private List<BleInfo> BleList = new ArrayList<>();
    private BleInfoAdapter mAdapter;

    Database database;
    private static final int operationLevelConfigId = 1;
    /**
     * Static, so it outlives any one activity instance; onCreate resets it and reloads the stored
     * value.
     */
    private static OperationLevel operationLevel = OperationLevel.READ_ONLY;

    private static final int BLE_SCAN_TIME = 5000;
    /**
     * A device is listed or searched only if its advertised name contains one of these substrings
     * somewhere.
     */
    private static String ble_name_filtration[] = {"DXB","TBA"};
    private void initBleScanRule(){
        // Once this rule is set, scans started through BleManager stop by themselves after
        // BLE_SCAN_TIME milliseconds.
        BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(BLE_SCAN_TIME)
                .build();
        BleManager.getInstance().initScanRule(bleScanRuleConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting from READ_ONLY means a missing config row or an unrecognised stored string
        // leaves the lowest level.
        operationLevel = OperationLevel.READ_ONLY;
        database = new Database(this);
        AppConfig appConfig = database.getAppConfig(operationLevelConfigId);
        if (appConfig != null)
        {
            if(appConfig.getConfig().equals(OperationLevel.READ_ONLY.toString())){
                operationLevel = OperationLevel.READ_ONLY;
            }else if(appConfig.getConfig().equals(OperationLevel.READ_CONFIG.toString())){
                operationLevel = OperationLevel.READ_CONFIG;
            }else if(appConfig.getConfig().equals(OperationLevel.REWRITE_CONFIG.toString())){
                operationLevel = OperationLevel.REWRITE_CONFIG;
            }else if(appConfig.getConfig().equals(OperationLevel.SUPER_AUTH.toString())){
                // SUPER_AUTH is reached in this activity only through a stored value; no tap or
                // password here sets it.
                operationLevel = OperationLevel.SUPER_AUTH;
            }
        }

        setContentView(R.layout.activity_main);
        context = MainActivity.this;
        vibrator=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT>=21) {
            toolbar = findViewById(R.id.main_toolbar);
            toolbar.inflateMenu(R.menu.menu_main);
            toolbar.setOnMenuItemClickListener(this);
            // Title and icon are picked by child position inside the toolbar, so the tap and
            // long-press handlers depend on that order; below API 21 these views stay null.
            toolbarTitle = toolbar.getChildAt(0);
            toolbarIcon = toolbar.getChildAt(1);
            toolbarIcon.setOnClickListener(this);
            toolbarIcon.setOnLongClickListener(this);
            toolbarTitle.setOnClickListener(this);
            toolbarTitle.setOnLongClickListener(this);
        }

        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setEnableLoadMore(false);

       BleManager.getInstance().init(getApplication());
        // Failed connections are retried twice, 5000 ms apart, and each BLE operation times out
        // after 100 ms.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(2, 5000)
                .setOperateTimeout(100);

        mRecyclerView = findViewById(R.id.ble_recycler_view);
        // Vertical list of BleInfo rows; the adapter also receives the level so it can decide what
        // each row allows.
        mLayoutManager = new LinearLayoutManager(this);                               //创建布局管理
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new BleInfoAdapter(BleList, this);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setLevel(operationLevel);
        // Writes the level back at once, so the stored row exists and matches what the adapter was
        // given.
        database.setAppConfig(operationLevelConfigId, operationLevel.toString());

        searchBuilder = new AlertDialog.Builder(this);
        View busyView = LayoutInflater.from(this).inflate(R.layout.busy_alert,null);
        searchBuilder.setView(busyView);
        searchProgressBar = busyView.findViewById(R.id.busy_progress);
        searchText = busyView.findViewById(R.id.busy_text);
        // The busy dialog is built once here and reused by showSearchDialog and closeSearchDialog.
        searchDialog = searchBuilder.create();

        authBuilder = new AlertDialog.Builder(this);
        authBuilder.setTitle(R.string.InputPassword);
        View passwordView = LayoutInflater.from(this).inflate(R.layout.password_alert, null);
        authBuilder.setView(passwordView);
        EditText password = passwordView.findViewById(R.id.alert_password);
        authBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // onClick clears mShowing after showing this dialog so back presses and
                    // outside touches cannot close it; setting it back to true before the password
                    // check lets the OK press close the dialog whether or not the entry matched.
                    Field field =authDialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(authDialog, true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                String str = password.getText().toString();
                // A match grants REWRITE_CONFIG, pushes it to the adapter and stores it; a miss
                // leaves the level unchanged.
                if(str.equals(AUTH_PASSWORD)){
                    operationLevel = OperationLevel.REWRITE_CONFIG;
                    mAdapter.setLevel(operationLevel);
                    database.setAppConfig(operationLevelConfigId,operationLevel.toString());
                    Toast.makeText(context,context.getText(R.string.PasswordCorrectly),Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(context,context.getText(R.string.PasswordError),Toast.LENGTH_SHORT).show();
                }
            }
        });

        authDialog = authBuilder.create();



        aboutBuilder = new AlertDialog.Builder(this);
        View aboutView = LayoutInflater.from(this).inflate(R.layout.about_alert,null);
        aboutAppVersion = aboutView.findViewById(R.id.version);
        aboutLibVersion = aboutView.findViewById(R.id.lib_version);

        aboutBuilder.setView(aboutView);

        aboutDialog = aboutBuilder.create();
    }

    public void refreshSearchText(String text)
    {
        searchText.setText(text);
    }

    AlertDialog.Builder searchBuilder;
    AlertDialog searchDialog;

    public void showSearchDialog(String text){
        searchText.setText(text);
        searchDialog.show();
        try {
            // With mShowing cleared after show, Dialog's dismiss and cancel return early, so back
            // presses and outside touches leave the busy dialog up until closeSearchDialog.
            Field field =searchDialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(searchDialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeSearchDialog(){
        try {
            // mShowing must be restored first, otherwise the cancel below would be ignored and the
            // dialog would stay on screen.
            Field field =searchDialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(searchDialog, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchDialog.cancel();
    }

    AlertDialog.Builder authBuilder;
    AlertDialog authDialog;

    AlertDialog.Builder aboutBuilder;
    AlertDialog aboutDialog;


    @Override
    protected void onStart() {
        super.onStart();
        // From API 23 runtime permissions come first and the scan rule is set only once they are
        // all granted; older versions set it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initPermission();
        }else{
            initBleScanRule();
        }

        if (!BleManager.getInstance().isBlueEnable()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_CODE_SCAN_ONE);
        }
        // Triggers onRefresh, which starts the list scan, on every start of the activity whether
        // or not permissions or Bluetooth are ready yet.
        refreshLayout.autoRefresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any running scan and empties the list, so returning to the activity starts from an
        // empty list that onStart refreshes.
        BleManager.getInstance().cancelScan();
        BleList.clear();
        mAdapter.notifyDataSetChanged();
    }

    private void initPermission() {
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        //     判断是否为空
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            // Asks for the whole permissions array, not only the missing ones; mPermissionList
            // just decides whether to ask at all.
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        }else{
            //权限都已经通过
            initBleScanRule();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionDismiss = false;//有权限没有通过
        if (mRequestCode == requestCode) {
            // An empty grantResults, as for an interrupted request, counts as no denial and goes
            // on to initBleScanRule.
            for (int i = 0; i < grantResults.length; i++) {
                // A single denial is enough to send the user to the settings page.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                }
            }
            //如果有权限没有被允许
            if (hasPermissionDismiss) {
                showPermissionDialog();//提示到系统设置权限页面授予
            } else {
                //全部权限通过，可以进行下一步操作
                initBleScanRule();
            }
        }

        if (scanCodeRequestCode == requestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showPermissionDialog();//提示到系统设置权限页面授予
            } else {
                // With camera access granted, any running list scan is stopped, the list cleared
                // and the refresh spinner ended before the scanner opens, accepting every code
                // type.
                BleManager.getInstance().cancelScan();
                BleList.clear();
                mAdapter.notifyDataSetChanged();
                refreshLayout.finishRefresh();
                ScanUtil.startScan(MainActivity.this, REQUEST_CODE_SCAN_ONE, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.ALL_SCAN_TYPE).create());
            }
        }

    }

    String mPackName = "com.bravovo.bms_studio";

    private void showPermissionDialog() {
        // Built once and reused; both buttons cancel it, and the positive one opens this app's
        // details page in the system settings.
        if (null == mPermissionDialog) {
            mPermissionDialog = new AlertDialog.Builder(this)
                    .setMessage("已禁用权限，请手动授予")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                            Uri packageURI = Uri.parse("package:" + mPackName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                        }
                    })
                    .create();
        }
        mPermissionDialog.show();
    }
    //关闭对话框
    private void cancelPermissionDialog() {
        mPermissionDialog.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 扫码结果处理
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_SCAN_ONE) {
                HmsScan hmsScan = data.getParcelableExtra(ScanUtil.RESULT);
                if (hmsScan != null) {
                    String serial = hmsScan.originalValue;

                    // The scanned value must be exactly 10 characters; only its last 8 form the
                    // serial used below.
                    if(serial.length() != 10)
                    {
                        Toast.makeText(this,getString(R.string.SerialError), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    serial = serial.substring(serial.length() - 8, serial.length());

                    // Example: a scanned value XY23412345 keeps 23412345, split into 23, 4 and
                    // 12345.
                    String yearString = serial.substring(0, 2);
                    String monthString = serial.substring(2, 3);
                    String countString = serial.substring(3, serial.length());
                    int yearNumber = 0;
                    int monthNumber = 0;
                    int countNumber = 0;
                    // Any part that is not a whole number, such as letters among the last 8
                    // characters, ends here with the same error toast.
                    try {
                        yearNumber = Integer.parseInt(yearString);
                        monthNumber = Integer.parseInt(monthString);
                        countNumber = Integer.parseInt(countString);
                    }catch (NumberFormatException e){
                        Toast.makeText(this,getString(R.string.SerialError), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Ranges: first two digits 1 to 53, third 1 to 7, last five 1 to 99999; the
                    // example passes and searchSerial gets 23412345.
                    if(yearNumber >0 && yearNumber <54
                            && monthNumber > 0 && monthNumber < 8
                            && countNumber >0 && countNumber < 100000){
                         searchSerial(serial);
                        // The toast shows the full scanned value, not the trimmed 8-character
                        // serial.
                        Toast.makeText(this, getString(R.string.SerialNumber)+"\r\n"+hmsScan.originalValue, Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(this,getString(R.string.SerialError), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.scan_code) {
            ActivityCompat.requestPermissions(this, scanCodePermissions, scanCodeRequestCode);
        }
        if(id == R.id.about) {
            String appVersion = null;
            try {
                appVersion = context .getPackageManager().getPackageInfo(context .getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
                String libVersion = BmsBt.getInstance().getLibVersion(context);
                // The about dialog opens only when both versions were found and the app version is
                // not empty.
                if(libVersion != null && appVersion != null && !appVersion.isEmpty()) {
                    aboutAppVersion.setText(appVersion);
                    aboutLibVersion.setText(libVersion);
                    aboutDialog.show();
                }
        }
        // Returns false for both items, reporting the click as not consumed.
        return false;
    }

    public void searchSerial(String serial)
    {
        // Stops at the first device whose name passes the filter and contains the serial at index
        // 1 or later, so DXB23412345 matches 23412345 while a name starting with the serial does
        // not.
        BleManager.getInstance().scan(new BleScanCallback() {
            String mac;
            String sn;
            int rssi;
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                closeSearchDialog();
            }
            @Override
            public void onScanStarted(boolean success) {
                // A scan that failed to start reports no finish, so the dialog is shown only for one
                // that runs.
                if (success)
                    showSearchDialog(context.getString(R.string.Searching));
            }
            @Override
            public void onScanning(BleDevice bleDevice) {
                mac = bleDevice.getMac();
                sn = bleDevice.getName();
                rssi = bleDevice.getRssi();
                if(sn ==null){return;}
                boolean match = false;
                for (String f : ble_name_filtration){
                    if (sn.indexOf(f) >= 0){
                        match = true;
                    }
                }
                if(!match){return ;}
                if(sn.indexOf(serial) >= 1){
                    // Scanning is cancelled and the busy dialog closed before BmsInfoActivity
                    // opens with the device's MAC, full name and current level.
                    BleManager.getInstance().cancelScan();
                    closeSearchDialog();
                    Intent intent = new Intent(context, BmsInfoActivity.class);
                    intent.putExtra("BMS_MAC", mac);
                    intent.putExtra("BMS_SERIAL", sn);
                    intent.putExtra("LEVEL", operationLevel);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // Ends the pull-to-refresh spinner after BLE_SCAN_TIME, whether or not devices were found.
        refreshLayout.finishRefresh(BLE_SCAN_TIME);
        // Each device reported during this scan whose name passes the filter is appended with its
        // signal strength as text, for example -67dBm.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // Clears the previous results when the scan starts, whether or not it started
                // successfully.
                BleList.clear();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                String address = bleDevice.getMac();
                String sn = bleDevice.getName();
                int rssi = bleDevice.getRssi();
                if(sn ==null){return;}
                boolean match = false;
                for (String f : ble_name_filtration){
                    if (sn.indexOf(f) >= 0){
                        match = true;
                    }
                }
                if(!match){return;}

                BleInfo ble = new BleInfo(address, sn,String.valueOf(rssi) +"dBm");
                BleList.add(ble);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
            }
        });
    }

    /**
     * One timer thread serves every tap sequence; its reset task writes authCount from that
     * thread, hence the volatile field.
     */
    Timer authTimer = new Timer();
    private volatile int authCount = 0;

    @Override
    public void onClick(View view) {
        if(view == toolbarIcon || view ==toolbarTitle) {
            authCount = authCount + 1;
            // The first tap schedules a reset to zero after AUTH_TIMEOUT, so the third and sixth
            // taps count only within 3000 ms of the first; taps past the sixth match no branch.
            if (authCount == 1) {
                authTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        authCount = 0;
                    }
                }, AUTH_TIMEOUT);
            }else if(authCount == 3) {
                // Three taps set READ_CONFIG whatever the current level was, so this also lowers
                // REWRITE_CONFIG or SUPER_AUTH.
                operationLevel = OperationLevel.READ_CONFIG;
                mAdapter.setLevel(operationLevel);
                database.setAppConfig(operationLevelConfigId,operationLevel.toString());
                vibrator.vibrate(20);
            }else if(authCount == 6){
                // The sixth tap opens the password dialog and clears mShowing, so only its OK
                // button closes it.
                authDialog.show();
                try {
                    Field field =authDialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(authDialog, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * A long press on the title or icon drops back to READ_ONLY. Returning true consumes the press,
     * so the release adds no tap in onClick.
     */
    @Override
    public boolean onLongClick(View view) {

            if(view == toolbarIcon || view ==toolbarTitle) {
                operationLevel = OperationLevel.READ_ONLY;
                database.setAppConfig(operationLevelConfigId,operationLevel.toString());
                mAdapter.setLevel(operationLevel);
                vibrator.vibrate(20);
            }

        return true;
    }
}
