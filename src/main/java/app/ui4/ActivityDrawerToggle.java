/*
 * Ties the action bar home button to a drawer layout, passing both accessibility description
 * string resources unchanged to the superclass.
 */
package app.ui4;

import android.app.Activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

public final class ActivityDrawerToggle extends ActionBarDrawerToggle {
	public ActivityDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
	}
}
