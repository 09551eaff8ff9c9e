package app.markup.xml;

import parser.HandlerProvider;

import xml.XmlElementHandler;

public final class VerseHandlerFactory extends HandlerProvider {
    public VerseXmlHandler handler;
    public int capacity;

    /*
    * Creates a verse handler with the configured capacity.
     */
    @Override
    public final XmlElementHandler createHandler() {
        // Makes a new handler on each call and keeps only the latest one. capacity must be set
        // before this is called.
        handler = new VerseXmlHandler(this.capacity);
        return handler;
    }
}
