package com.velnonex.smartdict

import stubserver.StubServer

/**
 * One replacement server (stubs/server) per test JVM, on a free loopback port. NetworkModule reads the base URL
 * setting once, so every test and the runner share this server; call [start] before the app's first request.
 */
object TestServer {
    private val server: StubServer by lazy {
        StubServer.start(0).also {
            System.setProperty("smartdict.api.baseUrl", it.baseUrl())
            System.setProperty("smartdict.cos.baseUrl", it.baseUrl() + "cos/object")
        }
    }

    fun start(): StubServer = server
}
