/*
 * Builds a sorted list of launchable apps on one background thread and publishes it through a
 * StateFlow. The first initialize call starts the only load. That load queries PackageManager for
 * launcher activities and LauncherApps for the current user, and returns Failure only when both
 * queries fail. normalizeCandidates merges both candidate lists: it drops this app's own package
 * and invalid names, cleans labels, keeps one entry per package, sorts by locale collation and
 * caps the count.
 */
package ru.minolia.app.core

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Process
import java.text.Collator
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Read-only catalog of launchable apps, loaded once on a background thread.
 *
 * Results of intent-based PackageManager discovery and LauncherApps are merged; either source
 * alone is enough. Failure of both sources is surfaced as an explicit state; the catalog never
 * reports success with a synthetic empty list.
 */
object InstalledApplicationCatalog {
    /**
     * Entries past this bound in sorted order are dropped, so on a device with more apps the ones
     * that sort last are missing.
     */
    const val MAX_CATALOG_APPLICATIONS = 512
    private const val MAX_LABEL_LENGTH = 80

    @Volatile
    private var initialized = false

    /**
     * Starts at Loading, so collectors have a value even before initialize is called.
     */
    private val mutableState = MutableStateFlow<InstalledApplicationCatalogState>(InstalledApplicationCatalogState.Loading)
    val state: StateFlow<InstalledApplicationCatalogState> = mutableState.asStateFlow()

    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "lim-vpn-app-catalog")
    }

    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        // The flag is set before the load runs, so a Failure result is never retried by later
        // calls.
        initialized = true
        // The application context is captured so the queued task does not hold on to the caller's
        // context.
        val appContext = context.applicationContext
        mutableState.value = InstalledApplicationCatalogState.Loading
        executor.execute {
            mutableState.value = load(appContext)
        }
    }

    private fun load(context: Context): InstalledApplicationCatalogState {
        val ownPackage = context.packageName
        val collator = Collator.getInstance(Locale.getDefault())
        val packageManager = context.packageManager
        val packageManagerResult = queryPackageManager(packageManager)
        val launcherAppsResult = queryLauncherApps(context)
        // A source that succeeds with no results still counts, so PackageManager throwing while
        // LauncherApps returns three activities gives Ready with those three.
        if (!packageManagerResult.succeeded && !launcherAppsResult.succeeded) {
            return InstalledApplicationCatalogState.Failure
        }
        // PackageManager candidates come first, so when both sources list a package with equally
        // good labels, its entry wins the deduplication.
        val applications = normalizeCandidates(
            candidates = packageManagerResult.candidates + launcherAppsResult.candidates,
            ownPackage = ownPackage,
            collator = collator,
        )
        return InstalledApplicationCatalogState.Ready(applications)
    }

    private fun queryPackageManager(packageManager: PackageManager): CatalogQueryResult = try {
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // API 33 added the ResolveInfoFlags overload; older releases take plain int flags.
        val resolved: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= 33) {
            packageManager.queryIntentActivities(
                launcherIntent,
                PackageManager.ResolveInfoFlags.of(0L),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(launcherIntent, 0)
        }
        // Results without application info or a package name are skipped rather than failing the
        // query.
        val candidates = resolved.mapNotNull { resolveInfo ->
            val applicationInfo = resolveInfo.activityInfo?.applicationInfo ?: return@mapNotNull null
            val packageName = applicationInfo.packageName ?: return@mapNotNull null
            InstalledApplicationCandidate(
                packageName = packageName,
                label = try {
                    // A label that cannot be loaded becomes null, which safeLabel replaces with
                    // the package name.
                    resolveInfo.loadLabel(packageManager)?.toString()
                } catch (_: RuntimeException) {
                    null
                },
            )
        }
        CatalogQueryResult(succeeded = true, candidates = candidates)
    } catch (_: SecurityException) {
        CatalogQueryResult(succeeded = false, candidates = emptyList())
    } catch (_: RuntimeException) {
        CatalogQueryResult(succeeded = false, candidates = emptyList())
    }

    private fun queryLauncherApps(context: Context): CatalogQueryResult {
        // A missing LauncherApps service counts as a failed source.
        val launcherApps = context.getSystemService(LauncherApps::class.java)
            ?: return CatalogQueryResult(succeeded = false, candidates = emptyList())
        return try {
            // A null package name asks for every package, limited to the calling user's profile.
            val activities = launcherApps.getActivityList(null, Process.myUserHandle())
            CatalogQueryResult(
                succeeded = true,
                candidates = activities.map { activity ->
                    InstalledApplicationCandidate(
                        packageName = activity.applicationInfo.packageName,
                        label = activity.label?.toString(),
                    )
                },
            )
        } catch (_: SecurityException) {
            CatalogQueryResult(succeeded = false, candidates = emptyList())
        } catch (_: RuntimeException) {
            CatalogQueryResult(succeeded = false, candidates = emptyList())
        }
    }

    /**
     * For example, candidates (com.a, " Alpha") and (com.a, null) map to labels "Alpha" and
     * "com.a". The grouping then keeps the "Alpha" entry, even if the null-labelled one came
     * first.
     */
    internal fun normalizeCandidates(
        candidates: Iterable<InstalledApplicationCandidate>,
        ownPackage: String,
        collator: Collator = Collator.getInstance(Locale.getDefault()),
    ): List<InstalledApplication> = candidates
        .asSequence()
        .filter { candidate ->
            candidate.packageName != ownPackage && RoutingSettingsPolicy.isValidPackageName(candidate.packageName)
        }
        .map { candidate ->
            InstalledApplication(
                packageName = candidate.packageName,
                label = safeLabel(candidate.label, candidate.packageName),
            )
        }
        .groupBy(InstalledApplication::packageName)
        // Prefer the first entry that has a real label over one that fell back to the package name.
        .mapValues { (_, duplicates) ->
            duplicates.firstOrNull { it.label != it.packageName } ?: duplicates.first()
        }
        .values
        .sortedWith(
            Comparator { left, right ->
                val labels = collator.compare(left.label, right.label)
                // The package name breaks ties, so two apps both labelled Notes always appear in
                // the same order.
                if (labels != 0) labels else left.packageName.compareTo(right.packageName)
            },
        )
        .take(MAX_CATALOG_APPLICATIONS)

    /**
     * Filtering runs before trimming and truncation, so a label of "\tMaps \n" becomes "Maps", and
     * one that is entirely control characters or spaces falls back to the package name.
     */
    internal fun safeLabel(rawLabel: String?, packageName: String): String =
        rawLabel.orEmpty()
            .filterNot { Character.isISOControl(it) || it in BIDI_CONTROL_CHARACTERS }
            .trim()
            .take(MAX_LABEL_LENGTH)
            .ifEmpty { packageName }

    /**
     * Directional formatting characters, removed so a label cannot reorder the text shown around
     * it.
     */
    private val BIDI_CONTROL_CHARACTERS = setOf(
        '\u061C', '\u200E', '\u200F', '\u202A', '\u202B', '\u202C', '\u202D', '\u202E',
        '\u2066', '\u2067', '\u2068', '\u2069',
    )
}
