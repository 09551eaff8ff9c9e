package org.renvaren.app.lib.common.ai.aero;

import M.b;

public class AeroLanguage {
    @b("iso")
    private String mIso;

    /**
     * Languages are kept in the manager's list only when this flag is true.
     */
    @b("is_mms_asr")
    private boolean mMmsAsr;

    @b("mms_asr_code")
    private String mMmsAsrCode;

    @b("name")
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
