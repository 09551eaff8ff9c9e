/*
 * Gson maps the status reply for an alignment task into a state string and, once the task is done,
 * a list of timed items. hasResults only checks that the list is not null, so an empty list still
 * counts as a success and yields no timing lines.
 */
package org.renvaren.app.lib.common.ai.aero;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AeroAlignmentResponse {
    @SerializedName("state")
    private String mState;

    @SerializedName("result")
    private List<AeroAlignmentResultItem> mResults;

    public List<AeroAlignmentResultItem> getResults() {
        return mResults;
    }

    public String getState() {
        return mState;
    }

    public boolean hasResults() {
        return mResults != null;
    }
}
