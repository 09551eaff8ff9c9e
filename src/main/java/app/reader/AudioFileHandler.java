/*
 * Plays two roles through the same three fields. Built with no arguments, it is a small
 * recursive-descent JSON reader: source holds the text, position is the read cursor, and owner
 * holds the root object so that a failed parse can return what it already filled in. parse resets
 * all three, then parseObject, parseString and parseValue move the cursor through nextChar,
 * peekChar, expect and skipWhitespace. Built with a MediaExportHandler, it instead answers media
 * item and load events: it hides the view's progress and starts downloads, encoding or video
 * composition through that handler.
 */
package app.reader;

import app.feed.TaggedCallback;
import app.feed.TextFormat;
import app.json.JsonArray;
import app.json.JsonObject;
import app.media.LoadCallback;
import app.media2.MediaItem2;
import app.network.AppUtils;
import app.reader2.PlaybackState;
import app.reader2.ScriptureReference;
import app.ui.DualDispatchRunnable;
import app.ui.MessageInfo;
import app.ui4.FileManager;
import app.ui5.ItemActionListener;
import app.util3.StringUtils;
import app.util3.Translator;
import app.video.ComposeRequest;
import app.video.SlideImage;
import app.media3.MediaComposer;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AudioFileHandler implements ItemActionListener, LoadCallback {
    /**
     * In the listener role this is the MediaExportHandler whose view and controller the callbacks
     * use. In the parser role it is the root JsonObject of the current parse, or null before
     * parseObject(true) runs.
     */
    public Object owner;
    /**
     * Holds the JSON text being read, the audio file path that onSuccess reads, or the
     * PlaybackState that onItemPlayed reads. Each use casts it, so the wrong kind fails with
     * ClassCastException.
     */
    public Object source;
    /**
     * In the parser role this is the index of the next unread char, from 0 up to the text length.
     * In the listener role it is an integer forwarded to startEncoding or to DownloadedFileSaver.
     */
    public int position;

    /**
     * Reports a missing audio file. It hides progress, then shows the translated
     * Audio_File_Not_Found text with its %filename% placeholder replaced by the item's file name.
     * If the translation is blank, no message is shown.
     */
    @Override public void onItemClicked(MediaItem2 mediaItem2) {
        MediaExportHandler mediaExportHandler = (MediaExportHandler) this.owner;
        ((AudioView) mediaExportHandler.source).hideProgress();
        BaseReaderFragment baseReaderFragment = (BaseReaderFragment) mediaExportHandler.controller;
        String fileName = StringUtils.getFileName(mediaItem2.settings.fileName);
        String translation = Translator.INSTANCE.translate("Audio_File_Not_Found");
        if (StringUtils.isNotBlank(translation)) {
            baseReaderFragment.showMessageOnUi(translation.replace("%filename%", fileName));
        }
    }

    /**
     * A long click is handled exactly like a move.
     */
    @Override // app.ui5.ItemActionListener
    public void onItemLongClicked(MediaItem2 mediaItem2) {
        onItemMoved(mediaItem2);
    }


    /**
     * Space, newline, tab, carriage return, form feed and the byte order mark U+FEFF all count as
     * whitespace, so a BOM at the start or between tokens is skipped like a space.
     */
    public static boolean isWhitespace(char c) {
        return c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f' || c == '\ufeff';
    }

    public AudioFileHandler(MediaExportHandler owner, Object source, int position) {
        this.owner = owner;
        this.source = source;
        this.position = position;
    }

    /**
     * Parser-role constructor: the text is empty and the cursor is at 0, so peekChar returns 0
     * until parse supplies real text.
     */
    public AudioFileHandler() {
        this.source = "";
        this.position = 0;
    }

    /**
     * Consumes one char whatever it is, and the cursor has already moved past it when the error is
     * built. For example, reading {"a" 1} while expecting ':' takes the '1' at index 5 and reports
     * 6. At the end of text, nextChar throws first with its own message.
     */
    public void expect(char c) {
        if (nextChar() == c) {
            return;
        }
        throw new IllegalStateException("'" + c + "' expected at " + this.position);
    }

    /**
     * A load failure only clears progress; no message is shown.
     */
    @Override // app.media.LoadCallback
    public void onFailure() {
        ((AudioView) ((MediaExportHandler) this.owner).source).hideProgress();
    }

    @Override // app.media.LoadCallback
    public void onProgress(int i) {
    }

    /**
     * Hides progress and attaches a TaggedCallback for this handler to the item first, so the
     * callback is set even when nothing further happens. Without a context nothing more is done.
     * Without network, only the connect message is shown. With network, the download starts at
     * once when shouldDownloadAudio is true; otherwise a dialog asks first.
     */
    @Override // app.ui5.ItemActionListener
    public void onItemMoved(MediaItem2 mediaItem2) {
        MediaExportHandler mediaExportHandler = (MediaExportHandler) this.owner;
        AudioView audioView = (AudioView) mediaExportHandler.source;
        audioView.hideProgress();
        mediaItem2.source = new TaggedCallback(18, this, mediaItem2, false);
        BaseReaderFragment baseReaderFragment = (BaseReaderFragment) mediaExportHandler.controller;
        if (baseReaderFragment.getContext() != null) {
            if (FileManager.isNetworkAvailable(baseReaderFragment.requireContext())) {
                if (baseReaderFragment.shouldDownloadAudio()) {
                    mediaExportHandler.prepareTask();
                    return;
                }
                String string = audioView.getString("Audio_Download_Title");
                String string2 = audioView.getString("Audio_Download_Confirm");
                // Mode 1 makes the dialog's YES button call prepareTask and any other button hide
                // progress again.
                DownloadDialogListener downloadDialogListener = new DownloadDialogListener(mediaExportHandler, 1);
                MessageInfo messageInfo = new MessageInfo(string, string2);
                messageInfo.useDefaultButtons();
                messageInfo.listener = downloadDialogListener;
                audioView.showDialog(messageInfo);
                return;
            }
            audioView.showMessage(audioView.getString("Audio_Download_Connect"));
        }
    }

    /**
     * Stops at the end of text as well as at the first non-whitespace char, so the cursor never
     * passes the length.
     */
    public void skipWhitespace() {
        while (this.position < ((String) this.source).length() && isWhitespace(((String) this.source).charAt(this.position))) {
            this.position++;
        }
    }

    /**
     * Returns the char under the cursor and advances by one. Running off the end throws, which is
     * how unterminated strings, objects and arrays end a parse.
     */
    public char nextChar() {
        if (this.position < ((String) this.source).length()) {
            String str = (String) this.source;
            int i = this.position;
            this.position = i + 1;
            return str.charAt(i);
        }
        throw new IllegalStateException("Unexpected end of text");
    }

    /**
     * Returns null for null text, or when the first non-whitespace char is not '{'. That includes
     * empty or all-whitespace text, because peekChar then gives 0. Any IllegalStateException from
     * the recursive parse is caught and the partly filled root is returned. For {"a":1,"b" the
     * root already maps a to "1" when expect(':') hits the end, so that object comes back.
     */
    public JsonObject parse(String str) {
        boolean z;
        if (str == null) {
            return null;
        }
        // State is reset so one instance can read several texts in turn, each from index 0.
        this.source = str;
        this.position = 0;
        this.owner = null;
        skipWhitespace();
        if (peekChar() != '{') {
            return null;
        }
        try {
            z = true;
            // Passing true makes parseObject store the root in owner before reading, which the
            // catch below relies on.
            return parseObject(z);
        } catch (IllegalStateException unused) {
            // Return whatever was parsed before the error
            return (JsonObject) this.owner;
        }
    }

    /**
     * Looks at the char under the cursor without moving. It returns char 0 at the end of text,
     * which matches none of the delimiters that callers test for.
     */
    public char peekChar() {
        return this.position < ((String) this.source).length() ? ((String) this.source).charAt(this.position) : (char) 0;
    }

    /**
     * Reads '{', then key:value pairs separated by commas, up to '}'. Only the root call passes
     * true and records itself in owner; nested objects come from parseValue with false, so a
     * failure deep inside still returns the root. A comma just before '}' fails, because the next
     * pass expects a quoted key.
     */
    public JsonObject parseObject(boolean z) {
        JsonObject jsonObject = new JsonObject();
        if (z) {
            this.owner = jsonObject;
        }
        expect('{');
        skipWhitespace();
        // An empty {} is returned at once; otherwise the loop below would demand a key.
        if (peekChar() == '}') {
            this.position++;
            return jsonObject;
        }
        boolean z2 = false;
        while (!z2) {
            skipWhitespace();
            String parseString = parseString();
            skipWhitespace();
            expect(':');
            skipWhitespace();
            // Values are strings, JsonArray, nested JsonObject or null. Numbers and booleans stay
            // as their text, so 12 is stored as "12".
            jsonObject.map.put(parseString, parseValue());
            skipWhitespace();
            // Any char other than ',' or '}' after a value ends the parse, as with the missing
            // comma in {"a":1 "b":2}.
            char nextChar = nextChar();
            if (nextChar == '}') {
                z2 = true;
            } else if (nextChar != ',') {
                throw new IllegalStateException(TextFormat.format(this.position, "',' or '}' expected at "));
            }
        }
        return jsonObject;
    }

    /**
     * Reads from the opening quote and returns the content without quotes. An escaped quote, slash
     * or backslash gives the char itself; b, f, n, r and t give their control chars. Any other
     * escaped char keeps its backslash, so backslash followed by x stays as those two chars. Raw
     * chars, including line breaks, are copied unchanged.
     */
    public String parseString() {
        StringBuilder sb = new StringBuilder();
        expect('\"');
        boolean z = false;
        while (!z) {
            char nextChar = nextChar();
            if (nextChar == '\"') {
                z = true;
            } else if (nextChar == '\\') {
                char nextChar2 = nextChar();
                if (nextChar2 != '\"' && nextChar2 != '/' && nextChar2 != '\\') {
                    if (nextChar2 == 'b') {
                        sb.append('\b');
                    } else if (nextChar2 == 'f') {
                        sb.append('\f');
                    } else if (nextChar2 == 'n') {
                        sb.append('\n');
                    } else if (nextChar2 == 'r') {
                        sb.append('\r');
                    } else if (nextChar2 == 't') {
                        sb.append('\t');
                    } else if (nextChar2 == 'u') {
                        // The backslash-u escape needs four more chars, read as a hex number and
                        // cast to one char, so 00e9 gives char value 0xE9. A surrogate pair
                        // arrives as two escapes, and the two chars appended form the same UTF-16
                        // text.
                        if (this.position + 4 <= ((String) this.source).length()) {
                            String substring = ((String) this.source).substring(this.position, this.position + 4);
                            this.position += 4;
                            try {
                                sb.append((char) Integer.parseInt(substring, 16));
                            } catch (NumberFormatException unused) {
                                throw new IllegalStateException(TextFormat.format(this.position, "Invalid unicode escape at "));
                            }
                        } else {
                            throw new IllegalStateException(TextFormat.format(this.position, "Unicode escape cut short at "));
                        }
                    } else {
                        sb.append('\\').append(nextChar2);
                    }
                } else {
                    sb.append(nextChar2);
                }
            } else {
                sb.append(nextChar);
            }
        }
        return sb.toString();
    }

    /**
     * Chooses the value kind from the next char: '{' gives a nested object, '[' an array, a quote
     * a string, and anything else an unquoted literal. Arrays use the same comma loop as objects
     * and recurse through parseValue for each element, so arrays and objects nest inside each
     * other.
     */
    public Object parseValue() {
        char peekChar = peekChar();
        if (peekChar == '{') {
            return parseObject(false);
        }
        if (peekChar == '[') {
            JsonArray jsonArray = new JsonArray();
            expect('[');
            skipWhitespace();
            // An empty [] returns at once. A trailing comma, as in [1,], fails because the next
            // element sees ']' and reads an empty literal.
            if (peekChar() == ']') {
                this.position++;
                return jsonArray;
            }
            boolean z2 = false;
            while (!z2) {
                skipWhitespace();
                jsonArray.add(parseValue());
                skipWhitespace();
                char nextChar = nextChar();
                if (nextChar == ']') {
                    z2 = true;
                } else if (nextChar != ',') {
                    throw new IllegalStateException(TextFormat.format(this.position, "',' or ']' expected at "));
                }
            }
            return jsonArray;
        } else if (peekChar == '\"') {
            return parseString();
        } else {
            // Unquoted literal: read up to the next delimiter or whitespace
            int i = this.position;
            while (this.position < ((String) this.source).length()) {
                char charAt = ((String) this.source).charAt(this.position);
                if (charAt != ',' && charAt != '}' && charAt != ']' && charAt != ':' && charAt != '\"' && !isWhitespace(charAt)) {
                    this.position++;
                } else {
                    break;
                }
            }
            String substring = ((String) this.source).substring(i, this.position);
            // An empty literal means the cursor sat on a delimiter or at the end, as in {"a":} or
            // {"a":,}.
            if (substring.isEmpty()) {
                throw new IllegalStateException(TextFormat.format(this.position, "Value expected at "));
            }
            // Only the exact text null becomes Java null. Any other run of chars, such as true,
            // -1.5e3 or abc, is returned as its text.
            return substring.equals("null") ? null : substring;
        }
    }

    /**
     * Runs after the audio at source has loaded. Only when image.jpg exists in the fragment's temp
     * media dir does it build an mp4 request from that audio plus the image as one slide.
     * DownloadedFileSaver, given position as its request code, handles the finished file. If the
     * image is missing nothing happens, and progress is left as it was.
     */
    @Override // app.media.LoadCallback
    public void onSuccess() {
        MediaExportHandler mediaExportHandler = (MediaExportHandler) this.owner;
        String str = (String) this.source;
        int i = this.position;
        BaseReaderFragment baseReaderFragment = (BaseReaderFragment) mediaExportHandler.controller;
        String joinPath = AppUtils.joinPath(baseReaderFragment.getTempMediaDir(), "image.jpg");
        AudioView audioView = (AudioView) mediaExportHandler.source;
        if (audioView.fileExists(joinPath)) {
            ScriptureReference currentReference = audioView.getSession();
            String generateFileName = baseReaderFragment.generateFileName("mp4", currentReference);
            AppUtils.createDirectory(AppUtils.getParentDirectory(generateFileName));
            DownloadedFileSaver downloadedFileSaver = new DownloadedFileSaver(mediaExportHandler, currentReference, generateFileName, joinPath, i);
            baseReaderFragment.getCacheStore();
            ComposeRequest composeRequest = new ComposeRequest();
            composeRequest.audioPath = str;
            composeRequest.outputPath = generateFileName;
            AbstractCollection images = composeRequest.getImages();
            SlideImage slideImage = new SlideImage();
            slideImage.path = joinPath;
            slideImage.durationMs = 0;
            images.add(slideImage);
            MediaComposer composer = MediaComposer.INSTANCE;
            AppUtils.createDirectory(AppUtils.getParentDirectory(generateFileName));
            // Compose the video on a background thread
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The runnable, built with code 11, gets the request and the saver. Calling shutdown
            // right after lets this one task finish while refusing new ones, so the executor's
            // thread ends once composition does.
            executor.execute(new DualDispatchRunnable(composeRequest, downloadedFileSaver, 11));
            executor.shutdown();
        }
    }

    /**
     * Passes the item's mimeType with the PlaybackState in source and the position to
     * startEncoding. The cast needs an instance built with a PlaybackState, not the String that
     * onSuccess reads.
     */
    @Override // app.ui5.ItemActionListener
    public void onItemPlayed(MediaItem2 mediaItem2) {
        String fileId = mediaItem2.settings.mimeType;
        ((MediaExportHandler) this.owner).startEncoding((PlaybackState) this.source, fileId, this.position);
    }
}
