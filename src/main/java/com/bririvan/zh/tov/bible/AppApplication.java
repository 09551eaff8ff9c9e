/*
 * Application object that owns the app's process-wide helpers and hands them to activities and
 * fragments. onCreate runs initializeApp first, which creates the asset-listing cache, the pending
 * set and the schedule. It then builds one ReaderSession, used as both appState and sharedState,
 * plus the other holders. Most getters create their object on the first call and keep it in a
 * public field, so later calls get the same instance. The AI getters read the assistant settings
 * from sharedState, so they need onCreate to have run, and getOpenAiManager also saves a lasting
 * user name through getSharedPrefs.
 */
package com.bririvan.zh.tov.bible;

import app.analytics.AnalyticsTracker;
import app.assistant.AssistantManager;
import app.feed.CallbackAdapter;
import app.feed.TaggedCallback;
import app.main.DataManager;
import app.media.PlaybackHolder;
import app.media2.PlayerPool;
import app.network.AppStorage;
import app.network.AppUtils;
import app.notifications.ReminderNotificationHelper;
import app.notification.BaseNotificationBuilder;
import app.plan.Schedule;
import app.reader.MediaQuizManager;
import app.reader2.ReaderSession;
import app.render.ContentRenderer;
import app.captions.SettingsHolder;
import app.util3.StringUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import androidx.fragment.app.FragmentActivity;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.gson.internal.e;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.anthropic.AnthropicManager;
import org.renvaren.app.lib.common.ai.gloo.GlooManager;
import org.renvaren.app.lib.common.ai.openai.OpenAIManager;

public class AppApplication extends MultiDexApplication {
    public ReminderNotificationHelper webCache;
    public AppStorage prefsWrapper;
    public ContentRenderer settingsHolder;
    public SettingsHolder cacheHolder;
    public ContentRenderer networkHolder;
    public e jsonHelper;
    public ReaderSession appState;
    public ReaderSession sharedState;
    public CallbackAdapter sessionClient;
    public TaggedCallback lifecycle;
    public PlayerPool logger;
    public DataManager speechHolder;
    public MediaQuizManager miscHolder;
    public OpenAIManager openAiManager;
    public AnthropicManager anthropicManager;
    public GlooManager glooManager;
    public Schedule eventBus;
    /**
     * Maps an asset directory to the file names AssetManager.list returned for it. hasAsset fills
     * it lazily, and initializeApp creates it, so it is null before onCreate.
     */
    public HashMap assetListCache;
    public e typeAdapters;
    public PlaybackHolder sessionStore;
    public final AnalyticsTracker analyticsTracker = new AnalyticsTracker();

    @Override
    public final void attachBaseContext(Context context) {
        // MultiDex.install has to run here, before code in secondary dex files is loaded; super
        // runs first so the base context exists for the install.
        super.attachBaseContext(context);
        MultiDex.install(this);
    }

    /**
     * Builds a web view for the given activity with its state fields reset: no listener,
     * auto-loading on, not yet loaded, no saved position (-1) and not paused. Pinch zoom is on
     * while the on-screen zoom buttons stay hidden, and applySettings runs after these values are
     * set.
     */
    public static CustomisedWebView createWebView(FragmentActivity fragmentActivity, int backgroundColor) {
        CustomisedWebView customisedWebView = new CustomisedWebView(fragmentActivity);
        customisedWebView.listener = null;
        customisedWebView.autoLoad = true;
        customisedWebView.loaded = false;
        customisedWebView.lastPosition = -1;
        customisedWebView.paused = false;
        customisedWebView.getSettings().setBuiltInZoomControls(true);
        customisedWebView.getSettings().setDisplayZoomControls(false);
        customisedWebView.applySettings();
        customisedWebView.setBackgroundColor(backgroundColor);
        return customisedWebView;
    }

    /**
     * Picks the manager for the first enabled assistant provider. Anthropic and Gloo each get
     * their own cached manager; any other service, or no enabled provider, falls back to the
     * OpenAI manager. A cached manager keeps the provider that was enabled at first use. Example:
     * with Gloo enabled first, the first call creates glooManager and every later call returns
     * that same object.
     */
    public final AIManager getAiManager() {
        AIProvider firstEnabledProvider = this.sharedState.getAssistant().providers.getFirstEnabledProvider();
        if (firstEnabledProvider != null) {
            switch (firstEnabledProvider.getProviderService()) {
                case ANTHROPIC:
                    if (this.anthropicManager == null) {
                        AssistantManager anthropicConfig = this.sharedState.getAssistant();
                        this.anthropicManager = new AnthropicManager(anthropicConfig.providers.getFirstEnabledProvider());
                    }
                    return this.anthropicManager;
                case GLOO:
                    if (this.glooManager == null) {
                        AssistantManager glooConfig = this.sharedState.getAssistant();
                        this.glooManager = new GlooManager(glooConfig.providers.getFirstEnabledProvider());
                    }
                    return this.glooManager;
            }
        }
        return getOpenAiManager();
    }

    /**
     * Returns the class of the first activity declared in this package whose fully qualified name
     * contains namePart, or null when none matches or the lookup fails. Flag 1 is
     * PackageManager.GET_ACTIVITIES, which fills the activities array. The match is a plain
     * substring test, so "Main" matches com.bririvan.zh.tov.bible.AppMainActivity, and the first
     * listed match wins.
     */
    public final Class findActivityClass(String namePart) {
        try {
            for (ActivityInfo activityInfo : getPackageManager().getPackageInfo(getPackageName(), 1).activities) {
                String activityName = activityInfo.name;
                if (activityName.contains(namePart)) {
                    return Class.forName(activityName);
                }
            }
            return null;
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Creates the adapter on the first call and returns that same instance afterwards.
     */
    public final CallbackAdapter getSessionClient() {
        if (this.sessionClient == null) {
            this.sessionClient = new CallbackAdapter(6, false);
        }
        return this.sessionClient;
    }

    /**
     * Creates the reminder helper on the first call, bound to this context and sharedState, and
     * returns it as its base builder type; sharedState must already be set by onCreate.
     */
    public final BaseNotificationBuilder getWebCache() {
        if (this.webCache == null) {
            this.webCache = new ReminderNotificationHelper(this, this.sharedState);
        }
        return this.webCache;
    }

    /**
     * Builds the OpenAI manager once and gives it a user name that survives restarts. The name is
     * read from the "assistant-user" preference; when it is blank, a random name is generated and
     * saved. Example: on first launch the preference is empty, so a name is generated and stored,
     * and every later launch reuses it. apply updates the in-memory preferences at once and writes
     * to disk in the background.
     */
    public final OpenAIManager getOpenAiManager() {
        if (this.openAiManager == null) {
            AssistantManager assistantConfig = this.sharedState.getAssistant();
            this.openAiManager = new OpenAIManager(assistantConfig.providers.getFirstEnabledProvider());
            AppStorage sharedPrefs = (AppStorage) getSharedPrefs();
            String userName = sharedPrefs.getString("assistant-user", "");
            if (StringUtils.isBlank(userName)) {
                userName = this.openAiManager.generateRandomUserName();
                SharedPreferences.Editor editor = sharedPrefs.preferences.edit();
                editor.putString("assistant-user", userName);
                editor.apply();
            }
            this.openAiManager.setUser(userName);
        }
        return this.openAiManager;
    }

    /**
     * Wraps the private (mode 0) preferences file named "pref" once and returns the same wrapper
     * on every later call.
     */
    public final AppStorage getSharedPrefs() {
        if (this.prefsWrapper == null) {
            SharedPreferences sharedPreferences = getSharedPreferences("pref", 0);
            this.prefsWrapper = new AppStorage(sharedPreferences);
        }
        return this.prefsWrapper;
    }

    /**
     * Creates the DataManager on the first call, with this application as its context, and reuses
     * it afterwards.
     */
    public final DataManager getSpeechHelper() {
        if (this.speechHolder == null) {
            this.speechHolder = new DataManager(this);
        }
        return this.speechHolder;
    }

    /**
     * Tells whether a file exists in the APK assets, taking either a bare asset path or one with
     * the asset URL prefix. Each directory is listed through AssetManager once and the result is
     * cached; a failed listing caches nothing, so the next call tries again. The name comparison
     * is exact and case-sensitive, and a blank path returns false.
     */
    public final boolean hasAsset(String path) {
        if (StringUtils.isNotBlank(path)) {
            // Removing the asset URL prefix leaves a path relative to the asset root, which is the
            // form AssetManager.list takes and the cache key uses.
            String directory = AppUtils.getParentDirectory(path).replace("file:///android_asset/", "");
            String fileName = StringUtils.getFileName(path);
            String[] fileNames = (String[]) this.assetListCache.get(directory);
            if (fileNames == null) {
                try {
                    AssetManager assets = getAssets();
                    if (assets != null) {
                        fileNames = assets.list(directory);
                        if (fileNames != null) {
                            this.assetListCache.put(directory, fileNames);
                        }
                    }
                } catch (IOException e) {
                }
            }
            // A directory that could not be listed counts as having no files, so the answer is
            // false.
            if (fileNames != null) {
                for (String name : fileNames) {
                    if (name.equals(fileName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs the base Application onCreate, then creates the collections and holders that later
     * calls depend on; hasAsset needs assetListCache to exist. cacheHolder is only created when it
     * is still null.
     */
    public final void initializeApp() {
        super.onCreate();
        this.pendingSet = new HashSet();
        this.assetListCache = new HashMap();
        this.eventBus = new Schedule(2);
        if (this.cacheHolder == null) {
            this.cacheHolder = new SettingsHolder(1);
        }
        this.cacheHolder.getClass();
    }

    @Override
    public final void onCreate() {
        // initializeApp goes first so the base onCreate and the caches are ready before the
        // session and the other holders are built.
        initializeApp();
        // appState and sharedState point to the same ReaderSession, so a change made through
        // either name shows through the other.
        this.appState = this.sharedState = new ReaderSession();
        this.networkHolder = new ContentRenderer(7);
        this.jsonHelper = new e(22);
        this.logger = new PlayerPool();
        this.lifecycle = new TaggedCallback(this);
    }

    /**
     * initializeApp replaces this with an empty set; it stays null until onCreate runs.
     */
    public HashSet pendingSet = null;
    public boolean enabled = false;
    public int startedCount = 0;
    public int stoppedCount = 0;
}
