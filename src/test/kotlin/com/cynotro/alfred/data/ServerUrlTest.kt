/*
 * Checks what ServerUrl.normalizeBase accepts as a server base and how sameOrigin and
 * AdminWeb.origin compare and print origins. normalizeBase trims spaces and a trailing slash and
 * adds https to a bare host. It keeps http only for loopback hosts. It returns null for other
 * schemes, for text that is not a host, and for any query or fragment. Origins ignore host case
 * and the scheme's default port.
 */
package com.cynotro.alfred.data

import com.cynotro.alfred.admin.AdminWeb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** What a server base may be. */
class ServerUrlTest {
    @Test fun httpsIsAcceptedAndHttpOnlyToLoopback() {
        assertEquals("https://alfred.example.org/base", ServerUrl.normalizeBase(" https://alfred.example.org/base/ "))
        // A loopback host keeps http and its explicit port, and only the trailing slash is
        // dropped.
        assertEquals("http://127.0.0.1:8765", ServerUrl.normalizeBase("http://127.0.0.1:8765/"))
        assertEquals("http://localhost:8765", ServerUrl.normalizeBase("http://localhost:8765"))
        // http to any other host gives null; it is not turned into https.
        assertNull(ServerUrl.normalizeBase("http://alfred.example.org"))
        assertNull(ServerUrl.normalizeBase("ftp://alfred.example.org"))
    }

    @Test fun aBareHostGetsHttps() {
        assertEquals("https://alfred.example.org", ServerUrl.normalizeBase("alfred.example.org"))
        // A port and path on a bare host are kept once https is added, while text with spaces
        // gives null.
        assertEquals("https://alfred.example.org:6443/base", ServerUrl.normalizeBase("alfred.example.org:6443/base"))
        assertNull(ServerUrl.normalizeBase("not a host"))
    }

    @Test fun aBaseWithAQueryOrFragmentIsRefused() {
        assertNull(ServerUrl.normalizeBase("https://alfred.example.org/?a=1"))
        assertNull(ServerUrl.normalizeBase("https://alfred.example.org/#/admin"))
    }

    @Test fun originsIgnoreCaseAndTheSchemesDefaultPort() {
        // 443 is https's default port, so it matches the bare host once https is added; 6443 does
        // not.
        assertEquals(true, ServerUrl.sameOrigin("https://Alfred.example.org:443/x", "alfred.example.org"))
        assertEquals(false, ServerUrl.sameOrigin("https://alfred.example.org:6443", "alfred.example.org"))
        // AdminWeb.origin lowercases the host and drops the path and the default port, but keeps a
        // non-default one.
        assertEquals("https://alfred.example.org", AdminWeb.origin("https://Alfred.example.org:443/x"))
        assertEquals("https://alfred.example.org:6443", AdminWeb.origin("https://alfred.example.org:6443"))
    }
}
