/*
 * Callbacks through which GlooManager.getModels reports the models or an error message.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.List;

/** Receives the outcome of GlooManager.getModels. */
public interface GlooModelsListener {
    void onModelsSuccess(List<GlooModel> models);

    void onModelsError(String message);

    void onModelsFailure(String message);
}
