package com.talvidor.crmv.bean;

/**
 * One stage of the funnel chart: its name, its share of the first stage in percent (value), the
 * amount shown in its label (realValue) and the id of the stage's record (itemId).
 */
public class FunnelBean {
    private String name;
    private int value;
    private int realValue;
    private int itemId;

    public FunnelBean() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getRealValue() {
        return realValue;
    }

    public void setRealValue(int realValue) {
        this.realValue = realValue;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
}
