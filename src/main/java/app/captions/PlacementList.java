/*
 * List of PlacementItem entries. addPlacement resets an item's inherited fields to defaults with
 * an empty path, stores the edge and anchor, appends the item and returns it.
 */
package app.captions;

import java.util.ArrayList;

public final class PlacementList extends ArrayList {

  public int width = 0;
  public int height = 0;

  public PlacementList() {
    super();
  }

  public final PlacementItem addPlacement(Edge edge, Orientation anchor) {
    final PlacementItem child = new PlacementItem();
    child.mode = ZoomMode.DEFAULT;
    child.alignment = ResizingMode.DEFAULT;
    child.fontSize = 0;
    child.path = "";
    child.pageCount = 0;
    child.currentPage = 0;
    child.edge = edge;
    child.anchor = anchor;
    this.add(child);
    return child;
  }

}
