/*
 * Builds and posts the app's notifications. The constructor registers notification channels on API
 * 26 and later, some only when the matching reader setting is on. buildNotification turns a
 * NotificationBuilder's values into a Notification whose style depends on its type, and
 * postNotification shows it. Picture notifications open the image itself, while all others open
 * the main activity through createPendingIntent. For the text-on-image type, renderBigTextImage
 * fits the text to the notification area with repeated measureNotificationText calls and draws it
 * into bitmaps. The calls share the context, the settings object (which must be a ReaderSession)
 * and the lazily cached large icon.
 */
package app.notification;

import app.captions.Alignment;
import app.captions.CaptionStyle;
import app.captions.LoadingIndicator;
import app.captions.SizeUnit;
import app.captions.TextEffect;
import app.captions.TranslationList;
import app.feed.LanguageListLoader;
import app.network.AppUtils;
import app.notifications.ReminderNotificationHelper;
import app.reader2.ReaderSession;
import app.render.ContentRenderer;
import app.settings.SettingsProvider;
import app.settings2.ReaderSettings;
import app.system.SystemServices;
import app.ui4.FontUtils;
import app.util3.StringUtils;
import app.util3.Translator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bririvan.zh.tov.bible.AppApplication;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must be ReminderNotificationHelper instances, because the constructor casts this to
 * that type to read channel importances.
 */
public abstract class BaseNotificationBuilder {
    public abstract void refresh();

    public final Context context;
    public final SettingsProvider appState;
    /**
     * Large icon bitmap, filled on the first getLargeIcon call and reused afterwards; it stays
     * null while the drawable cannot be loaded, so the load is tried again on the next call.
     */
    public Bitmap cachedIcon;

    /*
     * Registers the notification channels on Android O and later.
     */
    public BaseNotificationBuilder(ContextWrapper context, ReaderSession settings) {
        // Both fields are set first because the channel code below reads them through helper,
        // which is this same object.
        this.context = context;
        appState = settings;

        // The cast throws ClassCastException unless the subclass is a ReminderNotificationHelper;
        // it gives access to getChannelImportance, which supplies each channel's importance by its
        // ID.
        ReminderNotificationHelper helper = (ReminderNotificationHelper) this;
        int sdk = Build.VERSION.SDK_INT;
        // Channels exist only from API 26; on earlier versions the sound and priority come from
        // each notification, which buildNotification sets.
        if (sdk >= 26) {
            NotificationManager manager = (NotificationManager) SystemServices.getNotificationService(helper.context);
            if (manager != null) {
                // The message channel is registered whenever a NotificationManager is available;
                // its name and description are the same localized caption, with the English text
                // as fallback.
                String caption = getLocalizedString("Notification_Channel_Name_Messages", "Messages");
                androidx.media.NotificationChannelMarker.r();
                NotificationChannel channel = NotificationChannels.createMessageChannel(
                        helper.getChannelImportance("channel-message"), caption);
                channel.setDescription(caption);
                manager.createNotificationChannel(channel);
                String playerCaption = getLocalizedString("Notification_Channel_Name_Media_Player", "Media Player");
                // The media player channel uses a fixed default importance and has its sound
                // removed, so playback notifications stay silent.
                NotificationChannel playerChannel = NotificationChannels.createMediaPlayerChannel(playerCaption);
                playerChannel.setDescription(playerCaption);
                NotificationChannels.silenceChannel(playerChannel);
                manager.createNotificationChannel(playerChannel);
            }
        }
        if (sdk >= 26) {
            NotificationManager manager = (NotificationManager) SystemServices.getNotificationService(helper.context);
            if (manager != null) {
                // One set of attributes marks the sound of every sounding channel below as a
                // notification sonification.
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                // appState must be a ReaderSession; the reader settings it holds decide which
                // optional channels are registered.
                ReaderSession session = (ReaderSession) helper.appState;
                ReaderSettings readerSettings = session.readerSettings;
                // Verse-of-the-day and daily-reminder channels are registered only when their
                // settings are on, and both play the default notification sound.
                if (readerSettings.getSettings().getBoolean("settings-verse-of-the-day")) {
                    String caption = getLocalizedString("Notification_Channel_Name_Verse_Of_The_Day", "Verse of the Day");
                    androidx.media.NotificationChannelMarker.r();
                    NotificationChannel channel = NotificationChannels.createVerseChannel(
                            helper.getChannelImportance("channel-verse"), caption);
                    channel.setDescription(caption);
                    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
                    manager.createNotificationChannel(channel);
                }
                if (readerSettings.getSettings().getBoolean("settings-daily-reminder")) {
                    String caption = getLocalizedString("Notification_Channel_Name_Daily_Reminder", "Daily Reminder");
                    androidx.media.NotificationChannelMarker.r();
                    NotificationChannel channel = NotificationChannels.createReminderChannel(
                            helper.getChannelImportance("channel-reminder"), caption);
                    channel.setDescription(caption);
                    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
                    manager.createNotificationChannel(channel);
                }
                // The image channel depends on the text-on-image setting and is silenced like the
                // media player channel.
                if (((ReaderSession) helper.appState).readerSettings.getSettings().getBoolean("text-on-image")) {
                    String caption = getLocalizedString("Notification_Channel_Name_Images", "Images");
                    androidx.media.NotificationChannelMarker.r();
                    NotificationChannel channel = NotificationChannels.createImageChannel(
                            helper.getChannelImportance("channel-image"), caption);
                    channel.setDescription(caption);
                    NotificationChannels.silenceChannel(channel);
                    manager.createNotificationChannel(channel);
                }
                // The plans channel is registered only when the session reports highlights.
                if (session.hasHighlights()) {
                    String caption = getLocalizedString("Notification_Channel_Name_Plans", "Plans");
                    androidx.media.NotificationChannelMarker.r();
                    NotificationChannel channel = NotificationChannels.createPlansChannel(
                            helper.getChannelImportance("channel-plans"), caption);
                    channel.setDescription(caption);
                    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
                    manager.createNotificationChannel(channel);
                }
                // This channel's ID, channel-download, is the one buildNotification gives low
                // priority.
                if (readerSettings.isFeatureDisabled("has-downloadable-audio")) {
                    String caption = getLocalizedString("Notification_Channel_Name_Download", "Downloads");
                    androidx.media.NotificationChannelMarker.r();
                    NotificationChannel channel = NotificationChannels.createDownloadChannel(
                            helper.getChannelImportance("channel-download"), caption);
                    channel.setDescription(caption);
                    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
                    manager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Returns the translation of key for the device language, else defaultValue. A
     * language-specific lookup is tried only when the translator has a bundle, key is non-blank
     * and the bundle has non-blank text for that language; otherwise translate(key) is used. A
     * result that is blank or equal to key counts as missing. So for a key with no translation
     * whose translate call returns the key itself, the caller gets defaultValue, such as Messages.
     */
    public static String getLocalizedString(String key, String defaultValue) {
        String langCode = Locale.getDefault().getLanguage();
        Translator translator = Translator.INSTANCE;

        String result;
        if (translator.bundle != null && StringUtils.isNotBlank(key)) {
            TranslationList entry = translator.bundle.getTranslations(key);
            if (StringUtils.isNotBlank(entry != null ? entry.getTextFor(langCode) : null)) {
                result = translator.lookup(key, langCode);
            } else {
                result = "";
            }
        } else {
            result = "";
        }
        if (StringUtils.isBlank(result)) {
            result = translator.translate(key);
        }
        if (!StringUtils.isBlank(result) && !result.equals(key)) {
            return result;
        }
        return defaultValue;
    }

    /**
     * Lays out the title and then the text with ContentRenderer.drawScaledText and returns their
     * combined height; callers pass a null canvas to measure and a real one to draw. The title
     * pass is bold with rotation 1 and starts at heightPercent 0. The text pass is not bold, uses
     * titleLineCount for rotation and starts at the title's height, so the text sits below it.
     * bold, rotation, widthUnit and heightPercent are overwritten on each call, so earlier calls
     * do not carry these fields over to later ones.
     */
    public final int measureNotificationText(Canvas canvas, CaptionStyle captionStyle, LanguageListLoader fontFamily, String title, String text, int titleLineCount) {
        captionStyle.bold = true;
        captionStyle.rotation = 1;
        captionStyle.widthUnit = SizeUnit.PIXELS;
        captionStyle.heightPercent = 0;
        getApplication().getSpeechHelper().getResourceHelper().getClass();
        int textHeight = ContentRenderer.drawScaledText(canvas, captionStyle, fontFamily, title, "", null);
        captionStyle.bold = false;
        captionStyle.rotation = titleLineCount;
        captionStyle.widthUnit = SizeUnit.PIXELS;
        captionStyle.heightPercent = textHeight;
        getApplication().getSpeechHelper().getResourceHelper().getClass();
        return textHeight + ContentRenderer.drawScaledText(canvas, captionStyle, fontFamily, text, "", null);
    }

    /**
     * The application context must be an AppApplication, otherwise the cast throws.
     */
    public final AppApplication getApplication() {
        return (AppApplication) context.getApplicationContext();
    }

    /**
     * Loads the drawable once. A BitmapDrawable's own bitmap is reused, and any other drawable is
     * drawn at its intrinsic size onto a new ARGB_8888 bitmap.
     */
    public final Bitmap getLargeIcon() {
        if (cachedIcon == null) {
            getApplication().getClass();
            Drawable drawable = ContextCompat.getDrawable(context, 2131755008);
            if (drawable instanceof BitmapDrawable) {
                cachedIcon = ((BitmapDrawable) drawable).getBitmap();
            } else {
                Bitmap bitmap = null;
                if (drawable != null) {
                    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                                                 Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                }
                cachedIcon = bitmap;
            }
        }

        return cachedIcon;
    }

    /**
     * Show an immediate notification
     */
    public final void postNotification(int id, Notification notification) {
        // Below API 24 the enabled check is not made and the notification is always posted; from
        // API 24, if the user has turned notifications off, only a log line is written.
        if (Build.VERSION.SDK_INT >= 24
                ? NotificationManagerCompat.from(context).areNotificationsEnabled()
                : true) {
            NotificationManagerCompat.from(context).notify(id, notification);
        } else {
            Log.i("AB-Notifications", "Unable to show notification: not enabled");
        }
    }

    /**
     * Builds the PendingIntent that opens the main activity with the given extras; CLEAR_TOP with
     * SINGLE_TOP brings back an existing instance instead of stacking a new one. extras must hold
     * String keys and values, since each entry is read as a String pair. FLAG_UPDATE_CURRENT makes
     * a later call with the same requestCode replace the earlier intent's extras, so intents that
     * must keep different extras need distinct request codes.
     */
    public final PendingIntent createPendingIntent(HashMap extras, int requestCode) {
        AppApplication appApp = getApplication();
        Class clazz = appApp.findActivityClass("Main");
        Intent intent = new Intent(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (extras != null) {
            for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>)
                    extras.entrySet())) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        // addNextIntentWithParentStack adds the activity's declared parent chain, so Back from the
        // opened screen follows that chain.
        TaskStackBuilder taskBuilder = TaskStackBuilder.create(context);
        taskBuilder.addNextIntentWithParentStack(intent);

        int policy = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23 and stops receivers of the intent from changing its
        // contents.
        if (Build.VERSION.SDK_INT >= 23) {
            policy |= PendingIntent.FLAG_IMMUTABLE;
        }

        return taskBuilder.getPendingIntent(requestCode, policy);
    }

    /**
     * Build a notification from the given values
     *
     * @param builder provides the values to display in the notification
     * @return a new notification
     */
    public final Notification buildNotification(NotificationBuilder builder) {
        String channelId = builder.channelId;
        String title = builder.title;
        String text = builder.text;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

        // Only the channel-download ID gets low priority; every other channel, including a blank
        // one, gets high priority, which is what counts below API 26 where channels do not exist.
        notificationBuilder.setPriority(StringUtils.isNotBlank(channelId) && channelId.equals("channel-download")
                                                ? NotificationCompat.PRIORITY_LOW
                                                : NotificationCompat.PRIORITY_HIGH);
        // Action request codes start at 100 and rise by one per action, which keeps them apart
        // from the content intent's request code of 0.
        int requestCode = 100;

        // 1: picture, 2: progress, 3: text drawn on an image, otherwise plain text
        switch (builder.type.ordinal()) {
            case 1: {
                Bitmap bitmap = null;
                // A content URI is decoded with ImageDecoder from API 28 and with MediaStore
                // before that; a failed read leaves bitmap null, so no picture is shown. Without a
                // URI the image is read from filePath.
                if (builder.contentUri != null) {
                    ContentResolver contentResolver = context.getContentResolver();
                    try {
                        if (Build.VERSION.SDK_INT >= 28) {
                            ImageDecoder.Source source = ImageDecoder.createSource(contentResolver, builder.contentUri);
                            bitmap = ImageDecoder.decodeBitmap(source);
                        } else {
                            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, builder.contentUri);
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        bitmap = null;
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(builder.filePath);
                }

                // bigLargeIcon(null) hides the large icon while expanded, where the picture itself
                // is shown; when collapsed, the same bitmap appears as the large icon.
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                                     .bigPicture(bitmap)
                                                     .bigLargeIcon((Bitmap) null));
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(text);
                notificationBuilder.setLargeIcon(bitmap);
                break;
            }

            case 2:
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(text);
                // Progress is out of 100. onlyAlertOnce keeps repeated updates of the same ID from
                // sounding again, and the notification stays ongoing, so it cannot be swiped away,
                // until progress reaches 100.
                notificationBuilder.setOnlyAlertOnce(true);
                notificationBuilder.setProgress(100, builder.progress, false);
                if (builder.progress < 100) {
                    notificationBuilder.setOngoing(true);
                }
                break;

            case 3: {
                String packageName = context.getPackageName();

                // RemoteViews is a highly restricted subset of the usual view layouts
                RemoteViews smallView = new RemoteViews(packageName, 2131558564);
                // Both views use the same layout and differ only in their bitmap: a compact
                // rendering for the collapsed view and a taller one for the expanded view.
                RemoteViews bigView = new RemoteViews(context.getPackageName(), 2131558564);

                Bitmap miniBitmap = renderBigTextImage(builder, true);
                smallView.setImageViewBitmap(2131362152, miniBitmap);
                Bitmap bigBitmap = renderBigTextImage(builder, false);
                bigView.setImageViewBitmap(2131362152, bigBitmap);
                notificationBuilder.setCustomContentView(smallView);
                notificationBuilder.setCustomBigContentView(bigView);
                // DecoratedCustomViewStyle keeps the system header and actions around the custom
                // views.
                NotificationCompat.DecoratedCustomViewStyle style = new NotificationCompat.DecoratedCustomViewStyle();
                notificationBuilder.setStyle(style);
                break;
            }

            default:
                // Use big text style so we can see more text
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                                                     .bigText(text)
                                                     .setBigContentTitle(title));
                notificationBuilder.setContentTitle(title).setContentText(text);
                break;
        }

        // Tapping the notification also dismisses it.
        notificationBuilder.setAutoCancel(true);

        // The accent color comes from the color value of the ui.dialog.button style, with dark
        // gray as the default.
        String color = ((ReaderSession) appState).readerSettings.getStyleValue("ui.dialog.button", "color");
        int defaultColor = Color.DKGRAY;
        notificationBuilder.setColor(AppUtils.parseColorOrDefault(defaultColor, color));

        getApplication().getClass();
        getApplication().getClass();
        notificationBuilder.setSmallIcon(2131755008);
        // Picture notifications keep the picture as their large icon; all other types get the
        // cached app icon.
        if (builder.type != LoadingIndicator.PICTURE) {
            notificationBuilder.setLargeIcon(getLargeIcon());
        }

        // From API 26 the channel's sound applies instead of the notification's own, so the sound
        // is set here only on older versions.
        if (Build.VERSION.SDK_INT < 26) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(defaultSoundUri);
        }

        PendingIntent pendingIntent;
        // A picture notification opens the image in a viewer instead of the app; the intent is
        // one-shot, so it works once.
        if (builder.type == LoadingIndicator.PICTURE) {
            int intentFlags = PendingIntent.FLAG_ONE_SHOT;
            if (Build.VERSION.SDK_INT >= 23) {
                intentFlags |= PendingIntent.FLAG_IMMUTABLE;
            }

            // The shown URI is chosen in this order: viewUri, then contentUri, then a FileProvider
            // URI for shareFilePath, or for filePath when shareFilePath is blank. The authority,
            // the package name followed by .file.provider, must match the provider the app
            // declares.
            Uri imageUri = builder.viewUri;
            if (imageUri == null) {
                imageUri = builder.contentUri;
                if (imageUri == null) {
                    String authority = context.getApplicationContext().getPackageName() + ".file.provider";
                    String fileName = StringUtils.isNotBlank(builder.shareFilePath) ? builder.shareFilePath : builder.filePath;
                    imageUri = FileProvider.getUriForFile(context, authority, new File(fileName));
                }
            }

            ContentResolver contentResolver = context.getContentResolver();
            String mimeType = contentResolver.getType(imageUri);
            if (mimeType == null) {
                // Fall back to guessing from the file name
                mimeType = URLConnection.guessContentTypeFromName(imageUri.getLastPathSegment());
            }
            if (mimeType == null) {
                boolean isVideo = imageUri.toString().contains("/video/");
                mimeType = isVideo ? "video/*" : "image/*";
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(imageUri, mimeType);
            // The read grant lets the viewer app open the URI; setFlags replaces any earlier flags
            // on this intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // From API 24 the URI is also placed in ClipData, which carries the read grant along
            // with the intent.
            if (Build.VERSION.SDK_INT >= 24) {
                ClipData clipData = ClipData.newUri(context.getContentResolver(), "media", imageUri);
                intent.setClipData(clipData);
            }
            pendingIntent = PendingIntent.getActivity(context, 0, intent, intentFlags);

        } else {
            // All other types open the main activity with no extras and request code 0.
            pendingIntent = createPendingIntent(null, 0);
        }
        notificationBuilder.setContentIntent(pendingIntent);

        // Each action gets its own PendingIntent and request code. With two actions these are 100
        // and 101, so FLAG_UPDATE_CURRENT does not overwrite the first action's extras with the
        // second's. All actions share one icon.
        if (!(builder.actions == null || builder.actions.isEmpty())) {
            if (builder.actions == null) {
                builder.actions = new ArrayList<>();
            }
            ArrayList<NotificationAction> actions = builder.actions;

            for (NotificationAction action : actions) {
                pendingIntent = createPendingIntent(action.extras, requestCode);
                notificationBuilder.addAction(2131231091, action.title, pendingIntent);
                requestCode++;
            }
        }

        return notificationBuilder.build();
    }

    /**
     * Draws the title and text into a bitmap sized for a custom notification view. isCompact
     * selects the collapsed height and a line count of 1; otherwise the expanded height is used
     * with as many text lines as fit. Sizes start in sp or dp and are converted to pixels for the
     * current display.
     */
    public final Bitmap renderBigTextImage(NotificationBuilder notificationBuilder, boolean isCompact) {
        String title = notificationBuilder.title;
        String text = notificationBuilder.text;

        // The font is the first family of the speech settings.
        LanguageListLoader fontFamily = FontUtils.INSTANCE.loadFontFamily(appState, context, ((ReaderSession) appState)
                .readerSettings.speechSettings.getFirstFamily());
        CaptionStyle captionStyle = new CaptionStyle();
        captionStyle.outlineUnit = SizeUnit.PIXELS;
        // outlineSize starts at 15sp converted to pixels and is the value the compact fit loop
        // lowers.
        captionStyle.outlineSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                                                             context.getResources().getDisplayMetrics());
        captionStyle.verticalOffset = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, context.getResources().getDisplayMetrics()));
        captionStyle.offsetUnit = SizeUnit.PIXELS;
        int mask = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The text is white in night mode and black otherwise; masking to 24 bits drops alpha, so
        // the format yields #FFFFFF or #000000.
        int color = ((mask == Configuration.UI_MODE_NIGHT_YES) ? Color.WHITE : Color.BLACK) & 0xffffff;
        captionStyle.textColor = String.format("#%06X", color);
        captionStyle.horizontalAlignment = Alignment.LEFT;
        captionStyle.effect = TextEffect.NONE;
        captionStyle.widthPercent = 0;
        captionStyle.widthUnit = SizeUnit.PIXELS;
        captionStyle.heightPercent = 0;
        captionStyle.fontSizePercent = 100;

        // When screenWidthDp is unknown it is derived from the pixel width; with a density of zero
        // the width becomes 0, and the 160dp floor below applies.
        int w = context.getResources().getConfiguration().screenWidthDp;
        if (w <= 0) {
            // Derive the width in dp from the screen width in pixels
            int screenWidth = AppUtils.getScreenWidth(context);
            float density = context.getResources().getDisplayMetrics().density;
            w = density > 0 ? (int) ((screenWidth - 0.5f) / density) : 0;
        }
        // The width is capped at 416dp, reduced by 136dp from API 31 or by 104dp before that, and
        // kept at no less than 160dp, then converted to pixels. For example, 411dp on API 33 gives
        // 275dp, and 280dp gives 160dp.
        int videoWidth = Math.min(w, 416);
        videoWidth = AppUtils.dpToPx(context, Math.max(160, videoWidth - (Build.VERSION.SDK_INT >= 31 ? 136 : 104)));

        // The height is 48dp when compact; otherwise it is 252dp from API 31 and 200dp before
        // that.
        int videoHeight = AppUtils.dpToPx(context, isCompact ? 48 :
                (Build.VERSION.SDK_INT >= 31 ? 252 : 200));

        captionStyle.videoWidth = videoWidth;
        captionStyle.videoHeight = videoHeight;

        // Fit the text into the available height
        int lineCount = isCompact ? 1 : 0;
        // A compact rendering starts with a line count of 1 and an expanded one with 0; a fitting
        // step runs only when the measured text is taller than the target height.
        int calcHeight = measureNotificationText(null, captionStyle, fontFamily, title, text, lineCount);
        if (calcHeight > videoHeight) {
            if (isCompact) {
                // Shrink the text size until it fits
                float minFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                                                              context.getResources().getDisplayMetrics());
                calcHeight = measureNotificationText(null, captionStyle, fontFamily, title, text, lineCount);
                // Each pass lowers outlineSize by one pixel, never below 10sp, and stops once the
                // text fits or the floor is reached, so text at the floor may still be taller than
                // the view.
                while (calcHeight > videoHeight) {
                    float fontSize = captionStyle.outlineSize;
                    if (!(fontSize > minFontSize)) {
                        break;
                    }
                    captionStyle.outlineUnit = SizeUnit.PIXELS;
                    captionStyle.outlineSize = Math.max(minFontSize, fontSize - 1);
                    calcHeight = measureNotificationText(null, captionStyle, fontFamily, title, text, lineCount);
                }
            } else {
                // Limit the number of text lines until it fits
                int oneLineHeight = measureNotificationText(null, captionStyle, fontFamily, title, text, 1);
                // The extra height of a second line estimates the height per line. With
                // videoHeight 600, one line at 150 and 50 per added line, the start is (600 - 150)
                // / 50 + 1 = 10 lines; the loop then drops lines until the text fits or one line
                // is left. A zero or negative step means added lines add no height, so one line is
                // used.
                int oneLinePadding = measureNotificationText(null, captionStyle, fontFamily, title, text, 2) - oneLineHeight;
                if (oneLinePadding > 0) {
                    lineCount = Math.max(1, (videoHeight - oneLineHeight) / oneLinePadding + 1);
                    while (lineCount > 1) {
                        if (!(measureNotificationText(null, captionStyle, fontFamily, title, text, lineCount) > videoHeight)) {
                            break;
                        }
                        lineCount -= 1;
                    }
                } else {
                    lineCount = 1;
                }
                calcHeight = measureNotificationText(null, captionStyle, fontFamily, title, text, lineCount);
            }
        }
        // The bitmap height is the content height plus 3dp, but no more than the larger of content
        // and target height. With content 100px, target 144px and 3dp at 9px, it is 109px; with
        // content 200px it stays 200px, so tall text is not cut off.
        captionStyle.videoHeight = Math.min(AppUtils.dpToPx(context, 3) + calcHeight, Math.max(calcHeight, videoHeight));
        Bitmap bitmap = Bitmap.createBitmap(videoWidth, captionStyle.videoHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This final pass draws onto the real canvas with the fitted settings, and the returned
        // bitmap holds that drawing.
        measureNotificationText(canvas, captionStyle, fontFamily, title, text, lineCount);
        return bitmap;
    }
}
