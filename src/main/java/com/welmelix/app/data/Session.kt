package com.welmelix.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.MutableLiveData
import androidx.work.WorkManager
import com.welmelix.app.core.ApiClient
import com.welmelix.app.core.AuthResult
import com.welmelix.app.core.DeviceId
import com.welmelix.app.core.Plan
import com.welmelix.app.core.Root
import com.welmelix.app.core.ServerInfo
import com.welmelix.app.core.SyncMe
import com.welmelix.app.core.User
import com.welmelix.app.core.Workspace
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Locale

/** Process-wide session state: the API client, the signed-in account, and
 *  device preferences, persisted to SharedPreferences and restored at startup. */
object Session {
    /**
     * init() must run before any member that reads prefs or app, or it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var app: Context

    /**
     * Until init() runs, this client has an empty base URL and no token.
     */
    @Volatile var api: ApiClient = ApiClient("")
        private set
    @Volatile var user: User = User.from(null)
        private set
    @Volatile var plan: Plan = Plan.from(null)
        private set
    @Volatile var server: ServerInfo = ServerInfo.from(null)
        private set
    /** The active workspace. */
    @Volatile var workspace: Workspace = Workspace.from(null)
        private set

    /**
     * Being signed in depends only on the token, so clear() signs out by blanking api.token.
     */
    val signedIn: Boolean get() = api.token.isNotEmpty()

    fun init(context: Context) {
        app = context.applicationContext
        prefs = app.getSharedPreferences("welmelix", Context.MODE_PRIVATE)
        // A missing or undecryptable token becomes "", so the session starts signed out.
        api = client(Vault.decrypt(prefs.getString("token", "") ?: "") ?: "")
        // One try covers all five restores. A malformed entry leaves it and every later field in
        // this order at its default, while earlier fields keep their restored values.
        try {
            prefs.getString("user", null)?.let { user = User.from(JSONObject(it)) }
            prefs.getString("plan", null)?.let { plan = Plan.from(JSONObject(it)) }
            prefs.getString("server", null)?.let { server = ServerInfo.from(JSONObject(it)) }
            prefs.getString("workspace", null)?.let { workspace = Workspace.from(JSONObject(it)) }
            prefs.getString("sync", null)?.let { sync = SyncMe.from(JSONObject(it)) }
        } catch (_: Exception) {}
        // Theme and language are applied only after prefs is assigned, because both read from it.
        applyTheme()
        initLanguage()
    }

    /** The base URL in use. Paths are added per request. */
    fun base(): String = devServer.ifEmpty { "https://cloud.example" }

    /** Test-server override, kept in the "dev_server" pref; empty when unset. */
    var devServer: String
        get() = prefs.getString("dev_server", "") ?: ""
        set(v) { prefs.edit().putString("dev_server", v).apply() }

    fun client(token: String = ""): ApiClient = ApiClient(base(), token, agent())

    fun agent(): String =
        "WelmeLix-Android/1.0.0 (Android ${Build.VERSION.RELEASE})"

    fun device(): DeviceId {
        // A stable random per-install id.
        var id = prefs.getString("device_uid", "") ?: ""
        if (id.isEmpty()) {
            // "android-" plus 16 random bytes as hex gives 40 characters.
            id = "android-" + randomHex(16)
            prefs.edit().putString("device_uid", id).apply()
        }

        // For example, "samsung" and "SM-G991B" become "Samsung SM-G991B", capped at 60
        // characters.
        val m = Build.MANUFACTURER.replaceFirstChar { c -> c.uppercase() }
        return DeviceId(id, "$m ${Build.MODEL}".trim().take(60), "1.0.0")
    }

    val installId: String
        get() {
            var id = prefs.getString("install_id", "") ?: ""
            // An id must be exactly 32 lowercase hex characters, the shape randomHex(16) produces.
            // Anything else, including a missing value, is replaced.
            if (!id.matches(Regex("^[0-9a-f]{32}$"))) {
                id = randomHex(16)
                // A new id means this install has never been counted — re-register.
                prefs.edit().putString("install_id", id).putBoolean("install_sent", false).apply()
            }
            return id
        }

    /** Whether the install has been reported. */
    var installSent: Boolean
        get() = prefs.getBoolean("install_sent", false)
        set(v) { prefs.edit().putBoolean("install_sent", v).apply() }

    /**
     * The mask makes each byte unsigned, so -1 formats as "ff" rather than a negative value. The
     * output is always 2 × bytes characters.
     */
    fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** Record a freshly-signed-in account. */
    fun signIn(client: ApiClient, r: AuthResult) {
        // The new client is published before prefs are written, so signedIn is true immediately.
        api = client
        // The token is stored encrypted (see Vault), never in the clear.
        prefs.edit()
            .putString("token", Vault.encrypt(client.token))
            .putString("last_email", r.user.email).apply()
        update(r)
    }

    /** Refresh the account/plan/server snapshot from a sync response. */
    fun update(r: AuthResult) {
        // Bump LiveData only when the avatar/name actually changed.
        if (r.user.avatar != user.avatar || r.user.name != user.name) userChanged.postValue(System.currentTimeMillis())
        // This assignment must follow the avatar/name check above, which compares against the
        // previous user.
        user = r.user; workspace = r.workspace; plan = r.plan; server = r.server
        // The raw server JSON is persisted for plan, server and workspace, with "{}" when a
        // section is absent. init() restores from these entries.
        prefs.edit()
            .putString("user", user.toJson().toString())
            .putString("plan", r.raw.optJSONObject("plan")?.toString() ?: "{}")
            .putString("server", r.raw.optJSONObject("server")?.toString() ?: "{}")
            .putString("workspace", r.raw.optJSONObject("workspace")?.toString() ?: "{}")
            .apply()
    }

    /** Bumped when the signed-in account's avatar or name changes. */
    val userChanged = MutableLiveData(0L)

    fun setUser(u: User) {
        user = u
        prefs.edit().putString("user", u.toJson().toString()).apply()
        // Unlike update(), this always notifies observers, even if nothing changed.
        userChanged.postValue(System.currentTimeMillis())
    }

    fun updatePlan(p: Plan, raw: JSONObject?) {
        plan = p
        // With raw null the new plan stays in memory only, and the next cold start restores the
        // previously stored plan.
        if (raw != null) prefs.edit().putString("plan", raw.toString()).apply()
    }

    fun updateServer(s: ServerInfo, raw: JSONObject?) {
        server = s
        if (raw != null) prefs.edit().putString("server", raw.toString()).apply()
    }

    // --------------------------------------------------------------------------
    // The sync snapshot, persisted so it survives a cold start.
    // --------------------------------------------------------------------------
    @Volatile var sync: SyncMe? = null
        private set

    fun updateSync(s: SyncMe) {
        sync = s
        prefs.edit().putString("sync", s.toJson().toString()).apply()
    }

    /** The roots we can browse — the snapshot's roots, or a Personal
     *  fallback before the first snapshot lands. */
    val roots: List<Root> get() = sync?.roots ?: listOf(Root("p", "personal", "My files", 0, 0, "owner", ""))

    /** The root for a given id, or null. */
    fun root(id: String): Root? = roots.firstOrNull { it.root == id }

    /** The block size from the sync snapshot, else from the server info. */
    val blockSize: Int get() = sync?.blockSize ?: server.blockSize

    /** Whether a feature is available, preferring the snapshot's flag map and
     *  falling back to the plan. */
    fun has(feature: String): Boolean {
        // A flag present in the snapshot wins even when false. The plan is consulted only when
        // there is no snapshot or the key is absent.
        return sync?.features?.get(feature) ?: plan.has(feature)
    }

    /** The last signed-in email, kept across sign-out. */
    val lastEmail: String get() = prefs.getString("last_email", "") ?: ""

    /** Sign out — wipe the account, its prefs, background work and local caches,
     *  keeping only device identity, language, theme and the last email. */
    fun clear() {
        api.token = ""; user = User.from(null); workspace = Workspace.from(null); plan = Plan.from(null); sync = null
        // Prefs that survive sign-out.
        val keep = mapOf(
            "last_email" to lastEmail,
            "device_uid" to (prefs.getString("device_uid", "") ?: ""),
            "install_id" to (prefs.getString("install_id", "") ?: ""),
            "lang" to (prefs.getString("lang", "") ?: ""),
            "dev_server" to (prefs.getString("dev_server", "") ?: ""),
        )
        // Theme and install_sent are read before the clear, since their getters read prefs.
        val kTheme = theme
        val kInstallSent = installSent
        // Kept values that are empty are not rewritten, so their getters fall back to defaults.
        prefs.edit().clear().also { e ->
            keep.forEach { (k, v) -> if (v.isNotEmpty()) e.putString(k, v) }
            e.putString("theme", kTheme).putBoolean("install_sent", kInstallSent)
        }.apply()
        // Account-scoped background work must not run for the ex-account.
        try { WorkManager.getInstance(app).cancelAllWork() } catch (_: Exception) {}
        // Local stores are wiped after background work is cancelled.
        Transfers.wipe()
        Offline.wipe()
        CameraDb.wipe(app)
        Thumbs.clear(app)
        Inbox.wipe()
        // listFiles() returns null when the directory cannot be listed, and then nothing is
        // deleted.
        app.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    // --------------------------- theme & language ---------------------------
    /** "system", "light" or "dark". */
    var theme: String
        get() = prefs.getString("theme", "system") ?: "system"
        set(v) {
            // The value is saved first because applyTheme() reads it back through the getter.
            prefs.edit().putString("theme", v).apply()
            applyTheme()
        }

    fun applyTheme() {
        AppCompatDelegate.setDefaultNightMode(
            when (theme) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
    }

    /** AppCompat locale tag for a choice. Bengali gets the Latin numeral
     *  extension (-u-nu-latn). */
    private fun tag(v: String) = if (v == "bn") "bn-u-nu-latn" else v

    var language: String
        get() {
            val l = AppCompatDelegate.getApplicationLocales()
            // This reports the active AppCompat locale, not the stored "lang" value. It returns
            // only the primary language, so "bn-u-nu-latn" reads back as "bn".
            return if (l.isEmpty) "system" else l[0]?.language ?: "system"
        }
        set(v) {
            prefs.edit().putString("lang", v).apply()
            AppCompatDelegate.setApplicationLocales(
                if (v == "system") LocaleListCompat.getEmptyLocaleList()
                else LocaleListCompat.forLanguageTags(tag(v)),
            )
            // This runs after setApplicationLocales so the API client receives the newly chosen
            // language.
            refreshLanguage()
        }

    /** Below API 33, re-applies the stored language choice at startup. */
    private fun initLanguage() {
        // Below API 33 the stored choice is applied only when no application locale is already
        // set, and never for "system".
        if (Build.VERSION.SDK_INT < 33) {
            val stored = prefs.getString("lang", "system") ?: "system"
            if (stored != "system" && AppCompatDelegate.getApplicationLocales().isEmpty) {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag(stored)))
            }
        }
        // This runs on every API level so ApiClient always gets a language at startup.
        refreshLanguage()
    }

    /** File list presentation: list or grid. */
    var grid: Boolean
        get() = prefs.getBoolean("grid", false)
        set(v) { prefs.edit().putBoolean("grid", v).apply() }

    /** Text-editor display prefs. */
    var editorMono: Boolean
        get() = prefs.getBoolean("editor_mono", false)
        set(v) { prefs.edit().putBoolean("editor_mono", v).apply() }
    var editorWrap: Boolean
        get() = prefs.getBoolean("editor_wrap", true)
        set(v) { prefs.edit().putBoolean("editor_wrap", v).apply() }

    /** The stored signature text. */
    var signature: String
        get() = prefs.getString("signature", "") ?: ""
        set(v) { prefs.edit().putString("signature", v).apply() }

    /** Timeline grouping: false = days, true = months. */
    var timelineMonths: Boolean
        get() = prefs.getBoolean("timeline_months", false)
        set(v) { prefs.edit().putBoolean("timeline_months", v).apply() }

    /** Scanner enhance filter. */
    var scanFilter: String
        get() = prefs.getString("scan_filter", "color") ?: "color"
        set(v) { prefs.edit().putString("scan_filter", v).apply() }

    /** Scanned-PDF page size. */
    var scanPaper: String
        get() = prefs.getString("scan_paper", "a4") ?: "a4"
        set(v) { prefs.edit().putString("scan_paper", v).apply() }

    /** The shared prefs handle. */
    fun prefs(): SharedPreferences = prefs

    /** Tells the API client which language to send. */
    fun refreshLanguage() {
        val l = AppCompatDelegate.getApplicationLocales()
        // With no app locale set, the device default language is sent.
        ApiClient.lang = if (!l.isEmpty) (l[0]?.language ?: "en") else Locale.getDefault().language
    }

    // --------------------------- camera backup ---------------------------
    var cameraOn: Boolean
        get() = prefs.getBoolean("camera_on", false)
        set(v) { prefs.edit().putBoolean("camera_on", v).apply() }
    var cameraWifiOnly: Boolean           // default: Wi-Fi only
        get() = prefs.getBoolean("camera_wifi", true)
        set(v) { prefs.edit().putBoolean("camera_wifi", v).apply() }
    var cameraCharging: Boolean
        get() = prefs.getBoolean("camera_charging", false)
        set(v) { prefs.edit().putBoolean("camera_charging", v).apply() }
    var cameraVideos: Boolean             // default: photos only
        get() = prefs.getBoolean("camera_videos", false)
        set(v) { prefs.edit().putBoolean("camera_videos", v).apply() }
    /** Only back up items dated on/after this time in epoch seconds (0 = whole library). */
    var cameraSince: Long
        get() = prefs.getLong("camera_since", 0L)
        set(v) { prefs.edit().putLong("camera_since", v).apply() }
    /** Last status the background worker wrote. */
    var cameraLast: String
        get() = prefs.getString("camera_last", "") ?: ""
        set(v) { prefs.edit().putString("camera_last", v).apply() }
    /** Running count of items camera backup has uploaded. */
    var cameraCount: Long
        get() = prefs.getLong("camera_count", 0L)
        set(v) { prefs.edit().putLong("camera_count", v).apply() }
    /** Show a system notification per background upload. Default on. */
    var notifyOn: Boolean
        get() = prefs.getBoolean("notify_on", true)
        set(v) { prefs.edit().putBoolean("notify_on", v).apply() }
}
