/*
 * Starts ProvisioningActivity under Robolectric with a bare intent for one device-policy action,
 * then reads the result it finished with. The provisioning-mode query must answer OK with the
 * fully managed device mode as an extra. Any other action, checked here with admin policy
 * compliance, gets OK with no result intent.
 */
package ph.melratro.kiosk

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    /**
     * setup runs the activity through create, start and resume, so its result is already set when
     * shadowOf reads it.
     */
    private fun result(action: String) =
        shadowOf(Robolectric.buildActivity(ProvisioningActivity::class.java, Intent(action)).setup().get())

    @Test
    fun provisioningModeIsFullyManagedDevice() {
        val answer = result(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
        assertEquals(Activity.RESULT_OK, answer.resultCode)
        // -1 is only the fallback for a missing extra, so a missing mode fails the comparison.
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            answer.resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
    }

    @Test
    fun otherActionsGetAPlainOk() {
        val answer = result(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
        assertEquals(Activity.RESULT_OK, answer.resultCode)
        assertNull(answer.resultIntent)
    }
}
