package org.renvaren.app.lib.common.ai.aero;

import M.b;

import java.util.List;

public class AeroAlignmentResponse {
    /**
     * Only a null list counts as no results; an empty list is treated as results.
     */
    @b("state")
    private String mState;

    @b("result")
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
