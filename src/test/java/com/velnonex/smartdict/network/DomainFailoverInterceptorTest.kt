/*
 * Runs DomainFailoverInterceptor inside a real OkHttp client against a loopback HTTP server, with
 * a DNS that resolves only "up.test". Each test sets the host list through DomainStore.load. The
 * server records each request's Host header plus its path and query in seen, so a test can tell
 * which host, if any, reached it. tearDown stops the server and puts DomainStore back to its
 * two-host list, because the store outlives a single test.
 */
package com.velnonex.smartdict.network

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class DomainFailoverInterceptorTest {

    private lateinit var server: HttpServer
    /**
     * The server's handler thread writes to this list and the test thread reads it, hence the
     * synchronized add in the handler.
     */
    private val seen = mutableListOf<String>()
    private val port get() = server.address.port

    /** "down.test" and "gone.test" don't resolve; "up.test" is the local server. */
    private val client = OkHttpClient.Builder()
        .dns(object : Dns {
            // Any other name fails at lookup with UnknownHostException, an IOException, which is
            // what pushes the interceptor on to the next host.
            override fun lookup(hostname: String) =
                if (hostname == "up.test") listOf(InetAddress.getLoopbackAddress()) else throw UnknownHostException(hostname)
        })
        .addInterceptor(DomainFailoverInterceptor())
        // The local server speaks plain HTTP: undo the https that failover forces.
        .addInterceptor { c -> c.proceed(c.request().newBuilder().url(c.request().url.newBuilder().scheme("http").build()).build()) }
        .build()

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, and the port getter reads it back for the
        // request URLs.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            synchronized(seen) { seen += "${ex.requestHeaders.getFirst("Host")}${ex.requestURI}" }
            // The content length of 2 matches the two bytes of "ok" written below.
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.use { it.write("ok".toByteArray()) }
        }
        server.start()
    }

    @After
    fun tearDown() {
        server.stop(0)
        DomainStore.update(listOf("api-primary.example", "api-backup.example"))
    }

    private fun get(client: OkHttpClient, url: String) =
        client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    @Test
    fun failedHostMovesToNextHostKeepingPathAndQuery() {
        DomainStore.load(listOf("down.test", "up.test")) {}
        // down.test fails to resolve, so the call lands on up.test. seen shows that the path and
        // query were kept and that only one request reached the server.
        assertEquals("ok", get(client, "http://down.test:$port/systemRegion/getRegionByIP?a=1"))
        assertEquals(listOf("up.test:$port/systemRegion/getRegionByIP?a=1"), seen)
    }

    @Test
    fun allHostsFailingThrowsTheLastError() {
        DomainStore.load(listOf("down.test", "gone.test")) {}
        // Both hosts fail at DNS, so the error that surfaces names the last host tried, and the
        // server records nothing.
        val e = assertThrows(IOException::class.java) { get(client, "http://down.test:$port/x") }
        assertTrue(e.message!!.contains("gone.test"))
        assertTrue(seen.isEmpty())
    }

    @Test
    fun hostOutsideTheListPassesThroughUnchanged() {
        DomainStore.load(listOf("down.test", "up.test")) {}
        val plain = OkHttpClient.Builder().addInterceptor(DomainFailoverInterceptor()).build()
        assertEquals("ok", get(plain, "http://127.0.0.1:$port/ping"))
        assertEquals(listOf("127.0.0.1:$port/ping"), seen)
    }
}
