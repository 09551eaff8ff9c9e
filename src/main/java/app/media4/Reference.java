package app.media4;

/**
 * One passage that a media item or illustration is shown at; HtmlRenderer tests each against the
 * chapter it renders.
 */
public final class Reference {
}
