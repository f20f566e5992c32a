/*
 * Carries the picker options from the JS call through the activity intent to the file pages as a
 * Parcelable. The parcel constructor must read the fields in exactly the order writeToParcel
 * writes them.
 */
package com.elrovex.choosefiles.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选择页参数：多选模式、最多个数、按钮文字、总大小上限（字节，可为空）
 */
public class ParamEntity implements Parcelable {
    private boolean mutilyMode;
    /**
     * 0 when omitted, in which case PathAdapter falls back to its default limit.
     */
    private int maxNum;
    private String btnText;
    /**
     * Boxed, so it can be null when the option is left out; writeValue and readValue carry that
     * null through the parcel.
     */
    private Long maxSize;

    public ParamEntity() {
    }

    protected ParamEntity(Parcel in) {
        // The boolean is stored as a single byte, 1 or 0.
        mutilyMode = in.readByte() != 0;
        maxNum = in.readInt();
        btnText = in.readString();
        maxSize = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mutilyMode ? 1 : 0));
        dest.writeInt(maxNum);
        dest.writeString(btnText);
        dest.writeValue(maxSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParamEntity> CREATOR = new Creator<ParamEntity>() {
        @Override
        public ParamEntity createFromParcel(Parcel in) {
            return new ParamEntity(in);
        }

        @Override
        public ParamEntity[] newArray(int size) {
            return new ParamEntity[size];
        }
    };

    public boolean isMutilyMode() {
        return mutilyMode;
    }

    public void setMutilyMode(boolean mutilyMode) {
        this.mutilyMode = mutilyMode;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    public String getBtnText() {
        return btnText;
    }

    public void setBtnText(String btnText) {
        this.btnText = btnText;
    }

    public Long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Long maxSize) {
        this.maxSize = maxSize;
    }
}
