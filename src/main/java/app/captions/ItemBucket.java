/*
 * Mutable holder for a raw ArrayList of items, null until assigned.
 */
package app.captions;

import java.util.ArrayList;

public final class ItemBucket
{
    public ArrayList items;
}
