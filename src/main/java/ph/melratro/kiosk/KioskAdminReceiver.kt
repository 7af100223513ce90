package ph.melratro.kiosk

import android.app.admin.DeviceAdminReceiver

/** Device admin component used as the admin for the kiosk's device policy calls. */
class KioskAdminReceiver : DeviceAdminReceiver()
