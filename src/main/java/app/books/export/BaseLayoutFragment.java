/*
 * Holds up to three book slots for one pane layout mode, shows them as HTML in a web view, and
 * keeps them in step with that pane's saved items. loadSlotsFromState fills the slots from the
 * pane settings, and onWebViewReady takes a one-time snapshot of the slot ids before rendering
 * HTML from the subclass's buildHtml. hasChanged compares the current ids against that snapshot.
 * Tapping an "I-n" link opens a LayoutListDialog for slot n. setSlot and setCurrentSlot replace a
 * slot, run fillEmptySlots to clear repeats or conflicts, then re-render, and saveSlots writes the
 * non-null slots back to the pane.
 */
package app.books.export;

import app.reader.LayoutListener;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.renvaren.app.android.common.components.CustomisedWebView;

import app.assistant.ContentsRegistry;
import app.feed.CallbackAdapter;
import app.feed.TextFormat;
import app.html.PaneMode;
import app.main.BaseReaderActivity2;
import app.main.DataManager;
import app.plan.PlanWriter;
import app.ui.WebPageFragment;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.settings2.Pane;
import app.settings2.PanelEntry;
import app.util3.StringUtils;

public abstract class BaseLayoutFragment extends WebPageFragment {
   /**
    * Slots are addressed as indices 0, 1 and 2; null means the slot is empty.
    */
   public BookModel slotOne;
   public BookModel slotTwo;
   public BookModel slotThree;
   public LayoutListener layoutListener;
   /**
    * Ids of the three slots when first displayed, with "" for empty slots. It stays null until
    * onWebViewReady or hasChanged first runs and is never retaken after that.
    */
   public ArrayList initialSlots = null;

   /**
    * Subclasses render the page with the PlanWriter that onWebViewReady prepares, which already
    * has its asset base URL and planId set.
    */
   public abstract String buildHtml(PlanWriter planWriter);

   public abstract PaneMode getLayoutMode();

   /**
    * Default position used by setCurrentSlot; subclasses may return 1 or 2 to target another slot.
    */
   public int getCurrentSlot() {
      return 0;
   }

   /**
    * Any index other than 0 or 1, including negatives or values above 2, reads slot three.
    */
   public String getSlotBookId(int index) {
      BookModel book;
      if (index == 0) {
         book = this.slotOne;
      } else if (index == 1) {
         book = this.slotTwo;
      } else {
         book = this.slotThree;
      }

      // Empty slots map to "", so two empty slots compare equal in the snapshot and in hasChanged.
      return book != null ? book.getBookId() : "";
   }

   @Override
   public final void onWebViewReady() {
      CustomisedWebView webView = this.webView;
      webView.reset();
      webView.clear();
      // Slots must be loaded before the snapshot, or the snapshot would record empty ids instead
      // of the saved pane contents.
      this.loadSlotsFromState();
      // Only the first render sets the snapshot, so re-renders after setSlot keep comparing
      // against the state first shown.
      if (this.initialSlots == null) {
         ArrayList slots = new ArrayList();
         slots.add(this.getSlotBookId(0));
         slots.add(this.getSlotBookId(1));
         slots.add(this.getSlotBookId(2));
         this.initialSlots = slots;
      }

      DataManager dataManager = this.getPageCache();
      PlanWriter planWriter = new PlanWriter(dataManager.library, 1);
      dataManager.setAssetBaseUrl(planWriter);
      planWriter.planId = new CallbackAdapter(17, this);
      String htmlContent = this.buildHtml(planWriter);
      webView.loadHtml(htmlContent);
   }

   // Links of the form "I-<index>" open the selector for that slot.
   @Override
   public void onPageLoaded(String pageTitle) {
      // Example: a title ending in "/I-2" gives key "I-2", index 2 and slotThree. Other indices
      // get a null item, and the dialog then receives "" as the selected book.
      String key = StringUtils.lastPathSegment(pageTitle);
      if (key.startsWith("I-")) {
         int index = StringUtils.parseDigitsInt(key.substring(2));
         BookModel item;
         switch (index) {
            case 0:
               item = this.slotOne;
               break;
            case 1:
               item = this.slotTwo;
               break;
            case 2:
               item = this.slotThree;
               break;
            default:
               item = null;
         }

         LayoutListener listener = this.layoutListener;
         PaneMode mode = this.getLayoutMode();
         // The host must be a BaseReaderActivity2 as well as a LayoutListener; otherwise this cast
         // throws.
         BaseReaderActivity2 activity = (BaseReaderActivity2)listener;
         LayoutListDialog fragment = new LayoutListDialog();
         Bundle args = new Bundle();
         // The dialog gets the mode key, the slot index and that slot's current book id. It also
         // gets the activity's state and the activity itself as its listener.
         args.putString("layout-mode", mode.key);
         args.putInt("layout-item-index", index);
         args.putString("selected-book-collection", item != null ? item.getBookId() : "");
         fragment.setArguments(args);
         fragment.layoutBook = activity.getState();
         fragment.listener = activity;
         fragment.show(activity.getSupportFragmentManager().beginTransaction(), "Layout_Selector");
      }

   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // A host that is not a LayoutListener fails on attach with a clearer message. Non-activity
      // contexts leave layoutListener null.
      if (context instanceof Activity) {
         Activity activity = (Activity)context;

         try {
            this.layoutListener = (LayoutListener)activity;
         } catch (ClassCastException e) {
            throw new ClassCastException(TextFormat.concat(activity, " must implement OnLayoutListener"));
         }
      }

   }

   /**
    * Looks the book up again by id in the session, so a slot points at the session's current
    * instance. A null item, or one with a blank id, is returned unchanged.
    */
   public BookModel resolveItem(BookModel item) {
      if (item != null && StringUtils.isNotBlank(item.bookId)) {
         ReaderSession bookContext = this.getBookContext();
         String bookName = item.getBookId();
         BookModel resolved = bookContext.findBookByName(bookName);
         return resolved;
      } else {
         return item;
      }
   }

   /**
    * Example: a snapshot of ["a","b",""] and current ids of ["a","c",""] differ in the second
    * element, so the result is true. ArrayList.equals compares element by element.
    */
   public boolean hasChanged() {
      this.loadSlotsFromState();
      if (this.initialSlots == null) {
         ArrayList slots = new ArrayList();
         slots.add(this.getSlotBookId(0));
         slots.add(this.getSlotBookId(1));
         slots.add(this.getSlotBookId(2));
         this.initialSlots = slots;
      }

      ArrayList initialSlots = this.initialSlots;
      ArrayList slotIds = new ArrayList();
      slotIds.add(this.getSlotBookId(0));
      slotIds.add(this.getSlotBookId(1));
      slotIds.add(this.getSlotBookId(2));
      ArrayList<String> currentSlots = slotIds;
      if (!initialSlots.equals(currentSlots)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads the pane only while slotOne is null, so slots the user has already chosen are not
    * overwritten. With fewer than three pane entries, the remaining slots keep their current
    * values.
    */
   public void loadSlotsFromState() {
      ReaderSession repo = this.getBookContext();
      ContentsRegistry book = repo.readerSettings.panelModes.getPane(this.getLayoutMode()).items;
      if (this.slotOne == null) {
         if (!book.isEmpty()) {
            PanelEntry item = (PanelEntry)book.get(0);
            this.slotOne = this.getBookContext().findBookByName(item.name);
         }

         if (book.size() > 1) {
            PanelEntry item = (PanelEntry)book.get(1);
            this.slotTwo = this.getBookContext().findBookByName(item.name);
         }

         if (book.size() > 2) {
            PanelEntry item = (PanelEntry)book.get(2);
            this.slotThree = this.getBookContext().findBookByName(item.name);
         }
      }

   }

   /**
    * Indices other than 0 and 1 target slot three. After any repair, the page is re-rendered and
    * the host's options menu is rebuilt.
    */
   public void setSlot(int index, BookModel model) {
      if (index == 0) {
         this.slotOne = model;
         this.fillEmptySlots(0);
      } else if (index == 1) {
         this.slotTwo = model;
         this.fillEmptySlots(1);
      } else {
         this.slotThree = model;
         this.fillEmptySlots(2);
      }

      this.onWebViewReady();
      ( (BaseReaderActivity2)this.layoutListener).supportInvalidateOptionsMenu();
   }

   /**
    * Re-resolves every slot against the session, but re-renders only when a web view exists.
    */
   public void refresh() {
      this.resolveSlots();
      if (this.hasWebView()) {
         this.onWebViewReady();
      }

   }

   /**
    * Null slots stay null, because resolveItem passes them through.
    */
   public void resolveSlots() {
      this.slotOne = this.resolveItem(this.slotOne);
      this.slotTwo = this.resolveItem(this.slotTwo);
      this.slotThree = this.resolveItem(this.slotThree);
   }

   /**
    * Empty slots are skipped, so later ones move up. Example: slotOne null and slotTwo "b" save as
    * ["b"], which loadSlotsFromState later reads back into slotOne.
    */
   public void saveSlots() {
      Pane pane = this.getBookContext().readerSettings.panelModes.getPane(this.getLayoutMode());
      ContentsRegistry list = pane.items;
      list.clear();
      if (this.slotOne != null) {
         list.addItem(this.slotOne.getBookId());
      }

      if (this.slotTwo != null) {
         list.addItem(this.slotTwo.getBookId());
      }

      if (this.slotThree != null) {
         list.addItem(this.slotThree.getBookId());
      }

   }

   /**
    * A null model is ignored. Unlike setSlot, this does not rebuild the options menu.
    */
   public void setCurrentSlot(BookModel model) {
      if (model != null) {
         int currentSlot = this.getCurrentSlot();
         if (currentSlot == 0) {
            this.slotOne = model;
         } else if (currentSlot == 1) {
            this.slotTwo = model;
         } else {
            this.slotThree = model;
         }

         this.fillEmptySlots(currentSlot);
         this.onWebViewReady();
      }

   }

   // When slots repeat or conflict, replaces the other slots with further books from the library.
   public void fillEmptySlots(int indexOfChangedPosition) {
      // Works on a copy; the fields change only if a replacement succeeds.
      BookModel[] initialArray = new BookModel[]{this.slotOne, this.slotTwo, this.slotThree};
      ReaderSession repo = this.getBookContext();
      boolean success = false;
      BookModel changedItem = initialArray[indexOfChangedPosition];
      // When the changed slot is null, nothing is checked or replaced.
      if (changedItem != null) {
         boolean needsFixing = false;

         // Repeats are counted by reference identity. Two null slots also count, so [A, null,
         // null] is flagged for fixing.
         for(BookModel item : initialArray) {
            int count = 0;

            for(BookModel checkItem : initialArray) {
               if (item == checkItem) {
                  ++count;
               }
            }

            if (count > 1) {
               needsFixing = true;
               break;
            }
         }

         if (!needsFixing) {
            needsFixing = ReaderSession.hasConflicts(initialArray);
         }

         if (needsFixing) {
            // Collects the other two positions. Example: a changed index of 1 gives [0, 2].
            ArrayList<Integer> indicesToFill = new ArrayList<>();
            int currentIdx = 0;

            for(BookModel slot : initialArray) {
               if (currentIdx != indexOfChangedPosition) {
                  indicesToFill.add(currentIdx);
               }

               ++currentIdx;
            }

            ArrayList<BookModel> librarySource = repo.books;
            // The changed book is listed first, so no other slot can take it, and each accepted
            // candidate is excluded from later slots.
            ArrayList alreadySelected = new ArrayList();
            alreadySelected.add(changedItem);

            for(int idx : indicesToFill) {
               // Empty positions are left empty; only occupied ones are replaced.
               if (initialArray[idx] != null) {
                  // Tries library books in order and keeps the first one that leaves the array
                  // free of conflicts.
                  for(BookModel candidate : librarySource) {
                     if (!alreadySelected.contains(candidate)) {
                        initialArray[idx] = candidate;
                        if (!ReaderSession.hasConflicts(initialArray)) {
                           alreadySelected.add(candidate);
                           success = true;
                           break;
                        }
                     }
                  }
               }
            }
         }
      }

      // success is true once at least one candidate has been accepted. Only the non-changed
      // positions with non-null values are copied back.
      if (success) {
         if (indexOfChangedPosition != 0) {
            BookModel newValue = initialArray[0];
            if (newValue != null) {
               this.slotOne = newValue;
            }
         }

         if (indexOfChangedPosition != 1) {
            BookModel newValue = initialArray[1];
            if (newValue != null) {
               this.slotTwo = newValue;
            }
         }

         if (indexOfChangedPosition != 2) {
            BookModel newValue = initialArray[2];
            if (newValue != null) {
               this.slotThree = newValue;
            }
         }
      }

   }
}
