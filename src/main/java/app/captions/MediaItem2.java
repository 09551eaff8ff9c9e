package app.captions;

import app.util.BooleanHolder;
import app.util3.StringUtils;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaItem2 {
  public String fileName;
  // basic media info
  public String title;
  public String description;
  public long size;
  public String typeCode = "";
  public String mimeType;
  public Date modifiedDate;
  public String sourceUrl = null;

  // runtime properties
  public int priority = 100;
  public long timestamp = 0;
  public boolean selected = false;

  // code cache
  public String cachedCode = null;

  // helper for extracting codes from filenames
  public static final Pattern CODE_PATTERN = Pattern.compile(
    "[A-Z0-9]{6}[CONPS][12]DA(16|-opus16)?",
    Pattern.CASE_INSENSITIVE
  );

  public final ResourceType getType() {
    ResourceType type = ResourceType.NONE;
    if (!typeCode.isEmpty()) {
      // Only the first character is looked up, against the one-letter codes in
      // ResourceType.LOOKUP. An unrecognised character gives null, while an empty typeCode gives
      // NONE.
      final String code = typeCode.substring(0, 1);
      if (code != null) {
        type = (ResourceType) ResourceType.LOOKUP.get(code);
      }
    }
    return type;
  }

  public final String extractCode() {
    // Only a found code is served from the cache; a miss stores null, so the file name is
    // rescanned on every call.
    if (cachedCode != null) {
      return cachedCode;
    }
    String result = null;
    final String baseName = StringUtils.getBaseName(fileName);
    final Matcher matcher = CODE_PATTERN.matcher(baseName);
    if (matcher.find()) {
      result = matcher.group(0);
    }
    cachedCode = result;
    return result;
  }

  /**
   * True when the item's audio is on the device: shipped in the assets or downloaded (selected, as
   * the Downloads screen and AudioDownloadManager mark it). The Downloads screen counts these
   * against the items that name a file.
   */
  public final boolean hasAudio() {
    return selected;
  }

  public final void markWebm(BooleanHolder webm) {
    // mark if the file is webm
    try {
      final String extension = StringUtils.getExtension(fileName);
      if (extension.equalsIgnoreCase("webm")) {
        ((boolean[]) webm.value)[0] = true;
      }
    } catch (Exception e) {
      // Any failure, such as a missing file name, is printed and otherwise ignored.
      e.printStackTrace();
    }
  }

}
