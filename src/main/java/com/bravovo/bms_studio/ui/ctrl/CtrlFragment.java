/*
 * Lets the user pick a .dxp or .dxc file, opens and checks it through the BmsBt singleton, asks
 * for a password when the file needs one, shows the file header, and then either flashes it as
 * firmware or writes it as configuration; it can also reboot the device. openFile sets
 * downloadFileInfo and is_check_pass, and the download button reads both, so a file must pass its
 * check before anything is sent. setOperationLevel and setFragmentInit must run before
 * onCreateView, since the view hides sections by level and the config path needs the stored
 * versions. Progress and results come back through the callback methods, which update the status
 * text, progress bar, toasts and busy dialog.
 */
package com.bravovo.bms_studio.ui.ctrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravovo.bms_studio.BmsInfoActivity;
import com.bravovo.bms_studio.OperationLevel;
import com.bravovo.bms_studio.R;
import com.bravovo.bmsbtlib.BmsBt;
import com.bravovo.bmsbtlib.BmsException;
import com.bravovo.bmsbtlib.btRes.DownloadFlashRes;
import com.bravovo.bmsbtlib.callback.ConfigCallback;
import com.bravovo.bmsbtlib.callback.UpdateCallback;
import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CtrlFragment extends Fragment implements View.OnClickListener,
        ConfigCallback.BmsRebootCallback, UpdateCallback.GotoUpdateCallback, UpdateCallback.UpdateClearCallback, UpdateCallback.UpdateDownloadCallback, UpdateCallback.UpdateDownloadCheckCallback, UpdateCallback.UpdateWriteCallback, ConfigCallback.BmsConfigWriteCallback, ConfigCallback.BmsConfigSaveToFlashCallback {
    /**
     * Used with withIsGreater(false), so the picker lists only files smaller than 1,048,576 + 256
     * = 1,048,832 bytes.
     */
    private static final int DOWNLOAD_SELECT_FILE_MAX_SIZE = 1024 * 1024 + 256;// 1M + 256B
    private static final String[] DOWNLOAD_SELECT_FILE_TYPE = new String[]{".dxp", ".dxc"};
    /**
     * Static, so the picker opens in the last used folder even when a new instance of this
     * fragment is created, for as long as the process lives.
     */
    private static String lastDownloadFilePath = "";
    String[] DX_FILE = {"dxp", "dxc"};

    BmsInfoActivity activity;
    Button select_file;
    Button download_file;
    TextView hardwareType,
            hardwareVersionView,
            firmwareVersionView,
            dataLength,
            fileDate,
            description;
    Button timeSet;
    Button rebootButton;
    ProgressBar downloadProgress;
    TextView downloadState;
    TextView currentSetTitle;
    TextView timeSetTitle;
    TableLayout currentSet;
    View root;
    /**
     * Set in openFile before the first open attempt; the password dialog reopens this same path
     * with the typed password.
     */
    private String filePath = "";
    private int hardwareVersion;
    private int firmwareVersion;
    private int memoryVersion;
    private OperationLevel level;
    /**
     * Header and data of the last file that opened without an exception; if a later open throws,
     * this keeps the old value but is_check_pass is false.
     */
    private DownloadFlashRes.DownloadFileInfo downloadFileInfo;
    /**
     * Gate for the download button: true only once the opened file passed its check, with or
     * without a password.
     */
    private boolean is_check_pass = false;
    /**
     * Rebuilt on each openFile, so each file gets its own password dialog bound to that file's
     * path.
     */
    AlertDialog.Builder builder;
    AlertDialog dialog;

    public void setOperationLevel(OperationLevel level) {
        this.level = level;
    }

    /**
     * Stores the host activity and the device versions; initConfig uses the versions on the
     * read-only config path, and activity is used for toasts, resources and the busy dialog.
     */
    public void setFragmentInit(BmsInfoActivity activity, int hardwareVersion, int firmwareVersion, int memoryVersion) {
        this.activity = activity;
        this.memoryVersion = memoryVersion;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // This local root is stored into the field at the end, after all views are looked up.
        View root = inflater.inflate(R.layout.fragment_ctrl, container, false);
        select_file = root.findViewById(R.id.select_file);
        download_file = root.findViewById(R.id.download_file);
        hardwareType = root.findViewById(R.id.file_hardware_type);
        hardwareVersionView = root.findViewById(R.id.file_hardware_version);
        firmwareVersionView = root.findViewById(R.id.file_firmware_version);
        dataLength = root.findViewById(R.id.data_length);
        fileDate = root.findViewById(R.id.file_date);
        description = root.findViewById(R.id.description);
        currentSet = root.findViewById(R.id.current_set);
        currentSetTitle = root.findViewById(R.id.current_set_title);
        timeSet = root.findViewById(R.id.time_set);
        timeSetTitle = root.findViewById(R.id.time_set_title);
        select_file.setOnClickListener(this);
        download_file.setOnClickListener(this);
        downloadProgress = root.findViewById(R.id.download_progressBar);
        downloadState = root.findViewById(R.id.download_state);
        rebootButton = root.findViewById(R.id.reboot_button);
        rebootButton.setOnClickListener(this);
        // Current-setting and time-setting sections stay visible only at SUPER_AUTH; if
        // setOperationLevel was never called, level is null and they are hidden too.
        if (level != OperationLevel.SUPER_AUTH) {
            currentSet.setVisibility(View.GONE);
            currentSetTitle.setVisibility(View.GONE);
            timeSet.setVisibility(View.GONE);
            timeSetTitle.setVisibility(View.GONE);
        }
        // Progress values from the update callbacks go straight to this bar, so a max of 100 makes
        // them read as percentages.
        downloadProgress.setMax(100);
        this.root = root;
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v == select_file) {
            int color = activity.getResources().getColor(R.color.colorMain);
            String color_str = '#' + Integer.toHexString((color >> 16) & 0xFF);
            color_str += Integer.toHexString((color >> 8) & 0xFF);
            color_str += Integer.toHexString(color & 0xFF);
            new LFilePicker()
                    .withActivity(activity)
                    .withRequestCode(BmsInfoActivity.DOWNLOAD_SELECT_FILE_REQUEST_CODE)
                    .withStartPath(lastDownloadFilePath)//指定初始显示路径
                    .withIsGreater(false)//过滤文件大小 小于指定大小的文件
                    .withFileSize(DOWNLOAD_SELECT_FILE_MAX_SIZE)//指定文件大小
                    .withMutilyMode(false)
                    .withFileFilter(DOWNLOAD_SELECT_FILE_TYPE)
                    .start();
        } else if (v == download_file) {
            // A program file is flashed as firmware; any other file is treated as a configuration
            // file.
            if (is_check_pass) {
                if (downloadFileInfo.getDataType() == DownloadFlashRes.DownloadFileInfo.DataType.Program) {
                    // This fragment is passed as every listener the call takes, so the stages of
                    // the flash report back through the onGotoUpdate and onUpdate methods below.
                    BmsBt.getInstance().startFlashDownload(this, this, this, this, this);
                } else {
                    // Without read-only access, the config is handed to the settings fragment,
                    // which needs config data already loaded; that fragment then runs its own
                    // write by a simulated click on its download config button.
                    if (activity.getLevel() != OperationLevel.READ_ONLY) {
                        if(activity.getSetFragment().getConfigData() != null)
                        {
                            if (!BmsBt.getInstance().getConfigFile().setRawData(downloadFileInfo.getConfigData()))
                            {
                                // The digit after the failure text tells which branch failed: 1
                                // means the file data was rejected, 2 means no config data was
                                // loaded, 3 means rejection on the read-only path.
                                Toast.makeText(this.activity, activity.getString(R.string.Failed)+"1", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                activity.getSetFragment().refreshConfigViewByData();
                                // The settings view is refreshed first so that the write started
                                // by the click uses the values just loaded from the file.
                                activity.getSetFragment().onClick(activity.findViewById(R.id.download_config_button));
                            }
                        }
                        else
                        {
                            Toast.makeText(this.activity, activity.getString(R.string.Failed)+"2", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        // On the read-only path the config layout is built from the versions given
                        // to setFragmentInit before the file data is loaded into it.
                        BmsBt.getInstance().initConfig(memoryVersion, firmwareVersion, hardwareVersion);
                        if (!BmsBt.getInstance().getConfigFile().setRawData(downloadFileInfo.getConfigData()))
                        {
                            Toast.makeText(this.activity, activity.getString(R.string.Failed)+"3", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            activity.showBusyDialog(activity.getString(R.string.DownloadingNoBackground));
                            // The busy dialog opened here is closed in onBmsConfigWriteSuccess or
                            // onBmsConfigWriteFailure; progress updates its text in
                            // onBmsConfigWriting.
                            BmsBt.getInstance().downloadBmsConfigStart(this);
                        }
                    }
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.PleaseOpenTheFileFirst), Toast.LENGTH_SHORT).show();
            }
        }
        else if (v == rebootButton)
        {
            BmsBt.getInstance().setBmsReboot(this);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The intent can be null, for example when the picker is left without choosing a file.
        if (data == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            List<String> list = data.getStringArrayListExtra("paths");
            // Multi-select is off in the picker, so exactly one path is expected; any other count
            // is ignored.
            if (list.size() != 1) {
                return;
            }
            String path = list.get(0);// 文件路径
            openFile(path);
            // Keeps only the folder part, e.g. "/sdcard/fw/a.dxp" gives "/sdcard/fw", for the next
            // picker start path.
            lastDownloadFilePath = path.substring(0, path.lastIndexOf('/'));
            return;
        }
    }

    /**
     * Blanks all header fields so nothing from a previously opened file stays shown if this one
     * fails or is never accepted.
     */
    private void initFileInfo() {
        hardwareType.setText("");
        hardwareVersionView.setText("");
        firmwareVersionView.setText("");
        dataLength.setText("");
        fileDate.setText("");
        description.setText("");
    }

    private void showFileInfo() {
        // Hardware and firmware versions are shown only for program files; INVISIBLE hides them
        // but keeps their space in the layout.
        if (downloadFileInfo.getDataType() == DownloadFlashRes.DownloadFileInfo.DataType.Program) {
            hardwareVersionView.setVisibility(View.VISIBLE);
            firmwareVersionView.setVisibility(View.VISIBLE);
        } else {
            hardwareVersionView.setVisibility(View.INVISIBLE);
            firmwareVersionView.setVisibility(View.INVISIBLE);
        }
        hardwareType.setText(downloadFileInfo.getHardwareName());
        hardwareVersionView.setText(String.valueOf(downloadFileInfo.getHardwareVersion()));
        firmwareVersionView.setText(String.valueOf(downloadFileInfo.getSoftwareVersion()));
        dataLength.setText(String.valueOf(downloadFileInfo.getDataLength()));
        // Files of version 1 carry no creation time or explanation, so those fields stay blank
        // from initFileInfo.
        if (downloadFileInfo.getFileVersion() > 1) {
            // The creation time is in seconds and Date takes milliseconds, e.g. 1,000,000 seconds
            // becomes 1,000,000,000 ms.
            Date date = new Date(downloadFileInfo.getCreateTime() * 1000L);
            fileDate.setText(date.toString());
            description.setText(downloadFileInfo.getExplain());
        }
    }

    /**
     * Opens the file first with an empty password; if that throws, a toast shows the error and the
     * file stays rejected. Otherwise a password dialog is built, and the file version decides
     * whether it is shown: above 2 with password version 1 it is always shown, above 2 otherwise
     * the file is accepted only if the check passed, and at 2 or below it is shown only when the
     * empty-password check failed. For example, a version 2 file that fails with "" asks for a
     * password.
     */
    private void openFile(String file_name) {
        initFileInfo();
        is_check_pass = false;
        filePath = file_name;
        try {
            // Open errors are not rethrown; they end the method after a toast, so the dialog is
            // never built for a file that cannot be read.
            downloadFileInfo = BmsBt.getInstance().openFlashDownloadFile(filePath, "");
            if (downloadFileInfo.isCheckPass()) {
                is_check_pass = true;
            }
        } catch (IOException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IllegalArgumentException e) {
            String message = e.getMessage();
            Toast.makeText(activity, activity.getString(R.string.Failed) + ": " + message, Toast.LENGTH_SHORT).show();
            return;
        }
        builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.InputPassword);
        View passwordAlert = LayoutInflater.from(activity).inflate(R.layout.password_alert, null);
        builder.setView(passwordAlert);
        final EditText password = passwordAlert.findViewById(R.id.alert_password);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reopens the same file with the typed password and replaces downloadFileInfo with
                // the result.
                String psd = password.getText().toString();
                try {
                    downloadFileInfo = BmsBt.getInstance().openFlashDownloadFile(filePath, psd);
                    if (downloadFileInfo.isCheckPass()) {
                        is_check_pass = true;
                    }
                } catch (IOException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
                    String message = e.getMessage();
                    try {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e_) {
                        e_.printStackTrace();
                        return;
                    }
                } catch (IllegalArgumentException e) {
                }

                // Returning here leaves the dialog open, because mShowing was set to false after
                // it was shown, so the user can try another password.
                if (!is_check_pass) {
                    Toast.makeText(activity, R.string.PasswordError, Toast.LENGTH_SHORT).show();
                    return;
                }
                showFileInfo();
                //密码正确，恢复弹窗可关闭
                try {
                    // dialog is an AlertDialog, so its superclass is Dialog, where the mShowing
                    // field is declared.
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    //将mShowing变量设为true，使对话框可以正常关闭
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Created in every case but shown only in the branches below that need a password.
        dialog = builder.create();
        if (downloadFileInfo.getFileVersion() > 2)//有密码位，检查密码位
        {
            if (downloadFileInfo.getPasswordVersion() == 1)//需要密码，弹出框要求输入密码
            {
                dialog.show();
            }
            else//无需密码弹框
            {
                if (downloadFileInfo.isCheckPass()) {
                    is_check_pass = true;
                }
            }
        }
        else//无密码位，进行校验位判断
        {
            if (downloadFileInfo.isCheckPass()) {
                is_check_pass = true;
            } else {
                dialog.show();
            }
        }

        //防止点击按钮或空白处时弹窗消失
        try {
            // This runs after show(), so the buttons cannot dismiss the dialog until the positive
            // button sets mShowing back to true after a correct password.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            //将mShowing变量设为false，表示对话框关闭
            field.set(dialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Covers files accepted without a prompt; after a prompt, the header is shown from the
        // positive button instead.
        if (is_check_pass) {
            showFileInfo();
        }
    }

    /**
     * In this and the other flash-stage callbacks, each end state writes the stage name with
     * success or failure and resets the bar to 0, while the progress callbacks show the running
     * stage with the reported value.
     */
    @Override
    public void onGotoUpdateSuccess() {
        downloadState.setText(getString(R.string.Initialization) + " " + getString(R.string.Success));
        downloadProgress.setProgress(0);
    }

    @Override
    public void onGotoUpdateFailure(BmsException bmsException) {
        downloadState.setText(getString(R.string.Initialization) + " " + getString(R.string.Failed));
        downloadProgress.setProgress(0);
    }

    @Override
    public void onUpdateClearSuccess() {
        downloadState.setText(getString(R.string.Clear) + " " + getString(R.string.Success));
        downloadProgress.setProgress(0);
    }

    @Override
    public void onUpdateClearProgress(int i) {
        // The value is passed through unchanged, so it is expected within the bar's 0 to 100
        // range.
        downloadProgress.setProgress(i);
        downloadState.setText(getString(R.string.Clearing));
    }

    @Override
    public void onUpdateClearFailure(BmsException bmsException) {
        downloadState.setText(getString(R.string.Clear) + " " + getString(R.string.Failed));
        downloadProgress.setProgress(0);
    }

    @Override
    public void onUpdateDownloadSuccess() {
        downloadState.setText(getString(R.string.Download) + " " + getString(R.string.Success));
        downloadProgress.setProgress(0);
    }

    @Override
    public void onUpdateDownloadProgress(int progress) {
        downloadState.setText(getString(R.string.Downloading));
        downloadProgress.setProgress(progress);
    }

    @Override
    public void onUpdateDownloadFailure(BmsException bmsException) {
        downloadState.setText(getString(R.string.Download) + " " + getString(R.string.Failed));
        downloadProgress.setProgress(0);
    }

    @Override
    public void onUpdateDownloadCheckWaiting() {
        downloadState.setText(getString(R.string.Check) + " " + getString(R.string.Waiting));
        downloadProgress.setProgress(0);
    }

    @Override
    public void onUpdateDownloadCheckChecking() {
        downloadState.setText(getString(R.string.Check));
        downloadProgress.setProgress(0);
    }

    @Override
    public void onUpdateDownloadCheckSuccess() {
        downloadState.setText(getString(R.string.Check) + " " + getString(R.string.Success));
        downloadProgress.setProgress(0);
    }

    @Override
    public void onUpdateDownloadCheckFailure(BmsException bmsException) {
        downloadState.setText(getString(R.string.Check) + " " + getString(R.string.Failed));
        downloadProgress.setProgress(0);
    }

    @Override
    public void onUpdateWriteWaiting() {
        downloadState.setText(getString(R.string.Write) + " " + getString(R.string.Waiting));
        downloadProgress.setProgress(0);
    }

    @Override
    public void onUpdateWriteProgress(int i) {
        downloadState.setText(getString(R.string.Write));
        downloadProgress.setProgress(i);
    }

    @Override
    public void onUpdateWriteSuccess() {
        downloadState.setText(getString(R.string.Write) + " " + getString(R.string.Success));
        downloadProgress.setProgress(0);
    }

    @Override
    public void onUpdateWriteFailure(BmsException bmsException) {
        downloadState.setText(getString(R.string.Write) + " " + getString(R.string.Failed));
        downloadProgress.setProgress(0);
    }

    /**
     * The reboot started from rebootButton reports only through these two toasts.
     */
    @Override
    public void onBmsRebootSuccess() {
        Toast.makeText(this.activity, R.string.Success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBmsRebootFailure(BmsException bmsException) {
        Toast.makeText(this.activity, R.string.Failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBmsConfigSaveToFlashSuccess() {
        Toast.makeText(this.activity, activity.getString(R.string.Success), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBmsConfigSaveToFlashFailure(BmsException bmsException) {
        // The exception text is shown as is, in a long toast, so the error details can be read.
        Toast.makeText(this.activity, "BmsConfigSaveToFlash " + bmsException, Toast.LENGTH_LONG).show();
    }

    /**
     * The config write and the save to flash are two separate steps: the busy dialog closes once
     * the write finishes, and the save result arrives in onBmsConfigSaveToFlashSuccess or
     * onBmsConfigSaveToFlashFailure.
     */
    @Override
    public void onBmsConfigWriteSuccess() {
        activity.closeBusyDialog();
        BmsBt.getInstance().saveConfigToFlash(this);
    }

    @Override
    public void onBmsConfigWriting(int progress) {
        // Updates the open busy dialog in place, e.g. progress 40 gives the Downloading text
        // followed by " 40%".
        activity.refreshBusyText(activity.getString(R.string.Downloading)+" "+String.valueOf(progress)+"%");
    }

    @Override
    public void onBmsConfigWriteFailure(BmsException bmsException) {
        Toast.makeText(this.activity, "BmsConfigWrite " + bmsException, Toast.LENGTH_LONG).show();
        // The busy dialog is also closed on failure, so the screen does not stay blocked after a
        // failed write.
        activity.closeBusyDialog();
    }
}
