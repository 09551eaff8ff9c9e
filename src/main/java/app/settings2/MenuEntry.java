/*
 * Plain data holder: four public fields, with no constructor logic or validation.
 */
package app.settings2;

import app.captions.ElementStyle;

public final class MenuEntry {
   public int order;
   public String label;
   public String name;
   public ElementStyle alignment;
}
