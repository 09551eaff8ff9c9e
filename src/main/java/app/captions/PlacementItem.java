/*
 * Adds an Edge and an Orientation anchor to the inherited ReadingState fields.
 */
package app.captions;

public final class PlacementItem extends ReadingState {
  public Edge edge;
  public Orientation anchor;

  public PlacementItem() {
    super(0);
  }
}
