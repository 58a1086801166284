/*
 * Every socket returned here is made by the default SSLContext's factory and then passed through
 * enableTLS, whichever createSocket overload is called; the cipher-suite queries go straight to
 * that same delegate.
 */
package com.telrerix.eventsential.api

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * The default SSLContext's socket factory, with TLS 1.2 and 1.3 switched on for every socket it
 * makes (older devices have TLS 1.2 but leave it off by default). Certificates are checked as usual.
 */
class TLSSocketFactory : SSLSocketFactory() {
    /**
     * Taken once per instance; SSLContext.getDefault throws if the platform has no default
     * context.
     */
    private val delegate: SSLSocketFactory = SSLContext.getDefault().socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    /**
     * Layers TLS over the already connected socket s; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableTLS(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket =
        enableTLS(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableTLS(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        enableTLS(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableTLS(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTLS(socket: Socket): Socket {
        if (socket is SSLSocket) {
            // Only protocols the platform supports can be enabled; anything else would throw.
            val wanted = socket.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }
            // Setting enabledProtocols replaces the whole list, so supported [TLSv1, TLSv1.1,
            // TLSv1.2] ends as enabled [TLSv1.2] alone; when neither wanted version is supported,
            // the platform's list is left as it was.
            if (wanted.isNotEmpty()) socket.enabledProtocols = wanted.toTypedArray()
        }
        return socket
    }
}
