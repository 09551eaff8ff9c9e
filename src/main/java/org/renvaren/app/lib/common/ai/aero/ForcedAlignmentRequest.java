/*
 * Holds the options for one alignment upload and turns them into multipart text parts. toPartMap
 * adds romanize, s3_upload and mms_lang as plain values and ref_texts as JSON. AeroAIManager sends
 * these parts next to the audio file part.
 */
package org.renvaren.app.lib.common.ai.aero;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.renvaren.app.lib.common.ai.AIParts;

public class ForcedAlignmentRequest {
    private final boolean mRomanize;
    private final boolean mS3Upload;
    private final String mMmsLang;
    private final List<List<Map<String, String>>> mRefTexts;

    /**
     * AeroAIManager always passes false for both flags and the caller's language string as
     * mmsLang.
     */
    public ForcedAlignmentRequest(boolean romanize, boolean s3Upload, String mmsLang, List<List<Map<String, String>>> refTexts) {
        this.mRomanize = romanize;
        this.mS3Upload = s3Upload;
        this.mMmsLang = mmsLang;
        this.mRefTexts = refTexts;
    }

    public Map<String, RequestBody> toPartMap() {
        Map<String, RequestBody> parts = new HashMap<>();
        Gson gson = new Gson();
        AIParts.put(parts, "romanize", mRomanize);
        AIParts.put(parts, "s3_upload", mS3Upload);
        AIParts.put(parts, "mms_lang", mMmsLang);
        // Serialized with Gson, so one phrase becomes [[{"key":"k1","text":"hello"}]], the nested
        // shape built by getPhrasesAsMap.
        AIParts.putJson(parts, "ref_texts", mRefTexts, gson);
        return parts;
    }
}
