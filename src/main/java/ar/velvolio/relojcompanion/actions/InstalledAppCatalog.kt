package ar.velvolio.relojcompanion.actions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import java.text.Normalizer
import java.util.Locale

/**
 * The apps the launcher shows on this phone, and the few apps MiiA knows by name and recommends.
 * Names are compared lowercased and without accents, so "Música" matches "musica".
 */
class InstalledAppCatalog(context: Context) {
    private val packageManager = context.applicationContext.packageManager

    /**
     * An exact label wins; then a label standing as whole words in the request ("la app spotify"),
     * the longest first; then a label that contains the request.
     */
    fun findBestMatch(requestedName: String): InstalledApp? {
        val request = normalizeName(requestedName)
        if (request.isBlank()) return null
        val apps = launcherApps().filter { normalizeName(it.label).isNotBlank() }
        return apps.firstOrNull { normalizeName(it.label) == request }
            ?: apps.filter { " $request ".contains(" ${normalizeName(it.label)} ") }
                .maxByOrNull { it.label.length }
            ?: apps.firstOrNull { normalizeName(it.label).contains(request) }
    }

    fun packageForAlias(alias: String): String? = KNOWN_APPS[normalizeName(alias)]?.packageName

    fun labelForAlias(alias: String): String = KNOWN_APPS[normalizeName(alias)]?.label ?: alias

    fun isInstalled(packageName: String): Boolean =
        runCatching { packageManager.getPackageInfo(packageName, 0) }.isSuccess

    fun firstMissingRecommendedApp(): InstalledApp? = missingRecommendedApps().firstOrNull()

    fun missingRecommendedLabels(): List<String> = missingRecommendedApps().map { it.label }

    /** The launcher labels, sorted, for the planners' prompt. */
    fun launcherLabels(): List<String> = launcherApps().map { it.label }.distinct().sorted()

    private fun missingRecommendedApps(): List<InstalledApp> =
        KNOWN_APPS.values.distinct().filterNot { isInstalled(it.packageName) }

    private fun launcherApps(): List<InstalledApp> {
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return packageManager.queryIntentActivities(launcherIntent, PackageManager.MATCH_ALL).map {
            InstalledApp(
                label = it.loadLabel(packageManager).toString(),
                packageName = it.activityInfo.packageName
            )
        }
    }

    private fun normalizeName(name: String): String =
        Normalizer.normalize(name.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .replace("\\s+".toRegex(), " ")
            .trim()

    private companion object {
        val SPOTIFY = InstalledApp(label = "Spotify", packageName = "com.spotify.music")
        val WHATSAPP = InstalledApp(label = "WhatsApp", packageName = "com.whatsapp")
        val GOOGLE_MAPS = InstalledApp(label = "Google Maps", packageName = "com.google.android.apps.maps")

        // Spoken aliases, in the order the recommended apps are installed.
        val KNOWN_APPS = linkedMapOf(
            "spotify" to SPOTIFY,
            "whatsapp" to WHATSAPP,
            "whats app" to WHATSAPP,
            "google maps" to GOOGLE_MAPS,
            "maps" to GOOGLE_MAPS
        )
    }
}
