package ru.minolia.app.core

/** Kinds of owner devices, each with a display prefix. */
enum class OwnerDeviceKind(val prefix: String) {
    PHONE("Телефон"),
    COMPUTER("Компьютер"),
    /**
     * Matches approveTv's fallback when the server returns no name.
     */
    TV("Телевизор"),
}
