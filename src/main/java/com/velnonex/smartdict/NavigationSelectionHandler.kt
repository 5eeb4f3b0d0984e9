package com.velnonex.smartdict

import android.view.MenuItem
import com.google.android.material.navigation.NavigationBarView

/**
 * The bottom navigation's selection listener: hands each selected tab to its MainActivity.
 */
class NavigationSelectionHandler(val owner: MainActivity) : NavigationBarView.OnItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean =
        MainActivity.selectNavigationItem(owner, item)
}
