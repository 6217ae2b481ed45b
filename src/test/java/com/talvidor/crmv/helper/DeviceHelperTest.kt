package com.talvidor.crmv.helper

import android.os.Build
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceHelperTest {
    @Test
    fun theDeviceIdComesFromTheSecureAndroidId() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // the id is kept for the life of the process; start from a fresh process's state
        DeviceHelper::class.java.getDeclaredField("uniqueID").apply { isAccessible = true }.set(DeviceHelper, null)
        assertEquals("a1b2c3d4-" + Build.SERIAL, DeviceHelper.getUniqueIndication(resolver))
    }
}
