package org.renvaren.app.lib.common.ai.gloo;

import json.JsonKey;

import java.util.List;

public class GlooModelsResponse {
    @JsonKey("data")
    private List<GlooModel> mData;
    @JsonKey("object")
    private String mObject;

    /**
     * This can be null when "data" is absent; getModels substitutes an empty list.
     */
    public List<GlooModel> getData() {
        return mData;
    }

    public String getObject() {
        return mObject;
    }
}
