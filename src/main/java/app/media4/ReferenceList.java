package app.media4;

import java.util.ArrayList;

/**
 * Raw list of the Reference items of a media item or illustration.
 */
public final class ReferenceList extends ArrayList {
}
