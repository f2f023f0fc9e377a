// Stands in for the device's storage service behind StorageManager.getAllocatableBytes and
// allocateBytes, which Robolectric answers with 0 bytes (no service behind the binder). The app's
// data directory sits on this machine's disk: what can be allocated is that file system's usable
// space, and an allocation beyond it fails as it would on a full device.
package ru.minolia.stubs

import android.os.storage.StorageManager
import java.io.IOException
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager

@Implements(StorageManager::class)
class ShadowDeviceStorageManager : ShadowStorageManager() {
    @Implementation
    fun getAllocatableBytes(storageUuid: UUID): Long = RuntimeEnvironment.getApplication().dataDir.usableSpace

    @Implementation
    fun allocateBytes(storageUuid: UUID, bytes: Long) {
        if (bytes > getAllocatableBytes(storageUuid)) throw IOException("Not enough space on the device")
    }
}
