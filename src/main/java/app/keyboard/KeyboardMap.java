package app.keyboard;

import lang.ResourceRegistry;

import java.util.HashMap;

/**
 * Raw HashMap, so keys and values carry no declared type.
 */
public class KeyboardMap extends HashMap {

    public KeyboardMap() {
        // Touches the label lookup so FieldType is initialised before use.
        HashMap labels = FieldType.byLabel;
        new ResourceRegistry();
    }
}
