/*
 * Models one configuration item: its place in device memory (address, byte count, endian), names
 * and tips in two languages, and either a min/max range or a list of combo-box choices. The raw
 * value dat is kept in device units. getViewDat, getViewMax and getViewMin turn raw numbers into
 * display numbers by having Jep evaluate the num-to-display expression with the variable num.
 * setViewDat checks a display value against the converted limits and turns it back with the
 * display-to-num expression. Setters are protected, so only package code fills items, and an
 * expression that Jep fails on surfaces as IllegalStateException.
 */
package com.bravovo.bmsbtlib;

import com.brarovel.jep.Jep;
import com.brarovel.jep.JepException;

import java.util.List;

public final class ConfigData {
    private int address;                 //配置地址
    private int byte_number;            //字节数量
    private Endian endian;               //字节序
    private String name;                //显示名
    private String english_name;        //英文名
    private String tip;                 //提示
    private String english_tip;         //英文提示
    /**
     * Starts as LINE_EDIT; setComboBoxItems switches it to COMBO_BOX.
     */
    private LimitData view_type = LimitData.LINE_EDIT;
    private long max;                  //最大值
    private long min;                  //最小值
    private String unit;                //单位
    public static class ComboBoxData {
        /**
         * Compared directly with the raw value in setDat and with the display value in setViewDat.
         */
        public long value;
        public String name;
    }
    private List<ComboBoxData> combo_box_items;
    /**
     * Position in combo_box_items of the value last accepted by setDat or setViewDat.
     */
    private int combo_box_active_index;
    /**
     * Both expressions use the variable num; when null or empty, the display value equals the raw
     * value.
     */
    private String num_to_display_expression;
    private String display_to_num_expression;
    /**
     * Raw value in device units; 0 until a setter accepts a value.
     */
    private long dat;

    public enum Endian {
        BIG,
        LITTLE
    }
    public enum LimitData {
        LINE_EDIT,
        COMBO_BOX
    }
    public String getName() {
        return name;
    }
    protected void setName(String name) {
        this.name = name;
    }
    public String getEnglishName() {
        return english_name;
    }
    protected void setEnglishName(String english_name) {
        this.english_name = english_name;
    }
    public int getByteNumber() {
        return byte_number;
    }
    protected void setByteNumber(int byte_number) {
        this.byte_number = byte_number;
    }
    public LimitData getViewType(){
        return this.view_type;
    }
    protected void setViewType(LimitData viewType){
        this.view_type = viewType;
    }
    /**
     * Converts the raw max with the expression, and the cast truncates the double result toward
     * zero; e.g. "num/10" with max 4205 gives 420.5, returned as 420.
     */
    public long getViewMax() {
        if(getNumToDisplayExpression() != null && !getNumToDisplayExpression().isEmpty()) {
            long max_value = Long.MIN_VALUE;
            try {
                Jep jep = new Jep();
                jep.addVariable("num", max);
                jep.parse(getNumToDisplayExpression());
                max_value = (long) jep.evaluateD();
            } catch (JepException ignored) {
            }
            // Long.MIN_VALUE is the sentinel left when Jep throws during parse or evaluate, and it
            // is turned into IllegalStateException.
            if(max_value == Long.MIN_VALUE){
                throw new IllegalStateException("Jep Error");
            }
            return max_value;
        }
        else
            return this.max;
    }
    protected void setMax(long max) {
        this.max = max;
    }
    /**
     * Same conversion as getViewMax, applied to the raw min.
     */
    public long getViewMin() {
        if(getNumToDisplayExpression() != null && !getNumToDisplayExpression().isEmpty()) {
            long min_value = Long.MIN_VALUE;
            try {
                Jep jep = new Jep();
                jep.addVariable("num", min);
                jep.parse(getNumToDisplayExpression());
                min_value = (long) jep.evaluateD();
            } catch (JepException ignored) {
            }
            if(min_value == Long.MIN_VALUE){
                throw new IllegalStateException("Jep Error");
            }
            return min_value;
        }
        else
            return this.min;
    }
    protected void setMin(long min) {
        this.min = min;
    }
    public List<ComboBoxData> getComboBoxItems(){
        return this.combo_box_items;
    }
    /**
     * Switching the view type here makes setDat and setViewDat require an exact match against
     * these items instead of a range check.
     */
    protected void setComboBoxItems(List<ComboBoxData> comboBoxItems){
        this.combo_box_items = comboBoxItems;
        this.view_type = LimitData.COMBO_BOX;
    }
    public int getComboBoxActiveIndex(){
        return this.combo_box_active_index;
    }
    protected void setComboBoxActiveIndex(int index){
        this.combo_box_active_index = index;
    }
    public String getUnit() {
        return unit;
    }
    protected void setUnit(String unit) {
        this.unit = unit;
    }
    public String getNumToDisplayExpression() {
        return num_to_display_expression;
    }
    protected void setNumToDisplayExpression(String expression) {
        this.num_to_display_expression = expression;
    }

    public String getDisplayToNumExpression() {
        return display_to_num_expression;
    }
    protected void setDisplayToNumExpression(String expression) {
        this.display_to_num_expression = expression;
    }
    public String getTip() {
        return tip;
    }

    protected void setTip(String tip) {
        this.tip = tip;
    }
    public String getEnglishTip() {
        return english_tip;
    }
    protected void setEnglishTip(String english_tip) {
        this.english_tip = english_tip;
    }
    public int getAddress() {
        return address;
    }
    protected void setAddress(int address) {
        this.address = address;
    }
    public Endian getEndian() {
        return endian;
    }
    protected void setEndian(Endian endian) {
        this.endian = endian;
    }
    protected long getDat() {
        return dat;
    }
    /**
     * For LINE_EDIT the value must lie within the raw min to max range, inclusive. For COMBO_BOX
     * it must equal an item's value, and the first match sets the active index; e.g. items 0, 1, 5
     * and setDat(5) give index 2. A rejected value leaves dat unchanged and returns false.
     */
    protected boolean setDat(long dat) {
        if(this.view_type == LimitData.LINE_EDIT){
            if(dat > max || dat < min )
                return false;
            this.dat = dat;
            return true;
        }else if(this.view_type == LimitData.COMBO_BOX){
            int index = 0;
            for(ComboBoxData data : getComboBoxItems()){
                if(data.value == dat){
                    setComboBoxActiveIndex(index);
                    this.dat = dat;
                    return true;
                }
                index++;
            }
            return false;
        }
        return false;
    }
    /**
     * Applies the num-to-display expression to dat, with the same truncation and sentinel handling
     * as getViewMax.
     */
    public long getViewDat() throws IllegalStateException{
        if(getNumToDisplayExpression() != null && !getNumToDisplayExpression().isEmpty()){
            long dat_value = Long.MIN_VALUE;
            try {
                Jep jep = new Jep();
                jep.addVariable("num", dat);
                jep.parse(getNumToDisplayExpression());
                dat_value = (long) jep.evaluateD();
            } catch (JepException ignored) {
            }
            if(dat_value == Long.MIN_VALUE){
                throw new IllegalStateException("Jep Error");
            }
            return dat_value;
        } else {
            return this.dat;
        }
    }
    /**
     * For LINE_EDIT the range is checked in display units, each limit evaluated anew, and the
     * value is then converted back to raw; e.g. with "num*10" as the display-to-num expression,
     * view 42 is stored as 420. The COMBO_BOX path stores the value as given, without any
     * expression.
     */
    public boolean setViewDat(long dat) throws IllegalStateException {
        if(this.view_type == LimitData.LINE_EDIT){
            if(dat > getViewMax() || dat < getViewMin() )
                return false;
            if(getDisplayToNumExpression() != null && !getDisplayToNumExpression().isEmpty()) {
                long dat_value = Long.MIN_VALUE;
                try {
                    Jep jep = new Jep();
                    jep.addVariable("num", dat);
                    jep.parse(getDisplayToNumExpression());
                    dat_value = (long) jep.evaluateD();
                } catch (JepException ignored) {
                }
                if(dat_value == Long.MIN_VALUE){
                    throw new IllegalStateException("Jep Error");
                }
                this.dat = dat_value;
            } else {
                this.dat = dat;
            }
            return true;
        }else if(this.view_type == LimitData.COMBO_BOX){
            int index = 0;
            for(ComboBoxData data : getComboBoxItems()){
                if(data.value == dat){
                    this.dat = dat;
                    setComboBoxActiveIndex(index);
                    return true;
                }
                index++;
            }
            return false;
        }
        return false;
    }
}
