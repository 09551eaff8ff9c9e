/*
 * Builds a new VerseXmlHandler sized by capacity on each createHandler call, and keeps the latest
 * one in handler so its collected blocks can be read afterwards.
 */
package app.markup.xml;

import app.parser.HandlerFactory;

import xml.XmlElementHandler;

public final class VerseHandlerFactory extends HandlerFactory {
    public VerseXmlHandler handler;
    public int capacity;

    /*
    * Creates a verse handler with the configured capacity.
     */
    @Override
    public final XmlElementHandler createHandler() {
        handler = new VerseXmlHandler(this.capacity);
        return handler;
    }
}
