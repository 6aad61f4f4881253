/*
 * Holds helpers that subclasses call from their own code. Nothing here runs by itself.
 */
package com.renmeria.netcat

import android.app.Activity
import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.revmob.RevMob

/**
 * Base of both screens: header title, ad banner and keyboard helpers.
 */
open class RevMobActivity : AppCompatActivity() {
    fun setHeaderTitle(title: String) {
        // Nothing happens when the activity has no support action bar.
        supportActionBar?.title = title
    }

    fun loadBanner() {
        // addContentView lays the banner over the existing content at full width instead of
        // putting it into the layout. A null banner adds nothing.
        RevMob.createBanner(this)?.let {
            addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The token comes from the focused view, so call this while the field that opened the
        // keyboard still has focus.
        imm.hideSoftInputFromWindow(activity.currentFocus?.windowToken, 0)
    }
}
