/*
 * Test helpers. hostFragment sets up a plain AppCompatActivity and adds the fragment to its
 * content view synchronously, so the fragment's view exists as soon as it returns. text reads the
 * text of a TextView by id under a view.
 */
package com.dalnoren.hulitong

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Starts [fragment] in a plain activity, as a host adds it. */
fun hostFragment(fragment: Fragment): ActivityController<AppCompatActivity> =
    Robolectric.buildActivity(AppCompatActivity::class.java).setup().also {
        // commitNow runs the transaction immediately, which is why tests can call requireView
        // right after hostFragment.
        it.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
