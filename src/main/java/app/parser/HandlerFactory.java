package app.parser;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import android.util.Log;

import xml.EmptyEntityResolver;
import xml.XmlElementHandler;

/**
 * Runs a SAX parse of input (or of a string) through the handler that createHandler builds.
 * Errors are logged and not thrown, so the handler's target may be left partly filled.
 */
public abstract class HandlerFactory {
    public InputStream input;

    public abstract XmlElementHandler createHandler();

    public final void parse() {
        parse(new InputSource(this.input));
    }

    public final void parse(String text) {
        parse(new InputSource(new StringReader(text)));
    }

    private void parse(InputSource source) {
        XmlElementHandler handler = createHandler();
        try {
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            reader.setEntityResolver(new EmptyEntityResolver());
            reader.setContentHandler(handler);
            reader.parse(source);
        } catch (Exception e) {
            Log.e("AB-XmlParser", "XML parse failed: " + e.getMessage());
        }
    }
}
