/*
 * Holds one playable entry: a group plus either caption settings, typed AUDIO, or a media4 item,
 * typed VIDEO. Each instance gets a number from a shared static counter. getLabel prefers the
 * media4 item's title over the settings' file name.
 */
package app.media2;

import app.captions.MediaType2;
import app.captions.ResourceEntry;
import app.media2.PlayerSlot;
import app.reader2.BookDocument;
import app.ui5.CompletionListener;

public final class MediaItem2
{
  /**
   * Shared by all instances; each constructor reads it and then increments it, so ids start at 1
   * and rise by one per object made.
   */
  public static int nextId = 1;
  public final int id;
  public BookDocument info;
  public final ResourceEntry group;
  public app.captions.MediaItem2 settings;
  public app.media4.MediaItem2 item;
  public boolean enabled = false;
  public PlayerSlot exception;
  /**
   * Only the constructor that takes a media4 item changes this to VIDEO.
   */
  public MediaType2 type = MediaType2.AUDIO;

  public CompletionListener source;

  public MediaItem2
    (ResourceEntry group, app.captions.MediaItem2 settings)
  {
    super();
    this.group = group;
    this.settings = settings;
    this.id = nextId++;
  }

  public MediaItem2
    (BookDocument info,
     ResourceEntry group, app.captions.MediaItem2 settings)
  {
    super();
    this.group = group;
    this.settings = settings;
    this.id = nextId++;
    this.info = info;
    this.type = MediaType2.AUDIO;
  }

  public MediaItem2
    (BookDocument info,
     ResourceEntry group, app.captions.MediaItem2 settings,
     CompletionListener source)
  {
    super();
    this.group = group;
    this.settings = settings;
    this.id = nextId++;
    this.info = info;
    this.type = MediaType2.AUDIO;
    this.source = source;
  }

  public MediaItem2
    (ResourceEntry group, app.media4.MediaItem2 item)
  {
    super();
    this.group = group;
    this.item = item;
    this.id = nextId++;
    this.type = MediaType2.VIDEO;
  }

  public final String getLabel()
  {
    if (this.item != null) {
      return this.item.title;
    }
    // Reached whenever item is null, which is the case for the three settings-based constructors.
    return this.settings.fileName;
  }
}
