// Stands in for the system UI behind TileService.startActivityAndCollapse(PendingIntent) (Android
// 14+), which Robolectric's tile shadow lacks: the shade collapses and the pending intent is sent,
// so its activity starts as it would on a device.
package ru.minolia.stubs

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowCollapsingTileService : ShadowTileService() {
    @Implementation
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}
