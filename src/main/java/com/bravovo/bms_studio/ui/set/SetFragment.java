/*
 * Shows the BMS configuration parameters as an editable table and moves them between the screen,
 * the device over Bluetooth through BmsBt, and XML files. setFragmentInit loads the parameter list
 * for the given versions and builds one table row per item. getViewConfig copies and range-checks
 * the user's edits back into the ConfigData list before a device write or file save.
 * refreshConfigViewByData pushes the list into the widgets after a device read or file open.
 * Device transfers are asynchronous: the fragment opens the activity's busy dialog, and BmsBt
 * reports progress and results through the callback methods below.
 */
package com.bravovo.bms_studio.ui.set;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravovo.bms_studio.BmsInfoActivity;
import com.bravovo.bms_studio.OperationLevel;
import com.bravovo.bms_studio.R;
import com.bravovo.bmsbtlib.BmsBt;
import com.bravovo.bmsbtlib.BmsException;
import com.bravovo.bmsbtlib.ConfigData;
import com.bravovo.bmsbtlib.callback.ConfigCallback;
import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SetFragment extends Fragment implements View.OnClickListener, ConfigCallback.BmsConfigWriteCallback,
        ConfigCallback.BmsConfigReadCallback, ConfigCallback.BmsConfigSaveToFlashCallback,
        ConfigCallback.BmsRebootCallback {
    private final int UPDATE_SET_TABLE_VIEW         = 1;                                                        //刷新参数表格

    private final static int CONFIG_SELECT_FILE_MAX_SIZE       = 1024 * 1024;
    private final static String[] CONFIG_SELECT_FILE_TYPE       = new String[]{".xml"};

    /**
     * Static, so the folder survives across fragment instances for the life of the process; it
     * starts empty and is set only after a file opens successfully.
     */
    private static String lastConfigFilePath     = "";  // 上次打开过的参数配置文件路径


    private BmsInfoActivity     activity;
    private Button              download;
    private Button              upload;
    private Button              open;
    private Button              save;
    private TableLayout         set_table;
    private String              language;
    private String              serial;

    private int                 memoryVersion;
    private int                 firmwareVersion;
    private int                 hardwareVersion;


    private List<TextView>      nameView         = new ArrayList<>();
    private List<View>          dataView         = new ArrayList<>();
    private List<TextView>      unitView         = new ArrayList<>();
    private List<ArrayAdapter<String>> spinnerAdapters = new ArrayList<>();

    /**
     * Holds one row per ConfigData item, in list order; initView adds them to the table in that
     * order.
     */
    private List<TableRow>      rowList          = new ArrayList<>();     // 参数项所在行
    private OperationLevel      level;

    /**
     * This is the list that getViewConfig writes edits into and that refreshConfigViewByData reads
     * from; both match items to widgets by name.
     */
    List<ConfigData>            configData;                         //基本参数

    /**
     * Returns the field itself, so callers see and can change the same list the fragment edits.
     */
    public List<ConfigData> getConfigData() {
        return configData;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
    public void setOperationLevel(OperationLevel level) {
        this.level = level;
    }


    /**
     * onCreateView must already have run, because initView attaches listeners to the buttons found
     * there. The table is looked up through the activity, so the fragment's view must already be
     * attached. setOperationLevel must also be called before this, since the level is read only
     * while the rows are built.
     */
    public void setFragmentInit(BmsInfoActivity activity, int hardwareVersion, int firmwareVersion, int memoryVersion) {
        this.activity = activity;
        // Holds the locale's country code; only "CN" selects the Chinese parameter names, and
        // every other value selects the English ones.
        this.language = (activity.getResources().getConfiguration().locale.getCountry());
        this.memoryVersion = memoryVersion;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;

        configData = BmsBt.getInstance().initConfig(memoryVersion, firmwareVersion, hardwareVersion);
        initView(configData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_set, container, false);
        download = root.findViewById(R.id.download_config_button);
        upload = root.findViewById(R.id.upload_config_button);
        open = root.findViewById(R.id.open_config_button);
        save = root.findViewById(R.id.save_config_button);

        return root;
    }

    public void refreshConfigViewByData() {
        // An empty dataView means initView has not built the widgets yet, so there is nothing to
        // update.
        if (dataView.isEmpty())
            return;

        for (ConfigData configDatum : configData) {
            for (View view : dataView) {
                // Each widget's tag is its parameter name. The inner break stops at the first
                // matching widget, so if two items share a name, only the first widget is updated.
                if (((String) view.getTag()).equals(configDatum.getName())) {
                    switch (configDatum.getViewType()) {
                        case LINE_EDIT:
                            ((EditText) view).setText(String.valueOf(configDatum.getViewDat()));
                            break;
                        case COMBO_BOX:
                            ((Spinner) view).setSelection(configDatum.getComboBoxActiveIndex());
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    // 获取界面上的配置参数
    private boolean getViewConfig() {
        // Walks the items in list order and stops at the first invalid one. Items checked before
        // it have already been written into configData through setViewDat.
        for (ConfigData configDatum : configData) {
            for (View view : dataView) {
                if (((String) view.getTag()).equals(configDatum.getName())) {
                    boolean setConfigViewError = false;
                    boolean setConfigInputEmpty = false;

                    if (configDatum.getViewType() == ConfigData.LimitData.LINE_EDIT) {
                        long newValue = 0;

                        try {
                            // Text that is empty, non-numeric or outside int range fails to parse
                            // and counts as empty input. newValue stays 0 in that case.
                            newValue = Integer.parseInt(((EditText)view).getText().toString());
                        } catch (NumberFormatException e) {
                            setConfigInputEmpty = true;
                        }
                        // setViewDat is called even when parsing failed, with newValue still 0. If
                        // it returns false, the value is out of range. In that case the
                        // empty-input message below still takes precedence.
                        setConfigViewError = !configDatum.setViewDat(newValue);
                    }
                    else if (configDatum.getViewType() == ConfigData.LimitData.COMBO_BOX) {
                        // Starts as a failure and is cleared only when the spinner's selected text
                        // matches an item name. If several items share that name, the last match's
                        // value is the one kept.
                        setConfigViewError = true;
                        setConfigInputEmpty = true;
                        for (ConfigData.ComboBoxData comboBoxItem : configDatum.getComboBoxItems()) {
                            if (comboBoxItem.name.equals(((Spinner)view).getSelectedItem().toString())) {
                                setConfigViewError = !configDatum.setViewDat(comboBoxItem.value);
                                setConfigInputEmpty = false;
                            }
                        }
                    }
                    else {
                        setConfigViewError = true;
                        setConfigInputEmpty = true;
                    }

                    // Either flag aborts the whole validation with a single toast, so the download
                    // and save actions stop before touching the device or disk.
                    if (setConfigViewError || setConfigInputEmpty) {
                        String configName;
                        if (language.equals("CN")) {
                            configName = configDatum.getName();
                        }
                        else {
                            configName = configDatum.getEnglishName();
                        }

                        if (setConfigInputEmpty) {
                            String show = activity.getString(R.string.WriteErrorToast) + "\r\n" + configName + "\r\n"
                                    + activity.getString(R.string.InputIsEmpty);
                            Toast.makeText(activity, show, Toast.LENGTH_SHORT).show();
                        } else {
                            long min = configDatum.getViewMin();
                            long max = configDatum.getViewMax();

                            // For an item with min 0 and max 100, the toast reads the error title,
                            // the item name, "Min 0" and "Max 100", each on its own line.
                            String show = activity.getString(R.string.WriteErrorToast) + "\r\n" + configName
                                    + "\r\n" + activity.getString(R.string.Min) + " " + String.valueOf(min)
                                    + "\r\n" + activity.getString(R.string.Max) + " " + String.valueOf(max);

                            Toast.makeText(activity, show, Toast.LENGTH_LONG).show();
                        }
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == download) {
            // Validates and writes the edits into configData first; an invalid entry leaves the
            // device untouched. Progress then arrives through onBmsConfigWriting.
            if (!getViewConfig())
                return;

            activity.showBusyDialog(activity.getString(R.string.DownloadingNoBackground));
            BmsBt.getInstance().downloadBmsConfigStart(this);

        } else if (v == upload) {
            activity.showBusyDialog(activity.getString(R.string.Uploading));
            // The read results arrive through onBmsConfigReading and then either
            // onBmsConfigReadSuccess or onBmsConfigReadFailure.
            BmsBt.getInstance().uploadBmsConfigStart(this);
        }
        else if(v == open){
            int themeColor = activity.getResources().getColor(R.color.colorMain);
            String colorString = "#";
            colorString += Integer.toHexString((themeColor >> 16) & 0xFF);
            colorString += Integer.toHexString((themeColor >> 8) & 0xFF);
            colorString += Integer.toHexString(themeColor & 0xFF);

            // The picker is opened through the activity with its request code, in single-selection
            // mode and filtered to .xml. It starts in the last folder a file was opened from.
            new LFilePicker()
                    .withActivity(activity)
                    .withRequestCode(BmsInfoActivity.CONFIG_SELECT_FILE_REQUEST_CODE)
                    .withStartPath(lastConfigFilePath)
                    .withIsGreater(false)
                    .withFileSize(CONFIG_SELECT_FILE_MAX_SIZE)
                    .withMutilyMode(false)
                    .withFileFilter(CONFIG_SELECT_FILE_TYPE)
                    .start();
        }
        else if(v == save){
            if (!getViewConfig())
                return;

            File extFile = Environment.getExternalStorageDirectory();
            if (extFile == null)
                return;

            // For example, a storage root of /sdcard gives /sdcard/ followed by the package name
            // and a trailing slash; saveConfigFile picks the file name inside that folder.
            String path = extFile.getPath() + "/" + activity.getPackageName() + "/";


            try {
                String fileName = BmsBt.getInstance().saveConfigFile(path, serial);
                Toast.makeText(activity, activity.getString(R.string.SavedTo) + "\r\n" + fileName,
                        Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.AppInternalError), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initView(List<ConfigData> configData) {
        // Clearing the lists first means a second call rebuilds the table instead of appending to
        // the old widgets.
        nameView.clear();
        dataView.clear();
        unitView.clear();
        rowList.clear();
        spinnerAdapters.clear();

        for (ConfigData datum : configData) {
            TableRow row = new TableRow(activity);
            TextView nameText = new TextView(activity);
            TextView unitText = new TextView(activity);

            unitText.setText(datum.getUnit());

            if (language.equals("CN"))
                nameText.setText(datum.getName());
            else
                nameText.setText(datum.getEnglishName());
            nameText.setPadding(20,1,10,1);

            View dataText;
            if(datum.getViewType() == ConfigData.LimitData.COMBO_BOX){
                dataText = new Spinner(activity);
                List<String> comboBoxName = new ArrayList<>();

                for(ConfigData.ComboBoxData cb: datum.getComboBoxItems())
                    comboBoxName.add(cb.name);

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity,
                        R.layout.support_simple_spinner_dropdown_item, comboBoxName);
                spinnerAdapters.add(arrayAdapter);
                ((Spinner) dataText).setAdapter(arrayAdapter);
            }
            else {
                // The numeric keyboard accepts a sign, so negative values can be typed; the range
                // check happens later in setViewDat.
                dataText = new EditText(activity);
                ((EditText) dataText).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }

            // Fields can be edited only at the REWRITE_CONFIG level; at any other level they only
            // display values.
            if (level != OperationLevel.REWRITE_CONFIG) {
                dataText.setEnabled(false);
            }

            // This tag is the only link between a widget and its ConfigData item, which both
            // refresh and read-back rely on.
            dataText.setTag(datum.getName());
            dataView.add(dataText);

            row.addView(nameText);
            row.addView(dataText);
            row.addView(unitText);
            rowList.add(row);
        }

        set_table = activity.findViewById(R.id.set_table);
        set_table.setStretchAllColumns(true);
        // Old rows are removed before the new ones are added, so repeated initialisation does not
        // duplicate rows.
        set_table.removeAllViews();

        for(TableRow tableRow : rowList)
            set_table.addView(tableRow);

        // 设置按钮监听
        download.setOnClickListener(this);
        upload.setOnClickListener(this);
        open.setOnClickListener(this);
        save.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // The picker returns its selection under the "paths" extra; anything other than
            // exactly one path is ignored.
            List<String> list = data.getStringArrayListExtra("paths");
            if (list.size() != 1) {
                return;
            }
            String file = list.get(0);
            boolean success = false;
            try {
                // If an exception is thrown, success stays false, so its message toast is followed
                // by the generic open-error toast.
                success = BmsBt.getInstance().openConfigFile(file);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, e.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
            if (success) {
                refreshConfigViewByData();
                // Remembers the folder part of the path, for example "/sdcard/cfg/a.xml" gives
                // "/sdcard/cfg", so the next picker opens there.
                lastConfigFilePath = file.substring(0, file.lastIndexOf('/'));
            }
            else {
                Toast.makeText(activity, activity.getString(R.string.OpenErrorOrTypeError),
                        Toast.LENGTH_SHORT).show();
            }
        }

    }


    @Override
    public void onBmsConfigReadSuccess() {
        // The dialog is closed before the widgets are refreshed from the data just read.
        activity.closeBusyDialog();
        refreshConfigViewByData();
    }
    @Override
    public void onBmsConfigReading(int percent) {
        activity.refreshBusyText(activity.getString(R.string.Uploading) + " " + percent + "%");
    }
    @Override
    public void onBmsConfigReadFailure(BmsException err) {
        Toast.makeText(activity, "BmsConfigRead " + err, Toast.LENGTH_LONG).show();
        activity.closeBusyDialog();
    }

    @Override
    public void onBmsConfigWriteSuccess() {
        // A completed write is followed automatically by a save to flash. The user sees the
        // success toast only after that second step succeeds.
        activity.closeBusyDialog();
        BmsBt.getInstance().saveConfigToFlash(this);
    }
    @Override
    public void onBmsConfigWriting(int percent) {
        // Reports progress as the Downloading label plus the percentage, for example "Downloading
        // 42%".
        activity.refreshBusyText(activity.getString(R.string.Downloading) + " " + percent + "%");
    }
    @Override
    public void onBmsConfigWriteFailure(BmsException err) {
        // The failure shows the exception's string form in a long toast, and the busy dialog is
        // then closed so the user can try again.
        Toast.makeText(activity, "BmsConfigWrite " + err, Toast.LENGTH_LONG).show();
        activity.closeBusyDialog();
    }

    @Override
    public void onBmsConfigSaveToFlashSuccess() {
        Toast.makeText(activity, activity.getString(R.string.Success), Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onBmsConfigSaveToFlashFailure(BmsException err) {
        // Only a toast is shown here, because the busy dialog was already closed when the write
        // succeeded.
        Toast.makeText(activity, "BmsConfigSaveToFlash " + err, Toast.LENGTH_LONG).show();
    }

    /**
     * Reboot results are received but deliberately ignored, so nothing is shown to the user.
     */
    @Override public void onBmsRebootSuccess() { }

    @Override public void onBmsRebootFailure(BmsException err) { }
}
