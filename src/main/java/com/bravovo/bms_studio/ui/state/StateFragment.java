/*
 * Shows a battery management system's state: hardware and firmware versions, cycle count, a
 * no-charge time reading and a grid of status indicator icons. onCreateView inflates the layout
 * and caches every view in fields, so the setters work only after it has run. setBaseInfo reads
 * the info version and shows one of two tables. Version 1 decodes an 8-bit state word through
 * setBatteryStateOld, and version 2 decodes a wider word through setBatteryState. Each indicator
 * gets an icon from whether its bit is set, and the round icon when the bit is clear. setActivity
 * must be called before setBaseInfo, because setBaseInfo goes through the activity.
 */
package com.bravovo.bms_studio.ui.state;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravovo.bms_studio.BmsInfoActivity;
import com.bravovo.bms_studio.R;
import com.bravovo.bmsbtlib.btRes.AutoRefreshRes;

/**
 * A fragment on BmsInfoActivity
 */
public class StateFragment extends Fragment {
    /**
     * Stays null until setActivity is called. setBaseInfo dereferences it on every path, so
     * calling setBaseInfo first throws a NullPointerException.
     */
    private BmsInfoActivity activity;
    /**
     * These two rows are hidden for version 1 data and shown again for version 2, so their
     * visibility follows the last setBaseInfo call.
     */
    private LinearLayout hardwareVersionLinearLayout;
    private LinearLayout firmwareVersionLinearLayout;
    private TextView hardwareVersion;
    private TextView firmwareVersion;
    private TextView cycleCount;
    /**
     * One value view and its label are shared by the two no-charge readings; whichever setter runs
     * last decides which reading is shown.
     */
    private TextView maxNoChargeTime;
    private TextView maxNoChargeTimeName;
    /**
     * The two tables are mutually exclusive: a version 1 or version 2 update makes one visible and
     * hides the other.
     */
    private TableLayout stateVersion1Layout;
    private TableLayout stateVersion2Layout;

    /**
     * Must be called before setBaseInfo, which reaches the fragment's setters through this
     * activity's getStateFragment().
     */
    public void setActivity(BmsInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the Fragment framework attaches the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_state, container, false);
        // The setters assume every cached view is non-null, so calling any of them before
        // onCreateView has run throws a NullPointerException.
        hardwareVersionLinearLayout = view.findViewById(R.id.hardware_version_layout);
        firmwareVersionLinearLayout = view.findViewById(R.id.firmware_version_layout);
        stateVersion1Layout = view.findViewById(R.id.state_version_1_layout);
        stateVersion2Layout = view.findViewById(R.id.state_version_2_layout);

        dischargeMos = view.findViewById(R.id.dischargeMos);
        chargeMos = view.findViewById(R.id.chargeMos);
        underVoltage = view.findViewById(R.id.underVoltage);
        overVoltage = view.findViewById(R.id.overVoltage);
        dischargeOverCurrent = view.findViewById(R.id.dischargeOverCurrent);
        chargeOverCurrent = view.findViewById(R.id.chargeOverCurrent);
        dischargeOverLoad = view.findViewById(R.id.dischargeOverLoad);
        shortCircuit = view.findViewById(R.id.shortCircuit);
        totalUnderVoltage = view.findViewById(R.id.totalUnderVoltage);
        totalOverVoltage = view.findViewById(R.id.totalOverVoltage);
        dischargeOverTemperature = view.findViewById(R.id.dischargeOverTemperature);
        dischargeUnderTemperature = view.findViewById(R.id.dischargeUnderTemperature);
        chargeOverTemperature = view.findViewById(R.id.chargeOverTemperature);
        chargeUnderTemperature = view.findViewById(R.id.chargeUnderTemperature);
        mosOverTemperature = view.findViewById(R.id.mosOverTemperature);
        overDifferenceVoltage = view.findViewById(R.id.overDifferenceVoltage);
        lowResistance = view.findViewById(R.id.lowResistance);
        perChargeMOS = view.findViewById(R.id.perChargeMOS);
        secondOverTemperature = view.findViewById(R.id.secondOverTemperature);
        secondOverVoltage = view.findViewById(R.id.secondOverVoltage);
        e2Error = view.findViewById(R.id.e2Error);
        aFEError = view.findViewById(R.id.aFEError);
        rTCError = view.findViewById(R.id.rTCError);
        dischargeMOSError = view.findViewById(R.id.dischargeMOSError);
        chargeMOSError = view.findViewById(R.id.chargeMOSError);
        perChargeMOSError = view.findViewById(R.id.perChargeMOSError);
        permanentFault = view.findViewById(R.id.permanentFault);

        // These views are filled by the plain setters, such as setHardwareVersion and
        // setCycleCount, rather than by the bit decoders.
        hardwareVersion = view.findViewById(R.id.hardware_version);
        firmwareVersion = view.findViewById(R.id.firmware_version);
        cycleCount = view.findViewById(R.id.cycle_count);
        maxNoChargeTime = view.findViewById(R.id.max_no_change_time);
        maxNoChargeTimeName = view.findViewById(R.id.max_no_change_time_name);

        // These icons belong to the version 1 table and are updated only by setBatteryStateOld.
        chargeOverCurrentOld = view.findViewById(R.id.chargeOverCurrentOld);
        dischargeOverCurrentOld = view.findViewById(R.id.dischargeOverCurrentOld);
        shortCircuitOld = view.findViewById(R.id.shortCircuitOld);
        overTemperature = view.findViewById(R.id.overTemperature);
        dischargeOverLoadOld = view.findViewById(R.id.dischargeOverLoadOld);
        overVoltageOld = view.findViewById(R.id.overVoltageOld);
        underVoltageOld = view.findViewById(R.id.underVoltageOld);

        return view;
    }

    public void setHardwareVersion(int version) {
        // Shows bits 8 to 15 as a two-digit, zero-padded number and bits 0 to 7 as an unsigned
        // number; higher bits are ignored. The cast binds before the mask, so (byte)version & 0xff
        // equals version & 0xff. For example, 0x0AFF gives "DXB10.255" and 0x0103 gives "DXB01.3".
        hardwareVersion.setText("DXB" + String.format("%02d", (version >> 8) & 0xff) + "." + String.valueOf((byte)version & 0xff));
    }

    public void setFirmwareVersion(int version) {
        // Uses the same two bytes as setHardwareVersion but without zero padding, so 0x0203 gives
        // "V2.3" and 0x0AFF gives "V10.255".
        firmwareVersion.setText("V" + String.valueOf((byte)(version >> 8) & 0xff) + "." + String.valueOf((byte)version & 0xff));
    }

    public void setCycleCount(int cycleCount) {
        // Shows the value in signed decimal with no range check, so a negative input is displayed
        // with a minus sign.
        this.cycleCount.setText(String.valueOf(cycleCount));
    }

    /**
     * This shares one value view with setNoChargeTime. Only the label tells the two readings
     * apart, so the label and the value are always set together.
     */
    public void setMaxNoChargeTime(int maxNoChargeTime) {
        this.maxNoChargeTimeName.setText(R.string.MaxNoChargeTime);
        // The value is shown raw, with no unit conversion or formatting.
        this.maxNoChargeTime.setText(String.valueOf(maxNoChargeTime));
    }

    public void setNoChargeTime(int noChargeTime) {
        // Counterpart of setMaxNoChargeTime: it swaps the shared label to the plain no-charge
        // wording and writes the current reading into the same value view.
        this.maxNoChargeTimeName.setText(R.string.NoChargeTime);
        this.maxNoChargeTime.setText(String.valueOf(noChargeTime));
    }

    public void setBaseInfo(AutoRefreshRes.BaseInfoSet baseInfoSet) {
        // An infoVersion that is neither version 1 nor version 2 leaves all visibility and icons
        // unchanged, but the cycle count below is still updated.
        if (baseInfoSet.infoVersion == AutoRefreshRes.BaseInfoSet.INFO_VERSION.INFO_VERSION_1) {
            // Version 1 data carries no hardware or firmware version, so those rows are hidden
            // instead of being left showing stale text.
            hardwareVersionLinearLayout.setVisibility(View.GONE);
            firmwareVersionLinearLayout.setVisibility(View.GONE);
            activity.getStateFragment().setNoChargeTime(baseInfoSet.infoVersion1.noChargeTime);
            stateVersion1Layout.setVisibility(View.VISIBLE);
            stateVersion2Layout.setVisibility(View.GONE);
            // Only the version 1 table is redrawn. The version 2 icons keep their last state but
            // stay hidden.
            setBatteryStateOld(baseInfoSet.infoVersion1.batteryState);
        } else if (baseInfoSet.infoVersion == AutoRefreshRes.BaseInfoSet.INFO_VERSION.INFO_VERSION_2) {
            hardwareVersionLinearLayout.setVisibility(View.VISIBLE);
            firmwareVersionLinearLayout.setVisibility(View.VISIBLE);
            // Version 2 supplies the maximum no-charge time, so the shared label switches to that
            // wording.
            activity.getStateFragment().setMaxNoChargeTime(baseInfoSet.infoVersion2.maxNoChargeTime);
            stateVersion1Layout.setVisibility(View.GONE);
            stateVersion2Layout.setVisibility(View.VISIBLE);
            setBatteryState(baseInfoSet.infoVersion2.batteryState);
        }
        // Runs for every info version, after the version-specific branch.
        activity.getStateFragment().setCycleCount(baseInfoSet.cycleCount);
    }

    /**
     * Version 1 indicators. overTemperature has no "Old" suffix but is used only by the version 1
     * decoder.
     */
    private ImageView chargeOverCurrentOld;
    private ImageView dischargeOverCurrentOld;
    private ImageView shortCircuitOld;
    private ImageView overTemperature;
    private ImageView dischargeOverLoadOld;
    private ImageView overVoltageOld;
    private ImageView underVoltageOld;

    /**
     * Reads only bits 0 to 7 and rewrites all seven icons on each call, so a cleared bit resets an
     * icon that an earlier update had set to round_r. Bits above 7 are ignored.
     */
    public void setBatteryStateOld(long batteryState) {
        if(((batteryState>>0)&1) == 1){
            chargeOverCurrentOld.setImageResource(R.mipmap.round_r);
        }else{
            chargeOverCurrentOld.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>1)&1) == 1){
            dischargeOverCurrentOld.setImageResource(R.mipmap.round_r);
        }else{
            dischargeOverCurrentOld.setImageResource(R.mipmap.round);
        }
        // Two bits share one icon: either bit 2 or bit 3 turns it to round_r. For example, a state
        // of 0x0C sets only this icon to round_r.
        if(((batteryState>>2)&1) == 1 || ((batteryState>>3)&1) == 1){
            shortCircuitOld.setImageResource(R.mipmap.round_r);
        }else{
            shortCircuitOld.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>4)&1) == 1){
            overTemperature.setImageResource(R.mipmap.round_r);
        }else{
            overTemperature.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>5)&1) == 1){
            dischargeOverLoadOld.setImageResource(R.mipmap.round_r);
        }else{
            dischargeOverLoadOld.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>6)&1) == 1){
            overVoltageOld.setImageResource(R.mipmap.round_r);
        }else{
            overVoltageOld.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>7)&1) == 1){
            underVoltageOld.setImageResource(R.mipmap.round_r);
        }else{
            underVoltageOld.setImageResource(R.mipmap.round);
        }
    }

    /**
     * Version 2 indicators. Each one is updated only by setBatteryState and cached in
     * onCreateView.
     */
    private ImageView dischargeMos;
    private ImageView chargeMos;
    private ImageView underVoltage;
    private ImageView overVoltage;
    private ImageView dischargeOverCurrent;
    private ImageView chargeOverCurrent;
    private ImageView dischargeOverLoad;
    private ImageView shortCircuit;
    private ImageView totalUnderVoltage;
    private ImageView totalOverVoltage;
    private ImageView dischargeOverTemperature;
    private ImageView dischargeUnderTemperature;
    private ImageView chargeOverTemperature;
    private ImageView chargeUnderTemperature;
    private ImageView mosOverTemperature;
    private ImageView overDifferenceVoltage;
    private ImageView lowResistance;
    private ImageView perChargeMOS;
    private ImageView secondOverTemperature;
    private ImageView secondOverVoltage;
    private ImageView e2Error;
    private ImageView aFEError;
    private ImageView rTCError;
    private ImageView dischargeMOSError;
    private ImageView chargeMOSError;
    private ImageView perChargeMOSError;
    private ImageView permanentFault;

    /**
     * Reads bits 0 to 6, 8 to 22 and 24 to 28, one icon per bit, and rewrites every icon on each
     * call. Bits 7 and 23 and anything above bit 28 are not read. For example, 0x03000001 sets
     * overVoltage to round_r and dischargeMos and chargeMos to round_g, and every other icon to
     * round.
     */
    public void setBatteryState(long batteryState) {
        if(((batteryState>>0)&1) == 1){
            overVoltage.setImageResource(R.mipmap.round_r);
        }else{
            overVoltage.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>1)&1) == 1){
            underVoltage.setImageResource(R.mipmap.round_r);
        }else{
            underVoltage.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>2)&1) == 1){
            dischargeOverCurrent.setImageResource(R.mipmap.round_r);
        }else{
            dischargeOverCurrent.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>3)&1) == 1){
            dischargeOverLoad.setImageResource(R.mipmap.round_r);
        }else{
            dischargeOverLoad.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>4)&1) == 1){
            chargeOverCurrent.setImageResource(R.mipmap.round_r);
        }else{
            chargeOverCurrent.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>5)&1) == 1){
            shortCircuit.setImageResource(R.mipmap.round_r);
        }else{
            shortCircuit.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>6)&1) == 1){
            permanentFault.setImageResource(R.mipmap.round_r);
        }else{
            permanentFault.setImageResource(R.mipmap.round);
        }
        // Bit 7 is skipped, so the bit positions after permanentFault start again at 8.
        if(((batteryState>>8)&1) == 1){
            chargeUnderTemperature.setImageResource(R.mipmap.round_r);
        }else{
            chargeUnderTemperature.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>9)&1) == 1){
            chargeOverTemperature.setImageResource(R.mipmap.round_r);
        }else{
            chargeOverTemperature.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>10)&1) == 1){
            dischargeUnderTemperature.setImageResource(R.mipmap.round_r);
        }else{
            dischargeUnderTemperature.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>11)&1) == 1){
            dischargeOverTemperature.setImageResource(R.mipmap.round_r);
        }else{
            dischargeOverTemperature.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>12)&1) == 1){
            totalOverVoltage.setImageResource(R.mipmap.round_r);
        }else{
            totalOverVoltage.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>13)&1) == 1){
            totalUnderVoltage.setImageResource(R.mipmap.round_r);
        }else{
            totalUnderVoltage.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>14)&1) == 1){
            overDifferenceVoltage.setImageResource(R.mipmap.round_r);
        }else{
            overDifferenceVoltage.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>15)&1) == 1){
            lowResistance.setImageResource(R.mipmap.round_r);
        }else{
            lowResistance.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>16)&1) == 1){
            mosOverTemperature.setImageResource(R.mipmap.round_r);
        }else{
            mosOverTemperature.setImageResource(R.mipmap.round);
        }
        // Bits 17 to 22 drive the error indicators. Each bit is tested on its own, so several can
        // be set at once.
        if(((batteryState>>17)&1) == 1){
            aFEError.setImageResource(R.mipmap.round_r);
        }else{
            aFEError.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>18)&1) == 1){
            e2Error.setImageResource(R.mipmap.round_r);
        }else{
            e2Error.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>19)&1) == 1){
            rTCError.setImageResource(R.mipmap.round_r);
        }else{
            rTCError.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>20)&1) == 1){
            dischargeMOSError.setImageResource(R.mipmap.round_r);
        }else{
            dischargeMOSError.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>21)&1) == 1){
            chargeMOSError.setImageResource(R.mipmap.round_r);
        }else{
            chargeMOSError.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>22)&1) == 1){
            perChargeMOSError.setImageResource(R.mipmap.round_r);
        }else{
            perChargeMOSError.setImageResource(R.mipmap.round);
        }
        // Bits 24 to 26 use round_g instead of round_r when set, which gives these three
        // indicators a different icon from the other flags. Bit 23 is not read.
        if(((batteryState>>24)&1) == 1){
            dischargeMos.setImageResource(R.mipmap.round_g);
        }else{
            dischargeMos.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>25)&1) == 1){
            chargeMos.setImageResource(R.mipmap.round_g);
        }else{
            chargeMos.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>26)&1) == 1){
            perChargeMOS.setImageResource(R.mipmap.round_g);
        }else{
            perChargeMOS.setImageResource(R.mipmap.round);
        }
        // The last two flags return to round_r. Any bits above 28 in the long are ignored.
        if(((batteryState>>27)&1) == 1){
            secondOverTemperature.setImageResource(R.mipmap.round_r);
        }else{
            secondOverTemperature.setImageResource(R.mipmap.round);
        }
        if(((batteryState>>28)&1) == 1){
            secondOverVoltage.setImageResource(R.mipmap.round_r);
        }else{
            secondOverVoltage.setImageResource(R.mipmap.round);
        }
    }
}
