/*
 * Gson maps the reply to an alignment upload. A blank or missing task_id makes hasTaskId false,
 * and forceAlignment then reports an error.
 */
package org.renvaren.app.lib.common.ai.aero;

import com.google.gson.annotations.SerializedName;

import app.util3.StringUtils;

public class AeroTaskResponse {
    @SerializedName("task_id")
    private String mTaskId;

    public String getTaskId() {
        return mTaskId;
    }

    public boolean hasTaskId() {
        return StringUtils.isNotBlank(this.mTaskId);
    }
}
