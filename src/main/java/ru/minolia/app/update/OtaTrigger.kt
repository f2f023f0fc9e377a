/*
 * Names what started an update run; OtaUpdatePolicy branches on each value.
 */
package ru.minolia.app.update

enum class OtaTrigger {
    AUTOMATIC,
    USER_CHECK,
    USER_DOWNLOAD,
    USER_INSTALL,
}
