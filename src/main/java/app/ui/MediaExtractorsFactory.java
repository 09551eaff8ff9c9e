/*
 * Answers many small media3 and AndroidX callback interfaces from one class, and the kind number
 * set at construction picks what each method does. The kinds used fall mostly into separate ranges
 * for each interface: 0 to 4 pad a view by window insets, 7 to 9 choose a fade curve, 13 picks a
 * reflective extractor constructor, 15 to 28 choose an extractor factory, and 19 also rejects ID3
 * frames. Most methods hand off to a media3 default or to a library factory. A kind a method does
 * not list falls to that method's default branch.
 */
package app.ui;

import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.DebugViewProvider;
import androidx.media3.common.FlagSet;
import androidx.media3.common.Player;
import androidx.media3.common.audio.DefaultGainProvider;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.amr.AmrExtractor;
import androidx.media3.extractor.flac.FlacExtractor;
import androidx.media3.extractor.flv.FlvExtractor;
import androidx.media3.extractor.metadata.id3.Id3Decoder;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.ogg.OggExtractor;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.Ac3Extractor;
import androidx.media3.extractor.ts.Ac4Extractor;
import androidx.media3.extractor.ts.AdtsExtractor;
import androidx.media3.extractor.ts.PsExtractor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

// One class serves several single-method callbacks; kind selects the behaviour.
public final class MediaExtractorsFactory implements OnApplyWindowInsetsListener, DebugViewProvider, ListenerSet.Event,
        DefaultGainProvider.FadeProvider, CacheKeyFactory, ListenerSet.IterationFinishedEvent,
        ExtractorsFactory, Id3Decoder.FramePredicate {
   /**
    * Fixed at construction; each interface method reads it separately, so the same value can mean
    * different things in different methods.
    */
   public final int kind;

   public MediaExtractorsFactory(int kind) {
      this.kind = kind;
   }

   /**
    * Kinds 0 and 1 set only the bottom padding, to the navigation bar height. Kind 2 and any
    * unlisted kind pad left, right and bottom by the system bars and keep the top. Kind 3 pads the
    * sides by the navigation bar. Every branch returns the insets unconsumed.
    */
   public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
      switch(this.kind) {
      case 0: {
         Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
         view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), insets.bottom);
         return windowInsets;
      }
      case 1: {
         Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
         view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), insets.bottom);
         return windowInsets;
      }
      case 2: {
         Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
         view.setPadding(insets.left, view.getPaddingTop(), insets.right, insets.bottom);
         return windowInsets;
      }
      case 3: {
         Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
         // Top and bottom padding are forced to 0 here, which overwrites any padding the view
         // already had.
         view.setPadding(insets.left, 0, insets.right, 0);
         return windowInsets;
      }
      default: {
         Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
         view.setPadding(insets.left, view.getPaddingTop(), insets.right, insets.bottom);
         return windowInsets;
      }
      }
   }

   /**
    * Each call returns a new array from the chosen library factory, and kind 15 returns the empty
    * factory's result. Kinds 19 and 22, and any unlisted kind, get the program-stream (PS)
    * extractor.
    */
   public Extractor[] createExtractors() {
      switch(this.kind) {
      case 15:
         return ExtractorsFactory.EMPTY.createExtractors();
      case 16:
         return AmrExtractor.FACTORY.createExtractors();
      case 17:
         return FlacExtractor.FACTORY.createExtractors();
      case 18:
         return FlvExtractor.FACTORY.createExtractors();
      case 19:
      case 22:
      default:
         return PsExtractor.FACTORY.createExtractors();
      case 20:
         return MatroskaExtractor.FACTORY.createExtractors();
      case 21:
         return Mp3Extractor.FACTORY.createExtractors();
      case 23:
         return FragmentedMp4Extractor.FACTORY.createExtractors();
      case 24:
         return Mp4Extractor.FACTORY.createExtractors();
      case 25:
         return OggExtractor.FACTORY.createExtractors();
      case 26:
         return Ac3Extractor.FACTORY.createExtractors();
      case 27:
         return Ac4Extractor.FACTORY.createExtractors();
      case 28:
         return AdtsExtractor.FACTORY.createExtractors();
      }
   }

   /**
    * Kinds 7, 8 and 9 each pick their own fade curve, and every other kind fades in linearly.
    */
   public float getGainFactorAt(long sampleTimeUs, long fadeDurationUs) {
      float gain;
      switch(this.kind) {
      case 7:
         gain = DefaultGainProvider.FADE_OUT_EQUAL_POWER.getGainFactorAt(sampleTimeUs, fadeDurationUs);
         break;
      case 8:
         gain = DefaultGainProvider.FADE_IN_EQUAL_POWER.getGainFactorAt(sampleTimeUs, fadeDurationUs);
         break;
      case 9:
         gain = DefaultGainProvider.FADE_OUT_LINEAR.getGainFactorAt(sampleTimeUs, fadeDurationUs);
         break;
      default:
         gain = DefaultGainProvider.FADE_IN_LINEAR.getGainFactorAt(sampleTimeUs, fadeDurationUs);
      }

      return gain;
   }

   /**
    * The overrides below only call the ExtractorsFactory defaults and ignore kind.
    */
   public ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory subtitleParserFactory) {
      return ExtractorsFactory.super.setSubtitleParserFactory(subtitleParserFactory);
   }

   public Extractor[] createExtractors(Uri uri, Map responseHeaders) {
      return ExtractorsFactory.super.createExtractors(uri, responseHeaders);
   }

   /**
    * Uses media3's default cache key whatever the kind.
    */
   public String buildCacheKey(DataSpec dataSpec) {
      return CacheKeyFactory.DEFAULT.buildCacheKey(dataSpec);
   }

   /**
    * For every kind this calls onRenderedFirstFrame, so the listener must be a Player.Listener.
    */
   public void invoke(Object listener) {
      ((Player.Listener)listener).onRenderedFirstFrame();
   }

   /**
    * Ignores kind. Nothing is done once an iteration of the analytics listeners has finished.
    */
   public void invoke(Object listener, FlagSet flags) {
   }

   public ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean enabled) {
      return ExtractorsFactory.super.experimentalSetTextTrackTranscodingEnabled(enabled);
   }

   /**
    * Kind 19 rejects every frame. For ID3 v2.2 the fourth id is not checked, so any frame named
    * COM or MLL is kept; in v2.3 "COMM" is kept and "COMR" is not.
    */
   public boolean evaluate(int majorVersion, int id0, int id1, int id2, int id3) {
      boolean result;
      switch(this.kind) {
      case 19:
         result = Id3Decoder.NO_FRAMES_PREDICATE.evaluate(majorVersion, id0, id1, id2, id3);
         break;
      default:
         // Only comment (COMM) and MPEG location lookup table (MLLT) frames are kept; ID3 v2.2
         // names them COM and MLL.
         result = (id0 == 'C' && id1 == 'O' && id2 == 'M' && (id3 == 'M' || majorVersion == 2))
               || (id0 == 'M' && id1 == 'L' && id2 == 'L' && (id3 == 'T' || majorVersion == 2));
      }

      return result;
   }

   public ExtractorsFactory experimentalSetCodecsToParseWithinGopSampleDependencies(int codecFlags) {
      return ExtractorsFactory.super.experimentalSetCodecsToParseWithinGopSampleDependencies(codecFlags);
   }

   /**
    * Kind 13 looks up the FLAC extension's extractor and every other kind the MIDI extension's. The
    * checked reflection exceptions are passed up to the caller.
    */
   public Constructor getConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
      Constructor constructor;
      switch(this.kind) {
      case 13:
         // The FLAC extractor is found by its constructor with one int parameter, and the MIDI one
         // by its no-argument constructor. Class.forName throws ClassNotFoundException when that
         // extension is not on the classpath.
         constructor = Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(Extractor.class).getConstructor(int.class);
         break;
      default:
         constructor = Class.forName("androidx.media3.decoder.midi.MidiExtractor").asSubclass(Extractor.class).getConstructor();
      }

      return constructor;
   }

   /**
    * Hands off to DebugViewProvider.NONE for every kind.
    */
   public SurfaceView getDebugPreviewSurfaceView(int width, int height) {
      return DebugViewProvider.NONE.getDebugPreviewSurfaceView(width, height);
   }
}
