/*
 * Five app sections, each pairing a title string resource with an icon drawable.
 */
package ru.minolia.app.ui

import ru.minolia.app.R

enum class LimSection(val title: Int, val icon: Int) {
    HOME(R.string.nav_home, R.drawable.ic_home),
    ROUTES(R.string.nav_routes, R.drawable.ic_routes),
    STATUS(R.string.nav_status, R.drawable.ic_activity),
    OWNER(R.string.nav_owner, R.drawable.ic_devices),
    SETTINGS(R.string.nav_settings, R.drawable.ic_settings),
}
