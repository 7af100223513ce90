package ph.melratro.kiosk

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle

/** Answers the provisioning-mode request and reports success. */
class ProvisioningActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Report fully managed device mode when asked; otherwise just OK and finish.
        // The setup flow reads the mode from this extra.
        if (intent?.action == DevicePolicyManager.ACTION_GET_PROVISIONING_MODE) {
            setResult(Activity.RESULT_OK, Intent().putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE))
        } else {
            // Any other action gets a plain OK with no extras.
            setResult(Activity.RESULT_OK)
        }
        finish()
    }
}
