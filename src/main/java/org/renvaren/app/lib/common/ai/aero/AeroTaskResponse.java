package org.renvaren.app.lib.common.ai.aero;

import M.b;

import app.util3.StringUtils;

public class AeroTaskResponse {
    @b("task_id")
    private String mTaskId;

    public String getTaskId() {
        return mTaskId;
    }

    /**
     * A blank id counts as missing, so the submission is reported as an error.
     */
    public boolean hasTaskId() {
        return StringUtils.isNotBlank(this.mTaskId);
    }
}
