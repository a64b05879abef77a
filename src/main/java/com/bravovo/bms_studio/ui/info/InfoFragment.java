/*
 * Shows battery readings: pack voltage, current, full and remaining capacity, temperatures, a
 * charge-level image, and per-cell voltages with a balance value. onCreateView binds the views and
 * then starts three BmsBt reads, passing this fragment as the callback for each. Each success
 * callback formats its values into the views or hands them to the cell adapter, and each failure
 * shows a toast. Base-info readings are also forwarded to the activity's state fragment, and the
 * first one closes the activity's busy dialog. getCapacityImage redraws the charge images only
 * when the percentage changes.
 */
package com.bravovo.bms_studio.ui.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravovo.bms_studio.BmsInfoActivity;
import com.bravovo.bms_studio.CellVoltageAdapter;
import com.bravovo.bms_studio.R;
import com.bravovo.bmsbtlib.BmsBt;
import com.bravovo.bmsbtlib.BmsException;
import com.bravovo.bmsbtlib.btRes.AutoRefreshRes;
import com.bravovo.bmsbtlib.callback.AutoRefreshCallback;

import java.util.ArrayList;
import java.util.List;

public class InfoFragment extends Fragment implements AutoRefreshCallback.BmsBaseInfoCallback,
        AutoRefreshCallback.BmsBalanceCallback,
        AutoRefreshCallback.BmsCellVoltageCallback {

    BmsInfoActivity activity;
    /**
     * True until the first base-info success after each onCreateView, so the busy dialog is closed
     * once per created view.
     */
    private boolean isFirst = true;

    private RecyclerView cellRecyclerView;
    private LinearLayoutManager cellLayoutManager;
    private CellVoltageAdapter cellAdapter;
    private List<Integer> cellVoltages;
    private long balance;

    private TextView voltageView;
    private TextView currentView;
    private TextView fullCapacityView;
    private TextView remainCapacityView;
    private TextView temperatureView;
    private TextView maxTemperatureView;
    private TextView minTemperatureView;
    private TextView perCapacityView;
    private ImageView remainCapacityImageView;
    private ImageView perCapacityImageView;
    private ImageView fullCapacityTextImageView;
    /**
     * Last percentage drawn into the capacity images; setPerCapacity compares against it so a
     * repeated value does not rebuild the bitmap.
     */
    private int oldCapacityPer = -1;

    /**
     * Stores the host, though onAttach replaces the field with the attached context anyway.
     */
    public InfoFragment(BmsInfoActivity activity) {
        this.activity = activity;
    }

    /** For the system, which recreates the fragment after a rotation or process death. */
    public InfoFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if any other activity hosts the fragment; every later use of
        // activity relies on this cast.
        activity = (BmsInfoActivity) context;
    }

    public CellVoltageAdapter getCellAdapter() {
        return cellAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        isFirst = true;
        // A new view has blank capacity images, so the next reading paints them.
        oldCapacityPer = -1;
        cellVoltages = new ArrayList<>();

        cellRecyclerView = view.findViewById(R.id.cell_recycler_view);
        cellLayoutManager = new LinearLayoutManager(activity);
        cellRecyclerView.setLayoutManager(cellLayoutManager);
        cellAdapter = new CellVoltageAdapter(activity);
        cellAdapter.setCellVoltage(cellVoltages);
        cellRecyclerView.setAdapter(cellAdapter);

        voltageView = view.findViewById(R.id.voltage);
        currentView = view.findViewById(R.id.current);
        fullCapacityView = view.findViewById(R.id.fullCapacity);
        remainCapacityView = view.findViewById(R.id.remainCapacity);
        minTemperatureView = view.findViewById(R.id.min_temperature);
        maxTemperatureView = view.findViewById(R.id.max_temperature);
        temperatureView = view.findViewById(R.id.temperature);
        perCapacityView = view.findViewById(R.id.perCapacity);
        remainCapacityImageView = view.findViewById(R.id.remainCapacityImageView);
        perCapacityImageView = view.findViewById(R.id.perCapacityImageView);
        fullCapacityTextImageView = view.findViewById(R.id.fullCapacityTextImageView);
        // The full-capacity icon is drawn once at 100 percent, and no reading updates it
        // afterwards.
        Bitmap imageBitmap = getCapacityImage(100);
        fullCapacityTextImageView.setImageBitmap(imageBitmap);

        // The reads start only after every view is bound, because their callbacks write straight
        // into those views.
        BmsBt.getInstance().getBaseInfoStart(this);
        BmsBt.getInstance().getBalanceStart(this);
        BmsBt.getInstance().getCellVoltageStart(this);

        return view;
    }


    public void setVoltage(int voltage) {
        // Readings come in thousandths, so 3700 shows as 3.70V, and -1500 in setCurrent shows as
        // -1.50A. String.format uses the default locale, so the decimal separator may be a comma.
        voltageView.setText(String.format("%.2f", voltage / 1000.0f) + "V");
    }

    public void setCurrent(int current) {
        currentView.setText(String.format("%.2f", current / 1000.0f) + "A");
    }

    public void setFullCapacity(int capacity) {
        fullCapacityView.setText(String.valueOf(capacity) + "mAh");
    }

    public void setCapacityRemain(int capacity) {
        remainCapacityView.setText(String.valueOf(capacity) + "mAh");
    }

    public void setMinTemperature(float temperature) {
        minTemperatureView.setText(String.format("MIN: %.1f", temperature) + "℃");
    }

    public void setMaxTemperature(float temperature) {
        maxTemperatureView.setText(String.format("MAX: %.1f", temperature) + "℃");
    }

    public void setTemperature(float temperature) {
        temperatureView.setText(String.format("%.1f", temperature) + "℃");
    }

    public void setPerCapacity(int capacityPer) {
        perCapacityView.setText(String.valueOf(capacityPer) + "％");

        // Decoding and recoloring a bitmap happens only on a change, so a repeated 57 followed by
        // 57 updates only the text.
        if (oldCapacityPer != capacityPer) {
            oldCapacityPer = capacityPer;
            Bitmap imageBitmap = getCapacityImage(capacityPer);
            if (imageBitmap != null) {
                perCapacityImageView.setImageBitmap(imageBitmap);
                // Both images are given the same bitmap instance.
                remainCapacityImageView.setImageBitmap(imageBitmap);
            }
        }
    }

    public void setCellVoltage(List<Integer> cellVoltages) {
        // The adapter receives the callback's own list object, and notifyDataSetChanged then
        // rebinds every row.
        this.cellVoltages = cellVoltages;
        cellAdapter.setCellVoltage(cellVoltages);
        cellAdapter.notifyDataSetChanged();
    }

    public void setBalance(long balance) {
        this.balance = balance;
        cellAdapter.setBalance(balance);
        cellAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBaseInfoReadSuccess(AutoRefreshRes.BaseInfoSet info) {

        // Version 1 data carries one temperature and version 2 carries a low and high pair, so the
        // views not used are hidden. Any other version leaves the temperature views as they were
        // and still updates the remaining values.
        if (info.infoVersion == AutoRefreshRes.BaseInfoSet.INFO_VERSION.INFO_VERSION_1) {
            minTemperatureView.setVisibility(View.GONE);
            maxTemperatureView.setVisibility(View.GONE);
            temperatureView.setVisibility(View.VISIBLE);
            setTemperature(info.infoVersion1.temperature);
        } else if (info.infoVersion == AutoRefreshRes.BaseInfoSet.INFO_VERSION.INFO_VERSION_2) {
            minTemperatureView.setVisibility(View.VISIBLE);
            maxTemperatureView.setVisibility(View.VISIBLE);
            temperatureView.setVisibility(View.GONE);
            setMinTemperature(info.infoVersion2.temperatureLow);
            setMaxTemperature(info.infoVersion2.temperatureHigh);
        }
        setVoltage(info.voltage);
        setCurrent(info.current);
        setFullCapacity(info.capacityFull);
        setCapacityRemain(info.capacityRemain);
        setPerCapacity(info.capacityPer);

        //状态更新
        activity.getStateFragment().setBaseInfo(info);

        if (isFirst) {
            isFirst = false;
            activity.closeBusyDialog();
        }

    }

    @Override
    public void onBaseInfoReadFailure(BmsException exception) {
        Toast.makeText(activity, "BaseInfoRead " + exception.getDescription(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBalanceReadSuccess(long balance) {
        setBalance(balance);
    }

    @Override
    public void onBalanceReadFailure(BmsException exception) {
        Toast.makeText(activity, "BalanceRead " + exception.getDescription(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCellVoltageReadSuccess(List<Integer> cellVoltages) {
        setCellVoltage(cellVoltages);

    }

    @Override
    public void onCellVoltageReadFailure(BmsException exception) {
        Toast.makeText(activity, "CellVoltageRead " + exception.getDescription(), Toast.LENGTH_SHORT).show();
    }

    private Bitmap getCapacityImage(int capacityPer) {
        // A fresh copy of the empty-battery image is decoded on each call, so fills from earlier
        // percentages never pile up.
        Bitmap imageBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.empty);
        if (imageBitmap == null) {
            return null;
        }
        // 创建一个可修改的Bitmap
        Bitmap modifiedBitmap = imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = modifiedBitmap.getWidth();
        int height = modifiedBitmap.getHeight();
        int red, green, blue;

        // Below 20 percent the fill is red (230, 20, 20); from 20 upward it is blue (21, 125,
        // 245).
        if (capacityPer < 20) {
            red = 230;
            green = 20;
            blue = 20;
        } else {
            red = 21;
            green = 125;
            blue = 245;
        }

        // The right edge runs linearly from 15/83 of the width at 0 percent to 65/83 at 100, and
        // the left bound 0.18072289 is also 15/83. For an 83-pixel-wide image, 50 percent gives
        // (25+15)/83, which fills columns 15 to 40. Values above 136 push the edge past the right
        // side, and negative ones fill nothing.
        float Multiplier = capacityPer / 2.0f + 15;
        Multiplier = Multiplier / 83;

        // 遍历图像的每一个像素点
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The vertical band covers about the middle 27 to 73 percent of the height. The
                // bounds are tested for every pixel, and only pixels inside the box are recolored.
                if ((x >= width * 0.18072289f) && (x <= width * Multiplier) && (y >= height * 0.2682927f) && (y <= height * 0.73170733f)) {
                    int newColor = Color.rgb(red, green, blue);
                    modifiedBitmap.setPixel(x, y, newColor);
                }
            }
        }

        return modifiedBitmap;
    }
}
