/*
 * Holds a fixed menu entry (an id, a title and an icon) so that code expecting a MenuItem can use
 * it; the navigation click handler reads one from a view tag and passes it to the activity. Every
 * setter ignores its argument and returns this, so chained calls compile but change nothing, and
 * the three values stay as they were built. The getters describe an item that is enabled, visible
 * and not checkable, with order and group 0 and no shortcuts, submenu, action view, action
 * provider, intent or menu info.
 */
package app.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public final class MenuItemImpl implements MenuItem {
   public final int itemId;
   public final String itemTitle;
   public final Drawable itemIcon;

   /**
    * The icon must be a BitmapDrawable, though the field and getIcon use the wider Drawable type.
    */
   public MenuItemImpl(int itemId, String itemTitle, BitmapDrawable itemIcon) {
      this.itemId = itemId;
      this.itemTitle = itemTitle;
      this.itemIcon = itemIcon;
   }

   public MenuItem setEnabled(boolean enabled) {
      return this;
   }

   public Drawable getIcon() {
      return this.itemIcon;
   }

   public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
      return this;
   }

   public ContextMenu.ContextMenuInfo getMenuInfo() {
      return null;
   }

   /**
    * Always true, even after setEnabled(false).
    */
   public boolean isEnabled() {
      return true;
   }

   public MenuItem setIntent(Intent intent) {
      return this;
   }

   public int getNumericModifiers() {
      return 0;
   }

   public boolean isVisible() {
      return true;
   }

   public char getNumericShortcut() {
      return 0;
   }

   /**
    * Always false; setChecked and setCheckable do not change this.
    */
   public boolean isChecked() {
      return false;
   }

   public MenuItem setIcon(Drawable icon) {
      return this;
   }

   public MenuItem setShortcut(char numericChar, char alphaChar) {
      return this;
   }

   public MenuItem setCheckable(boolean checkable) {
      return this;
   }

   /**
    * There is never an action view, so expandActionView and collapseActionView both return false.
    */
   public View getActionView() {
      return null;
   }

   public CharSequence getTitle() {
      return this.itemTitle;
   }

   public boolean collapseActionView() {
      return false;
   }

   public MenuItem setIcon(int iconRes) {
      return this;
   }

   public MenuItem setTitle(int titleRes) {
      return this;
   }

   public int getAlphabeticModifiers() {
      return 0;
   }

   public SubMenu getSubMenu() {
      return null;
   }

   public MenuItem setAlphabeticShortcut(char alphaChar) {
      return this;
   }

   public boolean isActionViewExpanded() {
      return false;
   }

   public MenuItem setNumericShortcut(char numericChar, int numericModifiers) {
      return this;
   }

   public MenuItem setActionView(int resId) {
      return this;
   }

   public MenuItem setNumericShortcut(char numericChar) {
      return this;
   }

   public MenuItem setAlphabeticShortcut(char alphaChar, int alphaModifiers) {
      return this;
   }

   /**
    * Does nothing for any flag.
    */
   public void setShowAsAction(int actionEnum) {
   }

   public MenuItem setChecked(boolean checked) {
      return this;
   }

   public boolean isCheckable() {
      return false;
   }

   public MenuItem setShowAsActionFlags(int actionEnum) {
      return this;
   }

   public ActionProvider getActionProvider() {
      return null;
   }

   /**
    * Returns the full title, because no separate condensed title is kept.
    */
   public CharSequence getTitleCondensed() {
      return this.itemTitle;
   }

   public MenuItem setVisible(boolean visible) {
      return this;
   }

   public boolean expandActionView() {
      return false;
   }

   public MenuItem setActionProvider(ActionProvider actionProvider) {
      return this;
   }

   public int getItemId() {
      return this.itemId;
   }

   /**
    * Always 0, so these items carry no order of their own.
    */
   public int getOrder() {
      return 0;
   }

   /**
    * Has no effect: after setTitle("x"), getTitle still returns the title given to the
    * constructor.
    */
   public MenuItem setTitle(CharSequence title) {
      return this;
   }

   public boolean hasSubMenu() {
      return false;
   }

   public MenuItem setTitleCondensed(CharSequence title) {
      return this;
   }

   public char getAlphabeticShortcut() {
      return 0;
   }

   /**
    * The view is ignored, and getActionView still returns null.
    */
   public MenuItem setActionView(View view) {
      return this;
   }

   public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
      return this;
   }

   public int getGroupId() {
      return 0;
   }

   public Intent getIntent() {
      return null;
   }
}
