/*
 * Routes a framework settings screen's creation, content view and teardown through one
 * AppCompatDelegate that is made on first use, so subclasses can call setContentView and
 * setSupportActionBar as they would in an AppCompat activity.
 */
package com.elnelor.mobile.ccpanel;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * A PreferenceActivity with the AppCompat action bar: the delegate gets the activity's content and
 * life cycle, so a layout's Toolbar can become the support action bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate myDelegate;

    private AppCompatDelegate getDelegate() {
        if (myDelegate == null) {
            // Created once and reused; the null argument means no AppCompatCallback is given.
            myDelegate = AppCompatDelegate.create(this, null);
        }
        return myDelegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory must be in place before super.onCreate, so views inflated from then on
        // are the AppCompat versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Going through the delegate puts the layout under the delegate's own decor, which is the
        // one that setSupportActionBar works with.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
