/*
 * Inflates each generated view binding with the layout inflater of a MainActivity that Robolectric
 * builds and sets up, then checks that one view of each is not null. A layout that fails to
 * inflate, or lacks that id, fails this single test. Setting up the activity runs its onCreate
 * too.
 */
package com.elvania.miracastreceiver.databinding

import com.elvania.miracastreceiver.ui.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {

    @Test
    fun everyBindingInflatesItsLayout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val inflater = activity.layoutInflater
        assertNotNull(ActivityMainBinding.inflate(inflater).tvDeviceName)
        assertNotNull(ActivityPlayerBinding.inflate(inflater).playerView)
        assertNotNull(CustomPlayerControlBinding.inflate(inflater).exoProgress)
        assertNotNull(OverlayApprovalBinding.inflate(inflater).btnAccept)
        assertNotNull(OverlayViewBadgeBinding.inflate(inflater).btnCut)
        assertNotNull(PanelEquiposBinding.inflate(inflater).equiposRows)
        assertNotNull(PanelHowtoBinding.inflate(inflater).ivHowtoQr)
        assertNotNull(PanelSettingsBinding.inflate(inflater).switchMiracast)
    }
}
