/*
 * Gson mapping of the models list response; getData returns null when the data key is absent, and
 * GlooManager replaces that null with an empty list.
 */
package org.renvaren.app.lib.common.ai.gloo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GlooModelsResponse {
    @SerializedName("data")
    private List<GlooModel> mData;
    @SerializedName("object")
    private String mObject;

    public List<GlooModel> getData() {
        return mData;
    }

    public String getObject() {
        return mObject;
    }
}
