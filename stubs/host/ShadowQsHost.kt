// Stand-in for the system's Quick Settings host: under Robolectric a TileService is never bound,
// so the tile's request to open an activity goes nowhere; this shadow (named in
// robolectric.properties) starts it as the system would.
package ru.dravovex.client

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowQsHost : ShadowTileService() {
    /**
     * Just sends the intent; the system would also collapse the Quick Settings panel.
     */
    @Implementation
    fun startActivityAndCollapse(pi: PendingIntent) = pi.send()
}
