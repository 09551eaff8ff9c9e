package org.renvaren.app.lib.common.ai.aero;

import M.b;

import app.util3.StringUtils;

public class AeroAlignmentResultItem {
    @b("asr_transcription")
    private String mAsrTranscription;

    @b("end")
    private double mEnd;

    @b("filename")
    private String mFilename;

    @b("match_score")
    private int mMatchScore;

    @b("source_file")
    private String mSourceFile;

    @b("start")
    private double mStart;

    @b("text")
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

    /**
     * The label is the base name of the result's filename.
     */
    public String getLabel() {
        return StringUtils.getBaseName(this.mFilename);
    }

    /**
     * Gives one tab-separated line per aligned segment: formatted start, formatted end, then the
     * label.
     */
    public String getLineForTimingFile() {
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
