/*
 * Gson maps one aligned segment from the result list. getLineForTimingFile builds a tab-separated
 * line of the start time, the end time and a label, formatting the numbers with
 * StringUtils.formatNumber and passing the filename through StringUtils.getBaseName.
 */
package org.renvaren.app.lib.common.ai.aero;

import com.google.gson.annotations.SerializedName;

import app.util3.StringUtils;

public class AeroAlignmentResultItem {
    @SerializedName("asr_transcription")
    private String mAsrTranscription;

    @SerializedName("end")
    private double mEnd;

    @SerializedName("filename")
    private String mFilename;

    @SerializedName("match_score")
    private int mMatchScore;

    @SerializedName("source_file")
    private String mSourceFile;

    @SerializedName("start")
    private double mStart;

    @SerializedName("text")
    private String mText;

    public String getAsrTranscription() {
        return mAsrTranscription;
    }

    public double getEnd() {
        return mEnd;
    }

    public String getFilename() {
        return mFilename;
    }

    public String getLabel() {
        return StringUtils.getBaseName(this.mFilename);
    }

    public String getLineForTimingFile() {
        // Each result item in getTimingFileLines becomes one line of this form, in the order
        // start, end, label.
        return StringUtils.formatNumber(getStart()) + "\t" + StringUtils.formatNumber(getEnd()) + "\t" + getLabel();
    }

    public int getMatchScore() {
        return mMatchScore;
    }

    public String getSourceFile() {
        return mSourceFile;
    }

    public double getStart() {
        return mStart;
    }

    public String getText() {
        return mText;
    }
}
