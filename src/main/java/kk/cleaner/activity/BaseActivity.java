/*
 * Shared activity base: onCreate clears the permanent-menu-key flag by reflection, and
 * configureActionBar applies one action bar setup for subclasses.
 */
package kk.cleaner.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

public class BaseActivity extends AppCompatActivity {
	/**
	 * Turns on the up arrow and the title and turns off the logo; the bar passed in must be
	 * non-null.
	 */
	public void configureActionBar(ActionBar actionBar) {
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Force the overflow menu even on devices with a hardware menu key
		try{
		    ViewConfiguration config = ViewConfiguration.get(this);
		    // Reads the private static field by reflection and sets it to false; any failure lands
		    // in the empty catch.
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if(menuKeyField != null) {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		}
		catch(Exception ex) {
		    // Ignore
		}
    }
}
