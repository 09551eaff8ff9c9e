/*
 * Handles clicks for several screens in one listener: kind picks the branch, and owner is cast to
 * the type that branch needs. The branches cover navigation bar selection, closing a dialog,
 * checking and submitting the sign-up form, cycling the audio repeat mode with a short hint,
 * search buttons, starting or stopping audio on an image page, and closing the image viewer or
 * hiding its system UI. Kinds 0 to 5 are listed and any other kind is treated as the image viewer.
 * An owner of the wrong type for its kind throws ClassCastException on click.
 */
package app.ui;

import app.reader.AudioPlayerFragment;
import app.reader.BaseReaderFragment;
import app.reader.FragmentAction;
import app.reader.ImageAudioFragment;
import app.reader.PlaybackListener;
import app.media.AudioEngine;
import app.media.AudioState;
import app.media.PlaybackHolder;
import app.model.AudioItem;
import app.audio.RepeatMode;
import app.ui3.RepeatButton;
import app.ui3.RepeatButtonListener;
import app.ui4.FontUtils;
import app.ui5.BackgroundTrackingTextView;
import app.ui5.PlaybackButton;
import app.util3.StringUtils;
import app.util3.Translator;
import app.captions.StringPair;
import app.main.BaseReaderActivity2;
import app.feed.CallbackAdapter;
import app.account.AccountPage;
import app.account.SignUpFragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.bririvan.zh.tov.bible.AppApplication;
import com.bririvan.zh.tov.bible.AppImageViewerActivity;

import java.util.regex.Pattern;

public final class ClickHandler implements View.OnClickListener {
   /**
    * Chooses the branch in onClick: 0 navigation, 1 dialog, 2 sign-up, 3 repeat button, 4 search
    * button, 5 image audio, anything else image viewer.
    */
   public final int kind;
   /**
    * Must be an instance of the class the chosen branch casts to.
    */
   public final Object owner;

   public ClickHandler(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
   }

   public final void onClick(View view) {
      int kind = this.kind;
      Translator translator = Translator.INSTANCE;
      Object owner = this.owner;
      switch(kind) {
      case 0:
         BaseNavigationFragment navigationFragment = (BaseNavigationFragment)owner;
         Object tag = view.getTag();
         // Only views tagged with a MenuItemImpl are handled; any other tag leaves the switch and
         // the click does nothing.
         if (tag instanceof MenuItemImpl) {
            MenuItemImpl menuItem = (MenuItemImpl)tag;
            navigationFragment.selectedItemId = menuItem.itemId;
            navigationFragment.applyBarColors();
            NavigationListener navigationListener = navigationFragment.navigationListener;
            if (navigationListener != null) {
               ((BaseReaderActivity2)navigationListener).onNavigationItemSelected(menuItem);
            }

            return;
         }
         break;
      case 1:
         ((BaseDialogFragment)owner).dismiss();
         return;
      case 2:
         SignUpFragment signUp = (SignUpFragment)owner;
         String email = AccountPage.textOf(signUp.emailField);
         String password = AccountPage.textOf(signUp.passwordField);
         String confirmPassword = AccountPage.textOf(signUp.confirmPasswordField);
         // The checks run in order (name, email, password, confirmation) and each one runs only
         // while valid is still true, so at most one dialog is shown per click.
         boolean valid = true;
         if (StringUtils.isBlank(AccountPage.textOf(signUp.fullNameField))) {
            signUp.showDialogOnUi(translator.translate("Account_Sign_Up_Title"), translator.translate("Account_Message_Enter_Name"));
            valid = false;
         }

         if (valid && !Pattern.compile("^.+@.+(\\.[^\\.]+)+$").matcher(email).matches()) {
            signUp.showDialogOnUi(translator.translate("Account_Sign_Up_Title"), translator.translate("Account_Message_Enter_Valid_Email"));
            valid = false;
         }

         if (valid) {
            // A blank password or one shorter than 6 characters, such as "12345", clears both
            // password fields. A password that does not match its confirmation clears only the
            // confirmation field.
            if (!StringUtils.isBlank(password) && password.length() >= 6) {
               if (!password.equals(confirmPassword)) {
                  signUp.showDialogOnUi(translator.translate("Account_Sign_Up_Title"), translator.translate("Account_Message_Passwords_Not_Matching"));
                  signUp.confirmPasswordField.setText("");
                  valid = false;
               }
            } else {
               signUp.showDialogOnUi(translator.translate("Account_Sign_Up_Title"), translator.translate("Account_Message_Enter_Valid_Password"));
               signUp.passwordField.setText("");
               signUp.confirmPasswordField.setText("");
               valid = false;
            }
         }

         if (valid) {
            // A null result means the sign-up succeeded and the screen goes back; any other result
            // is shown as the dialog message, without translation.
            String error = signUp.checkInit().signUp(AccountPage.textOf(signUp.fullNameField), email, password);
            if (error == null) {
               signUp.listener.goBack();
            } else {
               signUp.showDialogOnUi(translator.translate("Account_Sign_Up_Title"), error);
            }
            return;
         }
         break;
      case 3:
         RepeatButton repeatButton = (RepeatButton)owner;
         // The next mode is chosen from the current one. Its value is saved under "repeat-mode"
         // and also builds the hint key: "Audio_" plus the value with hyphens turned into
         // underscores, so "a-b" gives "Audio_a_b".
         RepeatMode nextMode = repeatButton.nextAvailableRepeatMode(repeatButton.repeatMode);
         String modeValue = nextMode.value;
         // The current image colour is read before the mode changes and is stored again, so
         // updateImage redraws the new mode in the same colour.
         int imageColor = repeatButton.getImageColor();
         repeatButton.repeatMode = nextMode;
         repeatButton.imageColor = imageColor;
         repeatButton.updateImage();
         RepeatButtonListener repeatListener = repeatButton.listener;
         if (repeatListener != null) {
            // The listener is cast to PlaybackListener to reach the player fragment that hosts the
            // button.
            AudioPlayerFragment playerFragment = ((PlaybackListener)repeatListener).host;
            Handler handler = playerFragment.mainHandler;
            playerFragment.getSettings().featureFlags.put("repeat-mode", modeValue);
            if (playerFragment.statusText != null && playerFragment.hasFeature("audio-repeat-mode-hint")) {
               // Clears every pending task on this handler, including a hide that an earlier tap
               // scheduled, so each tap restarts the 1.5 second display.
               handler.removeCallbacksAndMessages(null);
               FontUtils fontUtils = FontUtils.INSTANCE;
               String hint = translator.translate("Audio_" + modeValue.replace("-", "_"));
               playerFragment.statusText.setText(hint);
               Typeface typeface = fontUtils.typefaceForSelector(playerFragment.getAppStore(), playerFragment.getActivity(), "ui.bar.audio.hint.text");
               FontUtils.applySelectorStyle(playerFragment.getAppStore(), playerFragment.statusText, "ui.bar.audio.hint.text", typeface);
               String backgroundColor = playerFragment.getSettings().getStyleValue("ui.bar.audio.hint.text", "background-color");
               // A background colour is applied only when the style gives a non-blank value;
               // Color.parseColor throws IllegalArgumentException if the text is not a colour.
               if (StringUtils.isNotBlank(backgroundColor)) {
                  playerFragment.statusText.setBackgroundColor(Color.parseColor(backgroundColor));
               }

               // 0 is View.VISIBLE.
               playerFragment.statusText.setVisibility(0);
               // Hide the repeat-mode hint again after a short delay
               handler.postDelayed(new FragmentAction(playerFragment, 0), 1500L);
            }

            // Runs whether or not the hint was shown.
            playerFragment.recordSelection();
            return;
         }
         // Without a listener the button image still changes, but the mode is not saved and no
         // hint is shown.
         break;
      case 4:
         // View ids act as 1-based positions in searchButtonItems: id 1 picks the first pair. The
         // first string of that pair is unescaped and used as the new search text.
         int buttonId = ((BackgroundTrackingTextView)view).getId();
         BaseReaderFragment readerFragment = (BaseReaderFragment)owner;
         readerFragment.onSearchTextChanged(StringUtils.unescapeUnicode(((StringPair)readerFragment.searchButtonItems.get(buttonId - 1)).first));
         return;
      case 5:
         ImageAudioFragment audioFragment = (ImageAudioFragment)owner;
         AudioEngine currentEngine = audioFragment.getAudioEngine();
         // A tap while the engine is playing only stops playback.
         if (currentEngine != null) {
            Player currentPlayer = currentEngine.player;
            if (currentPlayer != null && currentPlayer.isPlaying()) {
               audioFragment.stopPlayback();
               return;
            }
         }

         AudioItem audioItem = audioFragment.audioItem;
         if (audioItem != null) {
            String url = audioItem.url;
            // If an engine exists but is not playing, the button is marked as playing, the
            // waveform is activated, and the engine resumes.
            if (audioFragment.getAudioEngine() != null) {
               PlaybackButton activeButton = audioFragment.playButton;
               AudioState playingState = AudioState.PLAYING;
               activeButton.updateState(playingState, audioFragment.playButton.getImageColor());
               audioFragment.waveformView.setActive(true);
               audioFragment.getAudioEngine().play();
               return;
            }

            // With no engine yet, the button shows the preparing state while a new engine is
            // built.
            PlaybackButton preparingButton = audioFragment.playButton;
            AudioState preparingState = AudioState.PREPARING;
            preparingButton.updateState(preparingState, audioFragment.playButton.getImageColor());
            AppApplication application = audioFragment.getAppApplication();
            // The application creates its PlaybackHolder the first time one is needed, and that
            // holder then creates players for this screen.
            if (application.sessionStore == null) {
               application.sessionStore = new PlaybackHolder();
            }

            AudioEngine newEngine = application.sessionStore.createPlayer(audioFragment.getContext());
            // The engine takes its settings from the book's reader settings and its media id from
            // the audio item's kind.
            newEngine.settings = audioFragment.getBookContext().readerSettings.getSettings();
            newEngine.mediaId = audioFragment.audioItem.kind;
            Player newPlayer = newEngine.player;
            if (newPlayer != null) {
               newPlayer.addMediaItem(MediaItem.fromUri(Uri.parse(url)));
               // The tap asked for playing: the stream starts as soon as it is prepared, and the
               // engine's callback then shows the button as playing.
               newPlayer.setPlayWhenReady(true);
            }

            // The new engine is stored in the fragment's state holder.
            audioFragment.getStateHolder().get().audioEngine = newEngine;
            // The callback is set before prepare() so that it is already in place when preparation
            // starts.
            newEngine.callback = new CallbackAdapter(16, audioFragment);
            newEngine.prepare();
            return;
         }
         // With no audio item, the tap does nothing.
         break;
      default:
         AppImageViewerActivity viewerActivity = (AppImageViewerActivity)owner;
         // A click on the view with this resource id closes the viewer; any other click hides the
         // system UI.
         if (view.getId() == 2131361905) {
            viewerActivity.finish();
            return;
         }
         int unused = AppImageViewerActivity.ZERO;
         viewerActivity.hideSystemUi();
      }

   }
}
