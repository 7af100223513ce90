/*
 * Runs a home-screen rental kiosk that shows the renter's remaining paid time, an insert-coin
 * flow, a grid of permitted apps and a full-screen idle video, and keeps the renter apps locked
 * unless paid time is running. A once-a-second tick drives it: it recomputes the time through
 * secondsLeft and updateTime, polls the vendo, counts down an open coin window, re-checks
 * lock-task and sends heartbeats. pollState stores the vendo's portal session or error in Prefs
 * and then calls updateTime. updateTime picks the status text and calls enforcePaidAccess, which
 * suspends or unsuspends the renter packages on a device owner. The view fields are lateinit and
 * set only inside buildScreen, so setContentView(buildScreen()) in onCreate must come before the
 * tick or any render method touches them.
 */
package ph.melratro.kiosk

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.UserManager
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

// The home-screen kiosk shown to the renter. Shows the remaining time, a big
// "Insert coin" button, the list of allowed apps, and switches to a full-screen
// idle advert after AD_IDLE_MS without touches; a tap dismisses it.
class KioskActivity : AppCompatActivity() {

    /**
     * Set once in onCreate; the policy calls below that take an admin component pass this
     * receiver's name.
     */
    private lateinit var dpm: DevicePolicyManager
    private lateinit var admin: ComponentName

    /**
     * Bound to the main looper so the tick can update views directly; onResume and onDestroy
     * remove pending ticks so only one tick chain is ever scheduled.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var statusLabel: TextView
    private lateinit var timePill: TextView
    private lateinit var grid: GridLayout

    // ── Idle advert overlay + insert-coin chip
    private lateinit var adOverlay: FrameLayout
    private lateinit var adVideo: VideoView
    private lateinit var chip: TextView
    private lateinit var insertCard: View
    private lateinit var resumeButton: Button
    /**
     * Guards showAd and hideAd so each runs its work only once per change of state.
     */
    private var adShowing = false
    /**
     * Guards showChip and hideChip the same way, and tells onTimerTap whether a tap should hide
     * the chip.
     */
    private var chipShown = false
    /**
     * The idle clock: reset by any touch, by hideAd, by hideCoinPanel and when a coin is accepted;
     * the tick shows the advert once more than AD_IDLE_MS has passed since it.
     */
    private var lastTouch = System.currentTimeMillis()
    /**
     * Time of the last single tap on the timer pill; reset to 0 after a double tap so the next
     * pair of taps starts fresh.
     */
    private var lastPillTap = 0L
    /**
     * Reset to 0 in onResume, so the first tick is a multiple of 2, 4 and 20 and polls, checks the
     * lock and sends a heartbeat straight away.
     */
    private var tickN = 0
    /**
     * True between onResume and onPause; decides whether the idle advert may show and whether the
     * time is shown through TimeOverlay instead of the pill.
     */
    private var inFront = false
    /**
     * Set when the admin password is accepted and cleared on the next onResume; while set,
     * guardLock, the shade collapse and enforcePaidAccess leave the device alone.
     */
    private var ownerAdminOpen = false
    /**
     * Three states: null means unknown, so the next enforcePaidAccess call always applies its
     * result; onResume resets it to null.
     */
    private var accessLocked: Boolean? = null

    // ── Insert-coin window state ────────────────────────────────────────────
    private lateinit var coinPanel: FrameLayout
    private lateinit var ring: CoinRingView
    private lateinit var coinLog: TextView
    private lateinit var coinTotal: TextView
    private lateinit var coinGet: TextView
    private lateinit var doneButton: Button
    /**
     * True while the insert-coin panel is shown; the tick then polls the vendo every second
     * instead of every fourth.
     */
    private var coinOpen = false
    /**
     * Seconds left in the coin window as shown by the ring; counted down locally and corrected by
     * pollState.
     */
    private var coinLeft = 0
    /**
     * Denominator of the ring fraction; kept at least 1 so the division never divides by zero, and
     * raised if the vendo reports more seconds.
     */
    private var coinMax = 30
    /**
     * Last total the vendo reported; a rise means a coin was just accepted.
     */
    private var coinTotalPesos = 0

    // Runs once a second:
    //   * every tick : refresh the time, count down the coin window and show
    //                  the advert after AD_IDLE_MS without touches;
    //   * every 4th  : poll the vendo state (every tick while a coin window is open);
    //   * every 2nd  : lock check — re-applies the lockdown if it is not active;
    //   * every 20th : heartbeat to the vendo.
    private val tick = object : Runnable {
        // Order matters: the time is refreshed first, so the idle-advert check below reads the
        // current timeRunning state.
        override fun run() {
            updateTime()
            // With a coin window open every tick polls, so coins show on the panel within about a
            // second.
            if (Prefs.isPaired(this@KioskActivity) && (coinOpen || tickN % 4 == 0)) pollState()
            if (coinOpen) tickCoinWindow()

            // Idle advert: only while in front, with no coin window and no running time.
            if (inFront && !adShowing && !coinOpen && !timeRunning() &&
                System.currentTimeMillis() - lastTouch > AD_IDLE_MS) showAd()

            // On ticks 0, 2, 4 and so on, roughly every two seconds.
            if (tickN % 2 == 0) guardLock()
            // Every 20th tick, roughly every 20 seconds; the result is stored as the phone error
            // that updateTime shows.
            if (Prefs.isPaired(this@KioskActivity) && tickN % 20 == 0) {
                VendoClient.heartbeat(this@KioskActivity) { ok, msg ->
                    Prefs.setPhoneError(this@KioskActivity, if (ok) "" else msg)
                    updateTime()
                }
            }
            // The counter is advanced before rescheduling, so the modulo checks above see 0, 1, 2
            // and so on in turn.
            tickN++
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Runs once per activity instance; the tick is not started here but in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        admin = ComponentName(this, KioskAdminReceiver::class.java)
        setContentView(buildScreen())
        // The lockdown runs after the layout exists; screenReceiver is a property set when the
        // activity is constructed, so it is ready for registration below even though it is
        // declared later.
        lockDownIfOwner()
        // Report screen off/on to the vendo.
        ContextCompat.registerReceiver(this, screenReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF); addAction(Intent.ACTION_SCREEN_ON)
        }, ContextCompat.RECEIVER_EXPORTED)
    }

    // Report screen off/on to the vendo. Screen off is reported under a short
    // wake lock that is released once the heartbeat answers.
    // This is a plain Android broadcast — it works whether or not the app is the
    // device owner.
    private val screenReceiver = object : BroadcastReceiver() {
        // Each screen change sends one heartbeat; unpaired devices send nothing.
        override fun onReceive(context: Context, intent: Intent) {
            if (!Prefs.isPaired(context)) return
            // Any action other than SCREEN_ON counts as off, so the heartbeat below is told
            // whether the screen is on.
            val off = intent.action != Intent.ACTION_SCREEN_ON
            // Only the off case takes a partial wake lock; its 10-second timeout ends the hold
            // even if the heartbeat never answers, and a failure to get one just sends without it.
            val wl = if (off) try {
                (getSystemService(POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "melratro:sleep-report")
                    .apply { acquire(10_000) }
            } catch (e: Exception) { null } else null
            // The phone error is cleared on success and set to the message on failure, the same as
            // the tick's heartbeat.
            VendoClient.heartbeat(context, !off) { ok, msg ->
                Prefs.setPhoneError(context, if (ok) "" else msg)
                // The timed lock may already have run out, so it is released only if still held,
                // and any exception is ignored.
                try { wl?.let { if (it.isHeld) it.release() } } catch (e: Exception) {}
            }
        }
    }

    /**
     * Called on every return to the kiosk, including coming back from the admin screen or from a
     * renter app.
     */
    override fun onResume() {
        super.onResume()
        // Returning from the admin screen ends the owner's free pass, so lock checks apply again.
        ownerAdminOpen = false
        inFront = true
        // The kiosk shows its own pill while in front, so the floating overlay is removed.
        TimeOverlay.hide(this)
        hideSystemBars()
        keepScreenOn()
        // Lock-task packages are re-applied before lock-task starts, so the permitted list is
        // current.
        if (isDeviceOwner()) { applyLockTaskPackages(); startLockTaskSafely() }
        renderApps()
        // With no time running the advert shows at once on return, not only after AD_IDLE_MS.
        if (!timeRunning() && !coinOpen) showAd()
        // Forces the next enforcePaidAccess to apply its state even if it matches the last one.
        accessLocked = null
        tickN = 0
        // Removing first keeps repeated resumes from stacking several tick chains.
        handler.removeCallbacks(tick)
        handler.post(tick)   // fires the first tick straight away
        // The callback's result is ignored; it only refreshes the status text and lock state.
        KioskLicense.checkIfDue(this) { _, _ -> updateTime() }

        maybeAutoUpdate()
    }

    override fun onPause() {
        super.onPause()
        inFront = false
        // Hidden without animation because the activity is leaving the front.
        if (adShowing) hideAd(false)
        // With inFront now false, updateTime can show the TimeOverlay over the app the renter
        // opened.
        updateTime()   // re-evaluate the time pill / lock state with the app out of front
    }

    override fun onDestroy() {
        // Stops the tick first so it cannot run against a destroyed activity.
        handler.removeCallbacks(tick); TimeOverlay.hide(this)
        try { unregisterReceiver(screenReceiver) } catch (e: Exception) {}
        super.onDestroy()
    }

    /** Check for an update when auto-update is on, at most once every six hours. */
    private fun maybeAutoUpdate() {
        // Does nothing while auto-update is off in Prefs.
        if (!Prefs.autoUpdate(this)) return
        val now = System.currentTimeMillis()
        // Six hours is 21,600,000 ms; an earlier call returns here.
        if (now - Prefs.lastUpdateCheck(this) < 6 * 3600 * 1000L) return
        // The time is stored before the check starts, so a failed check also waits six hours
        // before the next try.
        Prefs.setLastUpdateCheck(this, now)
        UpdateManager.checkAndUpdate(this) { }
    }

    /**
     * True only when this package is the device owner; every lockdown step checks it first.
     */
    private fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(packageName)

    /** On a device owner, while the admin screen is not open: if lock-task is
     *  not active, re-apply the lockdown, then restart lock-task when in front
     *  or bring the kiosk back to the front otherwise.
     */
    private fun guardLock() {
        // An open admin screen is left alone so the owner can use other screens.
        if (!isDeviceOwner() || ownerAdminOpen) return
        if (Lockdown.lockTaskActive(this)) return   // locked down — nothing to do
        Lockdown.apply(this, dpm, admin)
        // In front, lock-task is restarted; otherwise the kiosk is brought back so lock-task can
        // start on its next onResume.
        if (inFront) startLockTaskSafely() else bringHomeToFront()
    }

    /**
     * Focus comes back after dialogs, the shade or system bars, so the bars are hidden again each
     * time.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemBars()
        } else if (inFront && !ownerAdminOpen) {
            // Focus lost while the kiosk is in front: collapse the notification shade.
            Lockdown.collapseShade(this)
        }
    }

    // ── Lockdown: only the Home-category kiosk, only permitted apps ────────
    private fun lockDownIfOwner() {
        // Without device-owner rights none of the policy calls below are allowed, so a normal
        // install skips them.
        if (!isDeviceOwner()) return
        applyLockTaskPackages()

        // Make MelraTro Kiosk the persistent HOME activity.
        val home = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        }
        // Makes this activity the persistent HOME handler, so the home key and boot land on the
        // kiosk.
        dpm.addPersistentPreferredActivity(admin, home, ComponentName(this, KioskActivity::class.java))
        // Blocks factory reset, safe boot and adding users for the owner's user.
        dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
        dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
        dpm.addUserRestriction(admin, UserManager.DISALLOW_ADD_USER)
    }

    /**
     * The same Lockdown.apply that guardLock calls.
     */
    private fun applyLockTaskPackages() = Lockdown.apply(this, dpm, admin)

    /**
     * Lock-task is started only when no lock-task mode is active, so repeated resumes do not
     * restart it.
     */
    private fun startLockTaskSafely() {
        try {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) startLockTask()
        } catch (e: Exception) { /* not device owner: stays a normal activity */ }
    }

    // ── Layout ──────────────────────────────────────────────────────────────
    private fun buildScreen(): View {
        // Children are drawn in the order added, so later ones sit on top: the scrolling content,
        // then the chip and pill, then the coin panel, then the advert.
        val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#0B1021")) }
        // A full-size background view behind the scrolling content.
        root.addView(DotsBackgroundView(this), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(44), dp(22), dp(24))
        }

        // Header — long-press to open the owner admin screen (password-locked).
        col.addView(TextView(this).apply {
            text = "MelraTro Kiosk"; setTextColor(Color.WHITE); textSize = 27f; letterSpacing = 0.01f
            gravity = Gravity.CENTER_HORIZONTAL; setTypeface(typeface, android.graphics.Typeface.BOLD)
            // Returning true consumes the long press so no click follows it.
            setOnLongClickListener { promptAdmin(); true }
        }, fullWidthParams)

        // ── The insert-coin card; hidden while time is running.
        insertCard = buildCoinCard().also { col.addView(it) }

        // ── Apps grid ─────────────────────────────────────────────────────
        col.addView(TextView(this).apply {
            text = "Apps"; setTextColor(Color.parseColor("#9AA4C4")); textSize = 13f
            gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, dp(26), 0, dp(12))
        })
        // Four columns; renderApps gives each cell an equal share of the width.
        grid = GridLayout(this).apply { columnCount = 4 }
        col.addView(grid)

        root.addView(ScrollView(this).apply { addView(col) },
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // ── Floating corner timer pill (shown while time is left)
        timePill = TimeOverlay.pill(this).apply { visibility = View.GONE }
        // A second route to the insert-coin flow while the card is hidden during running time.
        chip = TextView(this).apply {
            text = "₱  Insert coin"
            setTextColor(Color.parseColor("#3B2300")); textSize = 14f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(dp(14), dp(7), dp(14), dp(7))
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#FFD45E"), Color.parseColor("#F59E0B"))).apply { cornerRadius = 999f }
            visibility = View.GONE          // shown by a double tap on the timer pill
            // Hiding the chip first means it slides away as the coin flow opens.
            setOnClickListener { hideChip(); onInsertCoin() }
        }
        // The chip sits top-right and the pill top-left, both 12 dp from the edges.
        root.addView(chip, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
            Gravity.TOP or Gravity.END).apply { rightMargin = dp(12); topMargin = dp(12) })
        root.addView(timePill, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
            Gravity.TOP or Gravity.START).apply { leftMargin = dp(12); topMargin = dp(12) })
        // Tapping the timer pill toggles the insert-coin chip.
        timePill.isClickable = true
        // Makes the pill a tap target; onTimerTap turns single and double taps into chip show and
        // hide.
        timePill.setOnClickListener { onTimerTap() }

        // ── Insert-coin window (full overlay while a coin window is open)
        coinPanel = buildCoinPanel()
        // Added after the content and pill so the open coin panel covers them.
        root.addView(coinPanel, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // ── Idle advert overlay on top of everything.
        adOverlay = buildAdOverlay()
        // Added last so the advert covers even the coin panel.
        root.addView(adOverlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // All lateinit view fields are set by the time this returns.
        return root
    }
    /**
     * A getter, so each use gets a new LayoutParams object.
     */
    private val fullWidthParams get() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

    // ── The Insert-Coin card (status line + resume button + coin button) ──────
    private fun buildCoinCard(): View {
        // Builds the card and, as a side effect, sets statusLabel and resumeButton for updateTime.
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            background = round("#16213F", dp(24)); setPadding(dp(22), dp(22), dp(22), dp(22))
        }
        card.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(18) }

        statusLabel = TextView(this).apply {
            setTextColor(Color.parseColor("#D7DEF5")); textSize = 14.5f
            gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, 0, 0, dp(16))
        }
        card.addView(statusLabel)

        // Resume button — shown only while the connection is paused
        resumeButton = Ui.button(this, "Resume connection", "secondary", true).apply { visibility = View.GONE
            // On a successful resume the state is polled at once, so the pill and unlock state
            // update without waiting for the next poll tick.
            setOnClickListener { VendoClient.resume(this@KioskActivity) { ok, msg -> toast(msg); if (ok) pollState() } } }
        card.addView(resumeButton)

        // The insert-coin button.
        card.addView(Ui.button(this, "₱  INSERT COIN", "primary", true).apply {
            // Larger text and the same gradient as the chip, on a 66 dp tall full-width button.
            textSize = 21f; setTextColor(Color.parseColor("#3B2300"))
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#FFD45E"), Color.parseColor("#F59E0B")))
                .apply { cornerRadius = dp(18).toFloat() }
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(66))
            // The same entry point as the chip, so both follow the license and pairing rules in
            // onInsertCoin.
            setOnClickListener { onInsertCoin() }
        })
        return card
    }

    // ── Idle advert: full-screen video; tap to dismiss ──
    private fun buildAdOverlay(): FrameLayout {
        // Starts hidden; showAd makes it visible and hideAd fades it out.
        val f = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0B1021")); visibility = View.GONE
            // Clickable so taps do not reach the kiosk underneath, and any tap on it hides the
            // advert.
            isClickable = true; setOnClickListener { hideAd(true) }     // any tap hides the advert
        }
        adVideo = VideoView(this).apply {
            // Loops muted; setScreenOnWhilePlaying(false) leaves the keep-screen-on decision to
            // keepScreenOn.
            setOnPreparedListener { mp -> mp.isLooping = true; mp.setVolume(0f, 0f)
                mp.setScreenOnWhilePlaying(false); start() }
            // If the built-in video also fails, Prefs now holds no custom video, so the second
            // error hides the advert; returning true marks the error as handled.
            setOnErrorListener { _, _, _ ->
                // Custom video failed: forget it and play the bundled default ad,
                // else hide the advert.
                if (Prefs.adVideoUri(this@KioskActivity).isNotEmpty()) {
                    Prefs.clearAdVideoUri(this@KioskActivity); setVideoURI(builtInAd()) }
                else hideAd(false)
                true
            }
        }
        f.addView(adVideo, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        // A listener on the video itself so taps that land on it also dismiss; it consumes the
        // event and acts on ACTION_UP.
        adVideo.setOnTouchListener { _, e ->
            if (e.action == MotionEvent.ACTION_UP) hideAd(true); true }
        // Tiny hint.
        f.addView(TextView(this).apply {
            text = "Tap the screen to start"; setTextColor(Color.parseColor("#CCFFFFFF")); textSize = 15f
            setPadding(dp(16), dp(8), dp(16), dp(8))
            background = round("#66000000", dp(20))
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            .apply { bottomMargin = dp(28) })
        return f
    }

    /** The default ad shipped inside the APK as a raw resource. */
    private fun builtInAd(): Uri =
        Uri.parse("android.resource://$packageName/${R.raw.melratro_ad}")

    /**
     * Shows the owner's chosen video if one is stored, else the built-in one.
     */
    private fun showAd() {
        if (adShowing) return
        adShowing = true
        // The chip is hidden so it is not left showing after the advert is dismissed.
        hideChip()
        // Cancelling also drops the pending end action of a running fade, which would set the
        // overlay to GONE.
        adOverlay.animate().cancel()   // a still-running hide animation would fade us out
        adOverlay.alpha = 1f
        adOverlay.visibility = View.VISIBLE
        val uri = Prefs.adVideoUri(this)
        // A URI that cannot be parsed or set falls back to the built-in video.
        try { adVideo.setVideoURI(if (uri.isNotEmpty()) Uri.parse(uri) else builtInAd()) }
        catch (e: Exception) { adVideo.setVideoURI(builtInAd()) }
    }

    /**
     * With animate false the overlay goes at once, used when leaving the front or when no video
     * can play.
     */
    private fun hideAd(animate: Boolean) {
        if (!adShowing) return
        adShowing = false
        // Restarting the idle clock stops the next tick from showing the advert again straight
        // away.
        lastTouch = System.currentTimeMillis()   // restart the idle clock from this tap
        // Playback stops only once the overlay is gone, so the video stays visible during the
        // fade.
        val done = { adOverlay.visibility = View.GONE; try { adVideo.stopPlayback() } catch (e: Exception) {} }
        // The fade takes 350 ms; hideAd(true) is used for renter taps and when time starts
        // running.
        if (animate) adOverlay.animate().alpha(0f).setDuration(350).withEndAction(done).start() else done()
    }

    /**
     * A double tap on the timer pill slides in the insert-coin chip.
     * A tap while the chip is showing hides it again.
     */
    private fun onTimerTap() {
        // Example: a tap at 1000 ms stores 1000; a tap at 1300 ms is 300 ms later, under 450, so
        // the chip shows and the time resets to 0; a tap at 1500 ms instead would be 500 ms later
        // and count as a new first tap.
        val now = System.currentTimeMillis()
        when {
            chipShown      -> { hideChip(); lastPillTap = now }    // chip showing → hide it
            (now - lastPillTap) < 450 -> { showChip(); lastPillTap = 0 }    // double tap → show chip
            else           -> { lastPillTap = now }                // first tap
        }
    }

    // The insert-coin chip slides in from the left and back out.

    private fun chipStartX(): Float =
        -(resources.displayMetrics.widthPixels - dp(24) - chip.width.coerceAtLeast(dp(140))).toFloat()

    /**
     * chipStartX gives the offset that puts the chip's left edge 12 dp from the screen's left
     * edge, so the chip slides in from the left.
     */
    private fun showChip() {
        if (chipShown) return; chipShown = true
        chip.visibility = View.VISIBLE
        // Example: width 1080 px, density 3 and a 300 px chip give -(1080 - 72 - 300) = -708 px; a
        // chip narrower than 140 dp is counted as 140 dp.
        chip.post {        // needs a laid-out width to know how far off-screen to start
            chip.translationX = chipStartX(); chip.alpha = 0f
            chip.animate().translationX(0f).alpha(1f).setDuration(450)
                .setInterpolator(DecelerateInterpolator()).start()
        }
    }
    /**
     * Slides back to the same start offset, and the chip is set to GONE only after the slide ends.
     */
    private fun hideChip() {
        if (!chipShown) return; chipShown = false
        chip.animate().translationX(chipStartX()).alpha(0f).setDuration(400)
            .setInterpolator(AccelerateInterpolator()).withEndAction { chip.visibility = View.GONE }.start()
    }

    // ── Insert-coin window ───────────────────────────────────────
    private fun buildCoinPanel(): FrameLayout {
        // Clickable so touches on the dim background do not reach the views underneath.
        val f = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#E6050814")); visibility = View.GONE; isClickable = true
        }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            background = round("#121A34", dp(28)); setPadding(dp(24), dp(26), dp(24), dp(22))
        }
        col.addView(TextView(this).apply { text = "Insert your coins now"; setTextColor(Color.WHITE); textSize = 20f
            setTypeface(typeface, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER_HORIZONTAL })
        col.addView(TextView(this).apply { text = "The coin box is open"; setTextColor(Color.parseColor("#9AA4C4"))
            textSize = 13.5f; gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, dp(2), 0, dp(10)) })

        // renderCoinPanel and tickCoinWindow set its seconds and fraction.
        ring = CoinRingView(this)
        col.addView(ring, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))

        coinLog = TextView(this).apply { setTextColor(Color.parseColor("#F5B731")); textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, dp(6), 0, dp(10)) }
        col.addView(coinLog)

        // Total / You-get row
        val totals = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            background = round("#0B1021", dp(16)); setPadding(dp(16), dp(12), dp(16), dp(12)) }
        // The two cells share the row equally; coinTotal shows pesos and coinGet shows time.
        coinTotal = coinCell(totals, "TOTAL", Gravity.START, "#FFFFFF")
        coinGet   = coinCell(totals, "YOU GET", Gravity.END, "#3EF0C0")
        col.addView(totals, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Reads Cancel until a coin is counted, then Done; both close the coin window through the
        // vendo.
        doneButton = Ui.button(this, "Cancel", "primary", true).apply {
            textSize = 19f
            (layoutParams as LinearLayout.LayoutParams).topMargin = dp(16)
            setOnClickListener { finishCoinWindow() }
        }
        col.addView(doneButton)

        f.addView(col, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER)
            .apply { leftMargin = dp(20); rightMargin = dp(20) })
        return f
    }

    /**
     * Adds a label above a value, with width 0 and weight 1 so every cell in the row gets the same
     * width; returns the value view for later updates.
     */
    private fun coinCell(parent: LinearLayout, label: String, gravity: Int, color: String): TextView {
        val c = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; this.gravity = gravity }
        c.addView(TextView(this).apply { text = label; setTextColor(Color.parseColor("#9AA4C4")); textSize = 11f; letterSpacing = 0.12f })
        val v = TextView(this).apply { setTextColor(Color.parseColor(color)); textSize = 22f
            setTypeface(typeface, android.graphics.Typeface.BOLD) }
        c.addView(v)
        parent.addView(c, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        return v
    }

    /**
     * Keep the screen on while a coin window is open, or when no screen timeout
     * is configured; otherwise let the configured screen timeout apply.
     */
    private fun keepScreenOn() {
        // Called after coinOpen changes and on resume, so callers must set coinOpen before calling
        // it.
        val flag = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        if (coinOpen || Prefs.screenTimeout(this) <= 0) window.addFlags(flag)
        else window.clearFlags(flag)
    }

    /**
     * Resets the local coin state, renders an empty panel, then slides it up 60 dp while fading in
     * over 300 ms.
     */
    private fun showCoinPanel(secondsLeft: Int) {
        coinOpen = true; keepScreenOn()
        // Example: a 30-second window sets coinMax and coinLeft to 30; a window of 0 still gets a
        // coinMax of 1.
        coinMax = secondsLeft.coerceAtLeast(1); coinLeft = secondsLeft; coinTotalPesos = 0
        renderCoinPanel(secondsLeft, 0, 0, emptyList())
        coinPanel.alpha = 0f; coinPanel.translationY = dp(60).toFloat(); coinPanel.visibility = View.VISIBLE
        coinPanel.animate().alpha(1f).translationY(0f).setDuration(300).start()
    }
    private fun hideCoinPanel() {
        // Returns if no window is open, so the vendo reporting closed and the Done button cannot
        // both run the close twice.
        if (!coinOpen) return; coinOpen = false; keepScreenOn()
        coinPanel.animate().alpha(0f).translationY(dp(60).toFloat()).setDuration(250)
            .withEndAction { coinPanel.visibility = View.GONE }.start()
        // Resetting the idle clock gives the renter AD_IDLE_MS after closing before the advert can
        // return; updateTime then shows the new time.
        lastTouch = System.currentTimeMillis(); updateTime()
    }

    /**
     * Example: 15 seconds left of a 30-second window gives a ring fraction of 0.5.
     */
    private fun renderCoinPanel(left: Int, total: Int, minutes: Int, coins: List<Int>) {
        ring.seconds = left; ring.fraction = left.toFloat() / coinMax
        coinLog.text = if (coins.isEmpty()) "Waiting for coins…" else coins.joinToString("   ") { "₱$it" }
        coinTotal.text = "₱$total"
        // A dash while no time has been earned, since shortTime(0) would be an empty string.
        coinGet.text = if (minutes > 0) shortTime(minutes) else "—"
        doneButton.text = if (total > 0) "Done" else "Cancel"
    }

    // Counts the coin window down locally once per tick; pollState corrects
    // it from the vendo's reported seconds.
    private fun tickCoinWindow() {
        // Stops at 0; the window itself ends only when the vendo reports it closed or the renter
        // closes it.
        if (coinLeft > 0) coinLeft--
        ring.seconds = coinLeft
        ring.fraction = coinLeft.toFloat() / coinMax
    }

    private fun finishCoinWindow() {
        // Disabled until the vendo answers so a second tap cannot send a second close.
        doneButton.isEnabled = false
        // Whatever the result, the panel hides and the state is polled so the new time shows.
        VendoClient.closeCoin(this) { _, _ ->
            doneButton.isEnabled = true
            hideCoinPanel(); pollState()
        }
    }

    /**
     * Example: 1505 minutes gives d = 1, h = 65 / 60 = 1 and m = 25, so "1d 1h 25m"; 90 gives "1h
     * 30m" and 0 gives an empty string.
     */
    private fun shortTime(minutes: Int): String {
        val d = minutes / 1440; val h = (minutes % 1440) / 60; val m = minutes % 60
        return listOfNotNull(if (d > 0) "${d}d" else null, if (h > 0) "${h}h" else null, if (m > 0) "${m}m" else null).joinToString(" ")
    }

    /** Timer actually counting down (portal session active, or stand-alone time base). */
    private fun timeRunning(): Boolean {
        // Unpaired, any time left counts; paired, only an active portal session counts, so a
        // paused balance does not block the advert.
        val paired = Prefs.isPaired(this)
        return secondsLeft() > 0 && (!paired || Prefs.portalState(this) == "active")
    }

    // Any touch resets the idle clock.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Covers touches anywhere in the activity, overlays included, and still passes the event
        // on.
        lastTouch = System.currentTimeMillis(); return super.dispatchTouchEvent(ev)
    }

    // ── Apps allowlist grid ─────────────────────────────────────────────────
    @SuppressLint("SetTextI18n")
    private fun renderApps() {
        // Rebuilt from scratch on each resume so apps added in the admin screen appear.
        grid.removeAllViews()
        // Sorted by package name, not by label.
        val pkgs = Lockdown.renterApps(this).sorted()
        // With no apps the grid holds a single hint instead.
        if (pkgs.isEmpty()) {
            grid.addView(TextView(this).apply {
                text = "No apps yet.\nLong-press “MelraTro Kiosk” → admin → Apps to add some."
                setTextColor(Color.parseColor("#9AA4C4")); textSize = 14f
                setPadding(dp(2), dp(6), 0, 0)
            }); return
        }
        val pm = packageManager
        for (pkg in pkgs) {
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(dp(6), dp(12), dp(6), dp(12))
                background = round("#111A33", dp(16))
                // Each cell goes through launchApp, which checks license, session and time before
                // starting anything.
                isClickable = true; setOnClickListener { launchApp(pkg) }
            }
            val icon = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(56), dp(56))
            }
            val label = TextView(this).apply {
                setTextColor(Color.parseColor("#D7DEF5")); textSize = 12f
                gravity = Gravity.CENTER; maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(6), 0, 0)
            }
            // A package that is no longer installed keeps its cell with the default icon and a
            // "(removed)" label.
            try {
                val ai = pm.getApplicationInfo(pkg, 0)
                icon.setImageDrawable(pm.getApplicationIcon(ai))
                label.text = pm.getApplicationLabel(ai)
            } catch (e: Exception) {
                icon.setImageResource(android.R.drawable.sym_def_app_icon); label.text = "(removed)"
            }
            cell.addView(icon); cell.addView(label)
            // Width 0 with column weight 1 makes the four columns equal in width.
            cell.layoutParams = GridLayout.LayoutParams().apply {
                width = 0; height = WRAP_CONTENT
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(dp(5), dp(5), dp(5), dp(5))
            }
            grid.addView(cell)
        }
    }

    // ── Time + unlock state ─────────────────────────────────────────────────
    // When paired, the portal session decides: no time until its state is known,
    // the reported remainder while paused, and the local countdown only while active.
    private fun secondsLeft(): Long {
        // Paired, the portal session decides: no time until its state is known, the reported
        // remainder while paused, and none unless active.
        if (Prefs.isPaired(this)) {
            if (!Prefs.portalKnown(this)) return 0
            if (Prefs.portalState(this) == "paused") return Prefs.portalRemaining(this).toLong()
            if (Prefs.portalState(this) != "active") return 0
        }
        // Example: a stored end 90,500 ms from now gives 90 seconds; an end in the past gives 0.
        return ((Prefs.timeUntil(this) - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
    }

    @SuppressLint("SetTextI18n")
    private fun updateTime() {
        // Reads every value once at the top so the status text, pill, overlay and lock below
        // agree.
        val s = secondsLeft()
        val license = KioskLicense.status(this)
        val paired = Prefs.isPaired(this)
        val portalReady = Prefs.portalKnown(this)
        val portalState = Prefs.portalState(this)
        val sessionActive = !paired || (portalReady && portalState == "active")
        val running = s > 0 && sessionActive
        val clock = TimeOverlay.format(s)

        // The first matching case wins, so a missing license hides every vendo message and vendo
        // problems hide the unlocked message.
        statusLabel.text = when {
            !license.active -> "Phone license required — open admin to activate"
            paired && !portalReady && Prefs.portalError(this).isEmpty() -> "Connecting to vendo…"
            paired && !portalReady -> "Could not reach the vendo: ${Prefs.portalError(this)}"
            paired && Prefs.portalError(this).isNotEmpty() -> "Vendo offline — using the last reported balance"
            paired && Prefs.phoneError(this).isNotEmpty() -> "Phone status not updating: ${Prefs.phoneError(this)}"
            paired && portalState == "paused" -> "Connection paused — resume to use the apps"
            s > 0 -> "Apps are unlocked · ${license.message}"
            else -> "No time — insert a coin to use the apps"
        }

        // Any time left shows the pill; the pause sign replaces the timer sign while the session
        // is not active, for example a paused balance.
        if (s > 0) {
            timePill.text = (if (running) "⏱ " else "⏸ ") + clock; timePill.visibility = View.VISIBLE
        } else timePill.visibility = View.GONE

        // While the kiosk is not in front, the running timer is shown through TimeOverlay.
        val showTimeOverlay = running && license.active && !inFront && !ownerAdminOpen
        // Shown only while the time is running, the license is active, the kiosk is out of front
        // and the admin screen is closed.
        if (showTimeOverlay) TimeOverlay.show(this, "⏱ $clock") else TimeOverlay.hide(this)

        // Resume is offered only when paused with a balance left to resume.
        resumeButton.visibility = if (paired && portalState == "paused" && s > 0) View.VISIBLE else View.GONE
        // The insert-coin card shows whenever the time is not running or the license is inactive.
        insertCard.visibility = if (running && license.active) View.GONE else View.VISIBLE

        // Time starting while the advert shows dismisses it with a fade.
        if (running && adShowing) hideAd(true)
        // The chip is hidden once time stops running.
        if (!running && chipShown) hideChip()
        // Unpaired always passes; paired passes only with a known portal state of active.
        val lockSessionAuthorized = !(paired && (!portalReady || portalState != "active"))
        // Access needs time left, an active license and an authorized session, all three.
        enforcePaidAccess(s > 0 && license.active && lockSessionAuthorized)
    }

    // ── Enforcement: only while paid time is active ────────────────────────
    // Locks the renter apps when access is not allowed and the admin screen is
    // not open. On a device owner the renter packages are suspended while locked.
    private fun enforcePaidAccess(authorized: Boolean) {
        // An open admin screen never locks, even with no time.
        val lock = !authorized && !ownerAdminOpen
        // Skips repeat work when the lock state has not changed since the last call.
        if (accessLocked == lock) return
        // True only when the last applied state was unlocked, not when it was unknown.
        val recovered = accessLocked == false
        accessLocked = lock
        // Going from unlocked to locked: bring the kiosk back to the front.
        if (lock && recovered) bringHomeToFront()
        // Without device-owner rights only the state and the return to home apply; nothing is
        // suspended.
        if (!dpm.isDeviceOwnerApp(packageName)) return
        // The kiosk's own package is removed from the list so it never suspends itself.
        val apps = Prefs.apps(this).filter { it != packageName }.toTypedArray()
        // An empty list means nothing to suspend or unsuspend.
        if (apps.isEmpty()) return
        try {
            // The call returns the packages it could not change; these are shown in the status
            // line.
            val failed = dpm.setPackagesSuspended(admin, apps, lock)
            if (failed.isNotEmpty()) statusLabel.text = "Could not lock these apps: ${failed.joinToString()}"
        } catch (e: Exception) {
            // Any exception from the policy call is shown in the status line instead of crashing
            // the tick.
            statusLabel.text = "Could not ${if (lock) "lock" else "unlock"} the renter apps: ${e.message}"
        }
    }

    /**
     * REORDER_TO_FRONT brings the existing kiosk forward and SINGLE_TOP stops a second copy
     * stacking on top; a failure to start is ignored.
     */
    private fun bringHomeToFront() {
        try {
            startActivity(Intent(this, KioskActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP))
        } catch (e: Exception) {}
    }

    /**
     * Refuses with a toast while the license is inactive, before contacting the vendo.
     */
    private fun onInsertCoin() {
        if (!KioskLicense.status(this).active) {
            toast("The phone trial has ended. Open admin to activate a phone license."); return
        }
        if (Prefs.isPaired(this)) {
            // Paired: ask the vendo to open its coin window.
            if (coinOpen) return
            // A reported window of 0 or less falls back to a 30-second panel; on success the state
            // is polled at once so the panel fills in.
            VendoClient.openCoin(this) { ok, msg, secs ->
                if (ok) { showCoinPanel(secs.takeIf { it > 0 } ?: 30); pollState() } else toast(msg)
            }
        } else {
            // Standalone: no hardware, so just credit 1 minute locally (to try the flow).
            val now = System.currentTimeMillis()
            // Time is added to whichever is later: now or the stored end. Example: an end 2
            // minutes ahead becomes 3 minutes ahead; an expired end becomes now plus 1 minute.
            val base = maxOf(now, Prefs.timeUntil(this))
            // The next updateTime then reads the new end through secondsLeft.
            Prefs.setTimeUntil(this, base + 60_000L)
            updateTime(); toast("Test: added 1:00. Pair with a vendo for real coins.")
        }
    }

    // Fetches the vendo state: updates an open coin window and stores the
    // portal session (or the error) for updateTime.
    private fun pollState() {
        // Runs from the tick, after resume, after closing a window and after opening one.
        VendoClient.state(this) { result ->
            val session = result.session
            val c = result.coin
            // Coin data is used only while the kiosk has its own window open.
            if (coinOpen && c != null) {
                if (c.open) {
                    coinLeft = c.secondsLeft                 // keep the ring in sync
                    // Raising coinMax keeps the ring fraction at 1 or below when the vendo extends
                    // the window.
                    if (c.secondsLeft > coinMax) coinMax = c.secondsLeft
                    if (c.total > coinTotalPesos) lastTouch = System.currentTimeMillis() // coin accepted
                    coinTotalPesos = c.total
                    renderCoinPanel(c.secondsLeft, c.total, c.minutes, c.coins)
                } else hideCoinPanel()
            }
            if (session != null) {
                Prefs.setPortalSession(this, session.state, session.secondsLeft)
                // The end time is set from now plus the reported seconds, so secondsLeft keeps
                // counting down locally between polls.
                Prefs.setTimeUntil(this, System.currentTimeMillis() + session.secondsLeft * 1000L)
                updateTime()
            } else if (result.error != null) {
                // A failed poll keeps the last session and only records the error, which
                // updateTime shows as vendo offline.
                Prefs.setPortalError(this, result.error); updateTime()
            }
        }
    }

    /**
     * Each tap re-checks the lock state before any launch.
     */
    private fun launchApp(pkg: String) {
        val licenseActive = KioskLicense.status(this).active
        val paired = Prefs.isPaired(this)
        val sessionActive = !paired || (Prefs.portalKnown(this) && Prefs.portalState(this) == "active")
        val paidSessionOpen = licenseActive && secondsLeft() > 0 && sessionActive
        // Applying the lock first means a tap with no time also suspends the apps if an earlier
        // check missed it.
        enforcePaidAccess(paidSessionOpen)
        if (!licenseActive) {
            toast("Activate a phone license to use the apps."); return
        }
        // The message explains why: a paused session, a state not yet known, or no active session.
        if (!sessionActive) {
            toast(
                if (Prefs.portalState(this) == "paused") "Resume the vendo connection first."
                else if (!Prefs.portalKnown(this)) "Connecting to the vendo."
                else "No paid time — insert a coin to use the apps."
            ); return
        }
        // Unpaired devices reach here with no time left, so this check also covers them.
        if (secondsLeft() <= 0)  { toast("Insert a coin to use the apps."); return }
        // A package the owner has listed as blocked is refused even with paid time.
        if (Lockdown.isBlocked(this, pkg)) { toast("This app is not available on the kiosk."); return }
        // A null intent means the package is gone or has no launcher activity.
        val intent = packageManager.getLaunchIntentForPackage(pkg)
        if (intent == null) { toast("That app is not installed anymore"); return }
        startActivity(intent)
    }

    // ── Owner password entry ────────────────────────────────────────────────
    private fun promptAdmin() {
        // A long press on the header opens this password dialog.
        val pad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(24), dp(24), dp(18))
            background = round("#121A34", dp(22))
        }
        pad.addView(TextView(this).apply { text = "🔒"; textSize = 30f; gravity = Gravity.CENTER_HORIZONTAL })
        pad.addView(TextView(this).apply {
            text = "Owner access"; setTextColor(Color.WHITE); textSize = 21f
            setTypeface(typeface, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(6), 0, dp(2))
        })
        pad.addView(TextView(this).apply {
            text = "Enter the admin password to manage this kiosk"
            setTextColor(Color.parseColor("#9AA4C4")); textSize = 13f; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 0, 0, dp(16))
        })
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            hint = "Admin password"; gravity = Gravity.CENTER
            setTextColor(Color.WHITE); setHintTextColor(Color.parseColor("#6B7699"))
        }
        pad.addView(input)
        // The dialog is created before the buttons so their listeners can dismiss it.
        val dlg = AlertDialog.Builder(this).setView(pad).create()

        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(18), 0, 0) }
        row.addView(Ui.button(this, "Cancel", "secondary").apply {
            layoutParams = LinearLayout.LayoutParams(0, dp(48), 1f).apply { rightMargin = dp(8) }
            setOnClickListener { dlg.dismiss() }
        })
        row.addView(Ui.button(this, "Open", "primary").apply {
            layoutParams = LinearLayout.LayoutParams(0, dp(48), 1f).apply { leftMargin = dp(8) }
            setOnClickListener {
                // Compared as plain text with the value from Prefs.adminPin.
                if (input.text.toString() == Prefs.adminPin(this@KioskActivity)) {
                    // The flag is set before the admin screen starts, so the onPause and ticks
                    // that follow do not lock the apps or pull the kiosk back.
                    dlg.dismiss(); ownerAdminOpen = true
                    startActivity(Intent(this@KioskActivity, AdminActivity::class.java))
                } else toast("Wrong password")
            }
        })
        pad.addView(row)
        // A transparent window lets the rounded pad show as the dialog's only background.
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dlg.show()
    }

    /**
     * Short toasts for every refusal and result message.
     */
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * A rounded, filled background used by the cards, cells and dialog.
     */
    private fun round(color: String, radius: Int) = GradientDrawable().apply {
        setColor(Color.parseColor(color)); cornerRadius = radius.toFloat()
    }

    /**
     * Called on resume and on every regained focus, since the bars can reappear after dialogs or
     * swipes.
     */
    private fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // A swipe shows the bars only briefly before they hide again.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Older releases use the deprecated immersive-sticky flags for the same effect.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    /**
     * Truncates toward zero: 22 dp at density 2.75 is 60.5, giving 60 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        // Ten seconds without touches while no time runs.
        private const val AD_IDLE_MS = 10_000L   // idle time before the advert shows
    }
}
