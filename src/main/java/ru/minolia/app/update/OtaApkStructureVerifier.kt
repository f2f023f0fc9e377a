/*
 * Scans an APK as a zip archive and accepts it only when all native entries under lib/ are flat
 * .so files in the arm64-v8a directory and the required platform library is among them. Each such
 * library must declare a size within bounds and start with a 20-byte header for a 64-bit
 * little-endian AArch64 ELF. The archive is rejected for duplicate names, too many entries, or any
 * I/O or security error.
 */
package ru.minolia.app.update

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

internal object OtaApkStructureVerifier {
    private const val MAX_ZIP_ENTRIES = 10_000
    private const val MAX_NATIVE_ENTRY_BYTES = 64L * 1024L * 1024L
    private const val ELF_MINIMUM_BYTES = 20
    private const val ELF_CLASS_OFFSET = 4
    private const val ELF_DATA_OFFSET = 5
    private const val ELF_VERSION_OFFSET = 6
    private const val ELF_MACHINE_OFFSET = 18
    private const val ELF_CLASS_64 = 2
    private const val ELF_DATA_LITTLE_ENDIAN = 1
    private const val ELF_CURRENT_VERSION = 1
    private const val ELF_MACHINE_AARCH64 = 183
    private const val NATIVE_ROOT = "lib/"
    private const val EXPECTED_ABI_DIRECTORY = "lib/arm64-v8a/"
    private const val SHARED_LIBRARY_SUFFIX = ".so"
    private const val REQUIRED_NATIVE_LIBRARY = "lib/arm64-v8a/liblim_platform.so"

    fun containsOnlyExpectedArm64Libraries(file: File): Boolean {
        val observedEntryNames = hashSetOf<String>()
        var entryCount = 0

        return try {
            ZipFile(file).use { zip ->
                var foundRequiredLibrary = false

                for (entry in zip.entries()) {
                    entryCount += 1
                    // The count is checked before anything else, so the 10,001st entry rejects the
                    // archive whatever it is.
                    if (entryCount > MAX_ZIP_ENTRIES) return false
                    val name = entry.name
                    // add returns false for a name already seen, so any duplicate entry name
                    // rejects the archive.
                    if (!observedEntryNames.add(name)) return false
                    // Entries outside lib/ are only counted and checked for duplicates.
                    if (!name.startsWith(NATIVE_ROOT)) continue
                    if (entry.isDirectory) {
                        // Only the lib/ root and arm64-v8a directory entries pass, so a directory
                        // for any other ABI rejects the archive.
                        if (name != NATIVE_ROOT && name != EXPECTED_ABI_DIRECTORY) return false
                        continue
                    }

                    if (!isExactNativeLibraryPath(name)) return false
                    // ZipEntry reports -1 when the size is unknown, which fails the lower bound
                    // below.
                    val declaredSize = entry.size
                    if (declaredSize < ELF_MINIMUM_BYTES || declaredSize > MAX_NATIVE_ENTRY_BYTES) {
                        return false
                    }

                    val requiredHeader = ByteArray(ELF_MINIMUM_BYTES)
                    val copied =
                        zip.getInputStream(entry).use { input ->
                            var total = 0
                            // read may return fewer bytes than asked, so this loops until 20 bytes
                            // arrive or the stream ends. A shorter total means the entry is
                            // truncated.
                            while (total < requiredHeader.size) {
                                val count = input.read(requiredHeader, total, requiredHeader.size - total)
                                if (count == -1) break
                                total += count
                            }
                            total
                        }
                    val validHeader = copied == ELF_MINIMUM_BYTES && isArm64ElfHeader(requiredHeader)
                    // Wipe the header buffer once it has been inspected.
                    requiredHeader.fill(0)
                    if (!validHeader) return false
                    // This is reached only after the header passes, so the flag never marks an
                    // invalid library.
                    if (name == REQUIRED_NATIVE_LIBRARY) foundRequiredLibrary = true
                }

                // Every native entry has passed by now, so the result depends only on the required
                // library. An APK with no lib/ entries returns false.
                foundRequiredLibrary
            }
        } catch (_: IOException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    private fun isExactNativeLibraryPath(name: String): Boolean {
        if (!name.startsWith(EXPECTED_ABI_DIRECTORY) || !name.endsWith(SHARED_LIBRARY_SUFFIX)) {
            return false
        }

        val fileName = name.removePrefix(EXPECTED_ABI_DIRECTORY)
        // For example, "lib/arm64-v8a/x.so" leaves "x.so" and passes, while
        // "lib/arm64-v8a/sub/x.so" leaves "sub/x.so" and fails on the slash.
        return fileName.isNotEmpty() && '/' !in fileName && '\\' !in fileName
    }

    private fun isArm64ElfHeader(header: ByteArray): Boolean {
        if (header.size < ELF_MINIMUM_BYTES) return false

        // e_machine is a little-endian 16-bit value at offsets 18–19. For example, bytes B7 00
        // give 183. The and 0xff mask stops bytes above 127 from sign-extending.
        val machine =
            (header[ELF_MACHINE_OFFSET].toInt() and 0xff) or
                ((header[ELF_MACHINE_OFFSET + 1].toInt() and 0xff) shl 8)
        return header[0] == 0x7f.toByte() &&
            header[1] == 'E'.code.toByte() &&
            header[2] == 'L'.code.toByte() &&
            header[3] == 'F'.code.toByte() &&
            header[ELF_CLASS_OFFSET] == ELF_CLASS_64.toByte() &&
            header[ELF_DATA_OFFSET] == ELF_DATA_LITTLE_ENDIAN.toByte() &&
            header[ELF_VERSION_OFFSET] == ELF_CURRENT_VERSION.toByte() &&
            machine == ELF_MACHINE_AARCH64
    }
}
