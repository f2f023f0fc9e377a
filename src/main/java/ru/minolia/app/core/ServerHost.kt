/*
 * A host is either a resolved numeric address or an ASCII DNS name.
 */
package ru.minolia.app.core

import java.net.InetAddress

sealed interface ServerHost {
    class Numeric(val address: InetAddress) : ServerHost
    class Dns(val asciiName: String) : ServerHost
}
