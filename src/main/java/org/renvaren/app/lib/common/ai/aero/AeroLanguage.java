/*
 * Gson maps one entry of the language list. The is_mms_asr flag, read through isAsrSupported,
 * decides whether saveLanguagesAsLangCodes keeps the entry; the iso and name fields become the
 * LangCode values.
 */
package org.renvaren.app.lib.common.ai.aero;

import com.google.gson.annotations.SerializedName;

public class AeroLanguage {
    @SerializedName("iso")
    private String mIso;

    @SerializedName("is_mms_asr")
    private boolean mMmsAsr;

    @SerializedName("mms_asr_code")
    private String mMmsAsrCode;

    @SerializedName("name")
    private String mName;

    public String getIsoCode() {
        return mIso;
    }

    public String getMmsAsrCode() {
        return mMmsAsrCode;
    }

    public String getName() {
        return mName;
    }

    public boolean isAsrSupported() {
        return mMmsAsr;
    }
}
