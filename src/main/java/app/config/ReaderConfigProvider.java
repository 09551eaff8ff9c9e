/*
 * Creates a new SettingsXmlHandler on each createHandler call and copies this provider's public
 * fields into it. The session fills both project fields and, when it is present, both settings
 * fields from its readerSettings. The book model, book document and prefix are passed straight
 * through, so they should be assigned before handlers are created.
 */
package app.config;

import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;

import app.parser.HandlerFactory;
import xml.XmlElementHandler;

public final class ReaderConfigProvider extends HandlerFactory {
    public ReaderSession source;
    public BookModel dataSource;
    public BookDocument loader;
    public String prefix = "";

    @Override
    public final XmlElementHandler createHandler() {
        SettingsXmlHandler settingsHandler = new SettingsXmlHandler();
        ReaderSession session = this.source;

        settingsHandler.projectInfo = session;
        settingsHandler.projectData = session;
        // With a null session, the two settings fields keep their default values instead of being
        // read from a null reference.
        if (session != null) {
            settingsHandler.appSettings = session.readerSettings;
        }
        if (session != null) {
            settingsHandler.projectSettings = session.readerSettings;
        }
        settingsHandler.currentBible = this.dataSource;
        settingsHandler.currentBook = this.loader;
        settingsHandler.appVersion = this.prefix;
        return settingsHandler;
    }
}
