package app.feed2;

import app.annotation.AnnotationXmlHandler;
import app.annotations.AnnotationList;
import app.contents.ContentsXmlHandler;
import app.feed.ChapterShareManager;
import app.history.HistoryList;
import app.history.HistoryParser;
import app.parser.HandlerFactory;
import xml.XmlElementHandler;

/**
 * kind selects the handler built and the type source must have. Kinds 0 and 1 both build a
 * FeedSaxHandler, 0 with a Channel and 1 with an AnnotationList. Any other value, negatives
 * included, builds a HistoryParser.
 */
public final class ParserFactory extends HandlerFactory {

    public Object source;

    public final int kind;

    public ParserFactory(int i) {
        this.kind = i;
    }

    /**
     * source must be set to the matching type before this is called, or the cast throws
     * ClassCastException. The handler fills that same object, not a copy.
     */
    @Override
    public final XmlElementHandler createHandler() {
        switch (this.kind) {
            case 0:
                FeedSaxHandler feedSaxHandler = new FeedSaxHandler(0);
                feedSaxHandler.feed = (Channel) this.source;
                return feedSaxHandler;
            case 1:
                FeedSaxHandler feedSaxHandler2 = new FeedSaxHandler(1);
                feedSaxHandler2.feed = (AnnotationList) this.source;
                return feedSaxHandler2;
            case 2:
                AnnotationXmlHandler annotationXmlHandler = new AnnotationXmlHandler();
                annotationXmlHandler.annotations = (AnnotationList) this.source;
                return annotationXmlHandler;
            case 3:
                ContentsXmlHandler contentsXmlHandler = new ContentsXmlHandler();
                contentsXmlHandler.manager = (ChapterShareManager) this.source;
                return contentsXmlHandler;
            default:
                HistoryParser historyParser = new HistoryParser();
                historyParser.history = (HistoryList) this.source;
                return historyParser;
        }
    }
}
