/*
 * Answers each external entity lookup with an empty source, whatever the public or system id.
 */
package xml;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Prevents external entity resolution (XXE protection).
 */
public final class EmptyEntityResolver implements EntityResolver {
    
    @Override
    public final InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
