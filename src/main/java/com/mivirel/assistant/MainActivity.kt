package com.mivirel.assistant

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.VibratorManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.core.content.FileProvider

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Shows the assistant's page, served by a local server on 127.0.0.1 under a secret path, in a WebView.
 */
class MainActivity : Activity() {
    /**
     * Set at construction, before any WebView exists, so the page cannot be inspected through
     * remote debugging.
     */
    init { WebView.setWebContentsDebuggingEnabled(false) }

    private var web: WebView? = null
    private var server: PhoneServer? = null
    private var fileRequest: ValueCallback<Array<Uri>>? = null
    private var cameraFile: File? = null
    private var cameraUri: Uri? = null
    private var microphoneRequest: PermissionRequest? = null
    @Volatile private var pageShown = false
    private val appLock by lazy { AppLock(this) }
    private val updates by lazy {
        AppUpdates(this) { state, message ->
            web?.evaluateJavascript(
                "window.quarkUpdateStatus&&quarkUpdateStatus(${JSONObject().put("state", state).put("message", message)})",
                null
            )
        }
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    @Volatile private var pendingShortcut = ""
    private val backCallback = OnBackInvokedCallback { handleBack() }
    private var startingAssistant = false

    // A share from another app, held until the page takes it. The image is read from its content:// URI right away,
    // while the grant still holds, and carried as Base64 beside the text.
    private val shared = AtomicReference<JSONObject?>()
    private var pendingImageChat: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate and removed from the intent; the page takes it through
        // takeShortcut, which empties it.
        intent?.getStringExtra("shortcut")?.let { pendingShortcut = it; this.intent.removeExtra("shortcut") }
        // If the page is not yet built when the delay ends, no keyboard is asked for.
        if (pendingShortcut == "ask") keyboardSoon(1400)
        super.onCreate(savedInstanceState)
        // Only on a first start; a recreated activity does not hold the splash again.
        if (savedInstanceState == null) holdLaunchScreen()
        captureShared(intent)
        captureImageChat(intent)
        Brand.migrate(applicationContext)
        CrashDiag.install(applicationContext)
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback)
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        startAssistant()
    }

    // Finishes a sign-in returned through a quark://auth link and tells the page whether it worked.
    private fun handleSignInLink(i: Intent?) {
        if (i == null) return
        val data = i.data ?: return
        if (data.scheme != "quark" || data.host != "auth") return
        val code = data.getQueryParameter("code") ?: return
        // The data is cleared first so the same code is never used twice; with no server running,
        // the code is dropped.
        i.data = null
        val running = server ?: return
        scope.launch(Dispatchers.IO) {
            val ok = running.finishSignIn(code)
            withContext(Dispatchers.Main) { web?.evaluateJavascript("window.quarkSignedIn&&window.quarkSignedIn($ok)", null) }
        }
    }

    private fun captureShared(i: Intent?) {
        if (i == null) return
        val text = when (i.action) {
            Intent.ACTION_PROCESS_TEXT -> i.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            Intent.ACTION_SEND -> i.getStringExtra(Intent.EXTRA_TEXT)
            else -> null
        }
        val image = if (i.action == Intent.ACTION_SEND && i.type?.startsWith("image/") == true)
            i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) else null
        if (text.isNullOrBlank() && image == null) return
        val payload = JSONObject()
        text?.takeIf { it.isNotBlank() }?.let { payload.put("text", it.take(8000)) }
        image?.takeIf { it.scheme == "content" }?.let { uri ->
            runCatching {
                contentResolver.openInputStream(uri)?.use { stream ->
                    // One byte over the limit is read so an oversized image can be told apart and dropped.
                    val bytes = stream.readNBytes(6_000_001)
                    // 6,000,000 bytes become about 8,000,000 Base64 characters.
                    if (bytes.size <= 6_000_000) {
                        payload.put("image", Base64.encodeToString(bytes, Base64.NO_WRAP))
                        payload.put("mime", contentResolver.getType(uri) ?: "image/jpeg")
                    }
                }
            }
        }
        // If the image was too large and there is no text, nothing is stored.
        if (payload.length() > 0) shared.set(payload)
        // The action is cleared even when nothing was stored, so the same intent is not read
        // twice.
        i.action = null
    }

    // Holds the system splash until the page has loaded, for at least LAUNCH_MIN_MS and at most LAUNCH_MAX_MS.
    private fun holdLaunchScreen() {
        val started = SystemClock.uptimeMillis()
        val content = window.decorView.findViewById<View>(android.R.id.content) ?: return
        content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val elapsed = SystemClock.uptimeMillis() - started
                // For example, a page shown at 300 ms keeps the splash until 500 ms; a page that
                // never shows releases it at 2500 ms.
                if (elapsed >= LAUNCH_MAX_MS || (pageShown && elapsed >= LAUNCH_MIN_MS)) {
                    content.viewTreeObserver.removeOnPreDrawListener(this)
                    return true
                }
                // Schedule another pass so the check runs again.
                content.postDelayed({ content.invalidate() }, 50)
                // Returning false skips this frame, which keeps the splash up.
                return false
            }
        })
        // Fades the splash out instead of the default exit.
        splashScreen.setOnExitAnimationListener { view -> view.animate().alpha(0f).setDuration(240).withEndAction { view.remove() }.start() }
    }

    // Opened from an image generation notification; the owner is checked when the page takes it.
    private fun captureImageChat(source: Intent?) {
        source?.getStringExtra("imageChat")?.let {
            // With no imageOwner extra, put with null leaves no owner key in the object.
            pendingImageChat = JSONObject().put("chatId", it).put("owner", source.getStringExtra("imageOwner"))
            source.removeExtra("imageChat")
            source.removeExtra("imageOwner")
        }
    }

    private fun keyboardSoon(delayMs: Long) {
        window.decorView.postDelayed({ web?.let { page -> page.requestFocus(); val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager; manager.showSoftInput(page, 0) } }, delayMs)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        captureImageChat(intent)
        // Lets the page open the chat of a tapped image notification.
        web?.evaluateJavascript("window.imageQueue&&imageQueue.openNotification()", null)
        val shortcut = intent.getStringExtra("shortcut")
        if (shortcut != null) {
            pendingShortcut = shortcut
            intent.removeExtra("shortcut")
            web?.evaluateJavascript("window.quarkShortcut&&quarkShortcut()", null)
            // The activity is reused here, so ask for the keyboard again.
            if (shortcut == "ask") keyboardSoon(500)
        }
        handleSignInLink(intent)
        captureShared(intent)
        web?.evaluateJavascript("window.takeShared&&takeShared()", null)
        if (intent.getBooleanExtra("chooseModel", false)) openModelSheet()
    }

    private fun openModelSheet() {
        intent.removeExtra("chooseModel")
        web?.evaluateJavascript(
            "if(typeof pause==='function')pause();document.getElementById('model')?.click();",
            null
        )
    }

    // Starts the local server and the WebView showing its page; a previous server is released first on the IO thread.
    private fun startAssistant() {
        // Repeated calls while a start is running are ignored; the flag is cleared in finally
        // whether the start succeeds or fails.
        if (startingAssistant) return
        startingAssistant = true
        intent.removeExtra("chooseModel")
        // The old server and view are dropped before anything awaits, so callbacks in between see
        // no server and no page.
        val stale = server
        server = null
        web?.destroy()
        web = null
        scope.launch {
            var acquired: PhoneServer? = null
            try {
                // Release of the old server and acquire of the new one run in this order on one IO
                // call.
                val ready = withContext(Dispatchers.IO) { WrenRuntime.release(stale); WrenRuntime.acquire(applicationContext).also { acquired = it } }
                server = ready
                // The origin has no trailing slash; it is the base for the prefix checks in
                // shouldOverrideUrlLoading and the origin check in onPermissionRequest.
                val url = "http://127.0.0.1:${ready.listeningPort}"
                val view = WebView(this@MainActivity)
        view.setBackgroundColor(Color.BLACK)
        view.addJavascriptInterface(Navigation(), "WrenNavigation")
        view.settings.javaScriptEnabled = true
        // Zoom is off in every form: pinch, built-in controls and on-screen buttons.
        view.settings.setSupportZoom(false); view.settings.builtInZoomControls = false; view.settings.displayZoomControls = false
        // The chat CSS sizes type itself, so the device font scale is not applied on top.
        view.settings.textZoom = 100
        view.settings.setSupportMultipleWindows(false)
        view.settings.javaScriptCanOpenWindowsAutomatically = false
        view.settings.allowFileAccessFromFileURLs = false
        view.settings.allowUniversalAccessFromFileURLs = false
        view.settings.saveFormData = false
        view.settings.setGeolocationEnabled(false)
        view.settings.safeBrowsingEnabled = true
        view.overScrollMode = View.OVER_SCROLL_NEVER
        view.isHorizontalScrollBarEnabled = false
        view.isVerticalScrollBarEnabled = false
        // Long-press on images and links is consumed so no context menu opens for them.
        view.setOnLongClickListener { w ->
            val t = (w as WebView).hitTestResult.type
            t == WebView.HitTestResult.IMAGE_TYPE || t == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || t == WebView.HitTestResult.SRC_ANCHOR_TYPE
        }
        // localStorage is the page's store; no file or content access at all.
        view.settings.domStorageEnabled = true
        view.settings.mediaPlaybackRequiresUserGesture = false   // the assistant starts mic/audio on its own
        view.settings.allowFileAccess = false
        view.settings.allowContentAccess = false
        view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        view.webViewClient = object : WebViewClient() {
            // Marks the page shown after a short settle, which releases the launch screen.
            override fun onPageFinished(view: WebView, loadedUrl: String) {
                // The 80 ms delay lets the first paint settle before the splash lets go.
                view.postDelayed({ pageShown = true; view.rootView.invalidate() }, 80)
            }

            // Only this server's own pages load here, and sub-frames only under /ui-frame. https links open in
            // another app and mailto links in a mail app.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // A sub-frame request returns true, which blocks it, unless it lies under
                // "$url/ui-frame".
                if (!request.isForMainFrame) return !request.url.toString().startsWith("$url/ui-frame")
                if (request.url.toString().startsWith("$url/")) return false
                if (request.url.scheme == "https") startActivity(Intent(Intent.ACTION_VIEW, request.url))
                // Wrapped because there may be no app to handle mailto links.
                if (request.url.scheme == "mailto") runCatching { startActivity(Intent(Intent.ACTION_SENDTO, request.url)) }
                // Every other main-frame link is blocked.
                return true
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            // Errors and warnings are logged by file and line only, without the message text.
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR || message.messageLevel() == ConsoleMessage.MessageLevel.WARNING)
                    Log.w("WrenWeb", "(${message.sourceId().substringAfterLast('/')}:${message.lineNumber()})")
                return true
            }

            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // A chooser still waiting is answered with null before the new callback replaces
                // it, so every callback gets exactly one answer.
                fileRequest?.onReceiveValue(null); fileRequest = cb
                return try {
                    // Camera capture for image inputs goes to a private file, asking for the camera permission first.
                    if (params.isCaptureEnabled && params.acceptTypes.any { it.startsWith("image/") }) {
                        // Request codes: 42 file chooser, 43 camera permission for a capture, 44
                        // photo capture, 1 page microphone or camera, 74 permissions asked by the
                        // page.
                        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) launchPhotoCapture() else requestPermissions(arrayOf(Manifest.permission.CAMERA), 43)
                        true
                    } else {
                        startActivityForResult(params.createIntent(), 42); true
                    }
                } catch (e: Exception) { fileRequest?.onReceiveValue(null); fileRequest = null; true }
            }

            // Only microphone and camera requests from this app's own page are granted, once the matching Android
            // permissions are held; anything else is denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    val captureResources = request.resources.filter {
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE || it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    }
                    // The origin comes back with a trailing slash, so it is trimmed before
                    // comparing with url, which has none.
                    val ownPage = request.origin.toString().trimEnd('/') == url
                    // One resource other than audio or video capture denies the whole request, not
                    // just that resource.
                    if (!ownPage || captureResources.size != request.resources.size) return@runOnUiThread request.deny()
                    val required = captureResources.map {
                        if (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE) Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO
                    }
                    val missing = required.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                    if (missing.isEmpty()) request.grant(captureResources.toTypedArray()) else {
                        // Only one page request waits for the system dialog; an earlier one still
                        // waiting is denied.
                        microphoneRequest?.deny(); microphoneRequest = request
                        requestPermissions(missing.toTypedArray(), 1)
                    }
                }
            }
            override fun onPermissionRequestCanceled(request: PermissionRequest) { if (microphoneRequest == request) microphoneRequest = null }
        }
        val root = FrameLayout(this@MainActivity).apply { setBackgroundColor(Color.BLACK) }
        root.addView(view)
        // Pads the root by the keyboard height so the page sits above the keyboard.
        root.setOnApplyWindowInsetsListener { v, insets -> v.setPadding(0, 0, 0, keyboardLift(insets.getInsets(WindowInsets.Type.ime()).bottom)); insets }
        setContentView(root)
        appLock.reassert()
                view.loadUrl("$url/${ready.secret}/")
                web = view
                // The model is set up only after the page has started loading.
                withContext(Dispatchers.IO) { ready.initialize(); ready.wakeModel() }
            } catch (error: Throwable) {
                // Cancellation is rethrown so that scope.cancel() in onDestroy ends this start
                // quietly instead of showing the error toast and calling finish(); a server acquired
                // but not yet stored, which onDestroy could not release, is released here.
                if (error is CancellationException) {
                    if (server !== acquired) withContext(NonCancellable + Dispatchers.IO) { WrenRuntime.release(acquired) }
                    throw error
                }
                server?.stop(); pendingShutdown = server?.close(); server = null
                web?.destroy(); web = null
                Toast.makeText(this@MainActivity, "Orlon couldn’t start: ${error.message}", Toast.LENGTH_LONG).show()
                finish()
            } finally {
                startingAssistant = false
            }
        }
    }

    // Photos are taken into a private cache file shared through this app's FileProvider; captures older than a day
    // are cleared first.
    private fun launchPhotoCapture() {
        try {
            val dir = File(cacheDir, "camera").apply { mkdirs() }
            // 86,400,000 ms is 24 hours.
            dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 86_400_000) it.delete() }
            val photo = File.createTempFile("photo-", ".jpg", dir).also { cameraFile = it }
            val uri = FileProvider.getUriForFile(this, "$packageName.camera", photo).also { cameraUri = it }
            // The URI is also put in clipData because the grant flags apply to the intent's data
            // and clipData, not to EXTRA_OUTPUT, so without it the camera app could not write the
            // file.
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply { putExtra(MediaStore.EXTRA_OUTPUT, uri); clipData = ClipData.newRawUri("Photo", uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }, 44)
        } catch (e: Exception) {
            cameraFile?.delete(); cameraFile = null; cameraUri = null; fileRequest?.onReceiveValue(null); fileRequest = null
            Toast.makeText(this, "Couldn’t open the camera.", Toast.LENGTH_SHORT).show()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 44) {
            // An OK result with an empty or missing file counts as cancelled.
            val selected = cameraUri.takeIf { resultCode == RESULT_OK && (cameraFile?.length() ?: 0L) > 0L }
            fileRequest?.onReceiveValue(selected?.let { arrayOf(it) }); fileRequest = null
            // The file is kept only when its URI went to the page.
            if (selected == null) cameraFile?.delete()
            cameraFile = null; cameraUri = null
        }
        if (requestCode == 42) {
            fileRequest?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileRequest = null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 43) {
            // The camera is the only permission asked under 43, so the first result decides.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) launchPhotoCapture()
            else { fileRequest?.onReceiveValue(null); fileRequest = null }
            return
        }
        // Any other request code lands here. A waiting page request is granted only when every
        // asked permission was granted; an empty result, as from a dismissed dialog, denies it.
        microphoneRequest?.let { request ->
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) request.grant(request.resources)
            else request.deny()
        }
        microphoneRequest = null
    }

    companion object {
        private const val LAUNCH_MIN_MS = 500L
        private const val LAUNCH_MAX_MS = 2500L

        private var pendingShutdown: Future<*>? = null
    }

    // Voice and camera pause while the app is hidden, and voice is re-enabled when it comes back.
    override fun onPause() { updates.pause(); appLock.onPause(); WrenRuntime.appVisible = false; WrenRuntime.frontendListening = false; if (microphoneRequest == null) web?.evaluateJavascript("if(typeof stopCamera==='function')stopCamera();if(typeof pause==='function')pause('Voice paused');", null); web?.onPause(); super.onPause() }

    /**
     * appVisible is checked again on the IO thread in case the app was hidden again before the
     * task ran.
     */
    override fun onResume() { super.onResume(); updates.resume(); appLock.onResume(); WrenRuntime.appVisible = true; scope.launch(Dispatchers.IO) { if (WrenRuntime.appVisible) runCatching { ImageGeneration.resume(applicationContext) } }; web?.onResume(); web?.evaluateJavascript("if(typeof ready!=='undefined'&&ready&&!enabled&&!starting&&(typeof chatMode==='undefined'||!chatMode))enableVoice(true);", null) }

    // Back closes the page's open popover or dialog first; the app finishes only when the page reports nothing to close.
    private fun handleBack() {
        val page = web ?: return finish()
        // The script's 1 or 0 comes back as the string "1" or "0". An open conversation panel
        // counts as nothing to close. If a cancel handler calls preventDefault, the dialog stays
        // open but back still counts as handled.
        page.evaluateJavascript("(()=>{const pop=document.querySelector(':popover-open');if(pop){pop.hidePopover();return 1}const dialogs=[...document.querySelectorAll('dialog[open]')];const top=document.activeElement?.closest('dialog')||dialogs.at(-1);if(!top||top.id==='conversation-panel')return 0;if(top.id==='account-panel'&&typeof window.orlonAuthBack==='function')return window.orlonAuthBack()?1:0;const cancel=new Event('cancel',{cancelable:true});if(top.dispatchEvent(cancel))top.close();return 1;})()") { handled -> if (handled == "0") finish() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { handleBack() }

    override fun onDestroy() {
        updates.close()
        onBackInvokedDispatcher.unregisterOnBackInvokedCallback(backCallback)
        scope.cancel(); fileRequest?.onReceiveValue(null); fileRequest = null; web?.destroy()
        // The server is released on a background thread, off the main thread.
        val toRelease = server; Executors.newSingleThreadExecutor().apply { submit { WrenRuntime.release(toRelease) }; shutdown() }
        super.onDestroy()
    }

    inner class Navigation {
        // Only a plain #rrggbb colour is accepted.
        @JavascriptInterface
        fun setTheme(background: String, dark: Boolean) {
            // matches needs the whole string: "#1a2b3c" is used, while "#1a2b3c80" or "red" is
            // ignored even though parseColor would take them.
            if (!Regex("#[0-9a-fA-F]{6}").matches(background)) return; val color = Color.parseColor(background)
            runOnUiThread { Theme.applyWindow(window, color, dark); web?.setBackgroundColor(color) }
        }

        // Whether the system is in dark mode.
        @JavascriptInterface
        fun systemDark(): Boolean = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        // Hands over a share once, emptying the slot.
        @JavascriptInterface
        fun takeShared(): String = shared.getAndSet(null)?.toString().orEmpty()

        @JavascriptInterface
        fun voiceActive(active: Boolean) { WrenRuntime.frontendListening = active }

        // A click gets the click effect, anything else a tick.
        @JavascriptInterface
        fun haptic(kind: String) { val id = if (kind == "click") VibrationEffect.EFFECT_CLICK else VibrationEffect.EFFECT_TICK; runCatching { getSystemService(VibratorManager::class.java).defaultVibrator.vibrate(VibrationEffect.createPredefined(id)) } }
        @JavascriptInterface
        fun setLocationEnabled(enabled: Boolean) { WrenLocation.setEnabled(applicationContext, enabled) }

        // Asks only for the permissions in this list; anything else the page names is ignored.
        @JavascriptInterface
        fun requestPermissions(json: String) {
            val allowed = setOf(Manifest.permission.READ_CALENDAR, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
            // Malformed JSON counts as an empty list, and nothing is asked.
            val permissions = runCatching { JSONArray(json).let { a -> (0 until a.length()).map { a.getString(it) } } }.getOrDefault(emptyList()).filter { it in allowed }
            if (permissions.isNotEmpty()) runOnUiThread { this@MainActivity.requestPermissions(permissions.toTypedArray(), 74) }
        }

        @JavascriptInterface
        fun updateFeedUrl(): String = AppUpdates.feedUrl()

        @JavascriptInterface
        fun startUpdate() = runOnUiThread { updates.start() }

        /**
         * "[]" when no server is running.
         */
        @JavascriptInterface
        fun installedModels(): String = server?.modelsJson() ?: "[]"

        @JavascriptInterface
        @Throws(JSONException::class)
        fun diagnosticsInfo() = CrashDiag.info(this@MainActivity)

        @JavascriptInterface
        fun diagnosticsCrash() = CrashDiag.latest(this@MainActivity)

        @JavascriptInterface
        fun diagnosticsPending() = CrashDiag.pending(this@MainActivity)

        @JavascriptInterface
        fun diagnosticsClearCrash() { CrashDiag.clear(this@MainActivity) }

        @JavascriptInterface
        fun diagnosticsEndpoint(): String = server?.diagnosticsEndpoint() ?: ""

        @JavascriptInterface
        fun diagnosticsDevice(): String = server?.diagnosticsDevice() ?: ""

        @JavascriptInterface
        fun setDiagnosticsEnabled(on: Boolean) { CrashDiag.setEnabled(this@MainActivity, on) }

        // Opens the system share sheet with the report, cut to 20,000 characters.
        @JavascriptInterface
        fun shareText(text: String) {
            // A chooser that cannot be opened is ignored.
            runOnUiThread { runCatching { startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text.take(20_000)) }, "Share diagnostic report")) } }
        }

        @JavascriptInterface
        fun selectModel(id: String): Boolean = server?.activateModel(id) == true

        @JavascriptInterface
        fun openAppSettings() = runOnUiThread { runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))) } }

        // Whether the microphone permission is granted.
        @JavascriptInterface
        fun hasMicPermission(): Boolean = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        // Opens the sign-in page in another app, only for the sign-in host over https.
        @JavascriptInterface
        fun openSignIn(url: String) = runOnUiThread { runCatching { val parsed = Uri.parse(url); if (parsed.scheme == "https" && parsed.host == "api.signin.example") startActivity(Intent(Intent.ACTION_VIEW, parsed)) } }

        // Handed over only when it belongs to the account signed in now.
        @JavascriptInterface
        fun takeImageChat(): String = pendingImageChat
            ?.takeIf { it.optString("owner") == ImageGeneration.owner(applicationContext) }
            ?.toString().orEmpty().also { pendingImageChat = null }

        @JavascriptInterface
        fun takeShortcut() = pendingShortcut.also { pendingShortcut = "" }

        @JavascriptInterface
        fun appLock() = appLock.enabled()

        @JavascriptInterface
        fun setAppLock(on: Boolean) = appLock.setEnabled(on)

        // Opens the model chooser on the page.
        @JavascriptInterface
        fun openModels(appearance: String) = runOnUiThread { openModelSheet() }
    }
}
