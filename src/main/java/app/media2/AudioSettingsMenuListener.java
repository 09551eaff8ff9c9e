/*
 * A one-method callback interface that receives the View a settings menu is anchored to.
 */
package app.media2;

import android.view.View;

public interface AudioSettingsMenuListener {

  void onShowAudioSettingsMenu(View anchor);

}
