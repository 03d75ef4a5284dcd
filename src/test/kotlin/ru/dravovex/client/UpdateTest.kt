/*
 * Tests the in-app update flow against Backend's /version answer. An optional release is
 * downloaded, handed to the package installer and reported when its session fails. A required
 * release fails the SHA-256 check on download, so no installer session opens. A manual check is
 * run from Settings.
 */
package ru.dravovex.client

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest : Host() {
    /**
     * offerVersion hashes these bytes, so the announced size and sha256 match what is served
     * unless corrupt is set.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    @Test
    fun offeredUpdateDownloadsChecksAndReachesTheInstaller() {
        Backend.offerVersion(20, 0, apk)
        launch()
        see("Доступно обновление")
        see("Версия 1.20")
        click("Обновить")
        // Install permission is not yet granted, so the first tap opens the unknown-sources
        // settings; the second tap, after granting it, reaches the installer.
        until { opened()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("Обновить")
        val installer = app.packageManager.packageInstaller
        until { installer.allSessions.isNotEmpty() }
        shadowOf(installer).setSessionFails(installer.allSessions.single().sessionId)
        see("Обновление не установлено", substring = true)
    }

    @Test
    fun corruptDownloadIsRefusedAndForcedUpdateStays() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Backend.offerVersion(20, 20, apk, corrupt = true)
        launch()
        see("Нужно обновление")
        assertFalse(shown("✕"))
        click("Обновить")
        see("Файл обновления повреждён — попробуйте ещё раз")
        // Dismissing leaves a required update on screen.
        vm().dismissUpdate()
        see("Нужно обновление")
        assertEquals(0, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun manualCheckFromSettings() {
        Backend.offerVersion(19, 0, apk)
        launch()
        click(Tab.SETTINGS.title)
        click("Версия приложения")
        see("Установлена последняя версия")
        until { !shown("Установлена последняя версия") } // the message stands over the row
        Backend.offerVersion(21, 0, apk)
        click("Версия приложения")
        see("Доступно обновление")
        see("✕")
    }
}
