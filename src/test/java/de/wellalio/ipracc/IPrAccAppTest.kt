package de.wellalio.ipracc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IPrAccAppTest {
    @Test
    fun startWritesConfigOnceAndResourcesResolve() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is IPrAccApp)
        val pw = ClientProcess.adminPassword(app)
        assertTrue(pw, pw.matches(Regex("[0-9a-f]{32}")))
        app.onCreate()                                   // a second start keeps the cfg
        assertEquals(pw, ClientProcess.adminPassword(app))
        assertEquals(ClientProcess.DEFAULT_ADMIN_PORT, ClientProcess.adminPort(app))

        assertEquals("IPrAcc", app.getString(R.string.app_name))
        val res = app.resources
        assertEquals("ic_stat", res.getResourceEntryName(R.drawable.ic_stat))
        assertEquals("ic_launcher", res.getResourceEntryName(R.mipmap.ic_launcher))
        assertEquals("ic_launcher_background", res.getResourceEntryName(R.color.ic_launcher_background))
        assertNotNull(app.getDrawable(R.mipmap.ic_launcher))
        assertNotNull(app.getDrawable(R.drawable.ic_stat))
    }
}
