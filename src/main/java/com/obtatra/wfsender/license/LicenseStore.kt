package com.obtatra.wfsender.license

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Persists a signed license file in private storage and exposes its state. Owns
 * the public key, the phone code the file must match, and the original-app check.
 */
class LicenseStore private constructor(private val context: Context) {

    private val prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE)

    /** This phone's code, shown on the locked screen. */
    val phoneCode: String = PhoneCode.of(
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    )

    /**
     * Runs evaluate() during construction, so prefs and phoneCode must stay declared above this
     * line; moved below, they would be unset when check() reads them.
     */
    private val _state = MutableStateFlow<LicenseResult?>(evaluate())

    /** Current verdict, or null when no license is stored. */
    val state: StateFlow<LicenseResult?> = _state

    private val _fileError = MutableStateFlow<String?>(null)

    /** A message when the most recently opened file wasn't accepted. */
    val fileError: StateFlow<String?> = _fileError

    /** The user has read [fileError]: the next refused file shows its message anew. */
    fun dismissFileError() {
        _fileError.value = null
    }

    /** License line for the log, null when no valid licence. */
    fun logLine(): String? = (_state.value as? LicenseResult.Valid)?.license?.logLine

    /** Re-run the check; true when the license is valid. */
    fun refresh(): Boolean {
        _state.value = evaluate()
        return _state.value is LicenseResult.Valid
    }

    /**
     * Verify and store the file found at [uri]. Returns true when a file was
     * read and looked like a licence — whether or not it was accepted. On a
     * rejected file the rejection message is shown in [fileError] and the prior
     * licence is kept: a bad or mistaken opening never strips an installed licence.
     */
    suspend fun openFile(uri: Uri): Boolean {
        val text = try {
            withContext(Dispatchers.IO) { read(uri) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops; any other read
            // failure counts as no file and returns false.
            throw e
        } catch (_: Exception) {
            null
        } ?: return false
        if (!LicenseFile.looksLike(text)) return false
        // A null from check() is treated as a rejection with the generic message.
        val verdict = check(text) ?: LicenseResult.Invalid("This license is not valid. Ask for a new license.")
        if (verdict is LicenseResult.Valid) {
            // Only an accepted file is written, so a rejected one leaves the stored licence and
            // its state untouched.
            prefs.edit().putString(FILE, text).apply()
            _state.value = verdict
            _fileError.value = null
        } else {
            _fileError.value = (verdict as LicenseResult.Invalid).message
        }
        return true
    }

    /**
     * Verify and store the file found at [uri], showing a generic message when
     * it is not a licence file.
     */
    suspend fun install(uri: Uri) {
        if (!openFile(uri)) {
            // False from openFile means the file was unreadable, over the size cap, or not
            // licence-shaped.
            _fileError.value = "This file is not a Masjid Clock license."
        }
    }

    private fun evaluate(): LicenseResult? {
        val text = prefs.getString(FILE, null) ?: return null
        return check(text)
    }

    private fun check(text: String): LicenseResult? {
        if (!originalApp()) return LicenseResult.Invalid(NOT_ORIGINAL)
        if (PUBLIC_KEY.isEmpty()) {
            return LicenseResult.Invalid("This license is not valid. Ask for a new license.")
        }
        val today = LocalDate.now()
        val lastSeen = prefs.getString(LAST_SEEN, null)
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val verdict = LicenseFile.check(
            text,
            LicenseFile.publicKey(PUBLIC_KEY),
            phoneCode,
            today,
            lastSeen,
        )
        // Remember the latest date seen.
        if (lastSeen == null || today.isAfter(lastSeen)) {
            // The stored date only moves forward: a clock turned back never lowers it, and an
            // unparsable stored value is replaced.
            prefs.edit().putString(LAST_SEEN, today.toString()).apply()
        }
        return verdict
    }

    /**
     * True only when the app is signed with the original certificate. When the
     * signatures cannot be read the check fails closed.
     */
    private fun originalApp(): Boolean {
        val pm = context.packageManager
        val certs: Array<Signature>? = try {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            }
            // Android P and later report signers through signingInfo; older versions only through
            // the deprecated signatures field.
            val info = pm.getPackageInfo(context.packageName, flags)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION") info.signatures
            }
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
        if (certs == null) return false
        // digest() resets the instance after each call, so one instance serves every certificate.
        val digest = MessageDigest.getInstance("SHA-256")
        return certs.any { cert ->
            digest.digest(cert.toByteArray()).joinToString("") { "%02x".format(it) } ==
                EXPECTED_CERT_SHA256
        }
    }

    private fun read(uri: Uri): String? {
        // Cap reads so a wrong or hostile URI cannot make the app buffer an
        // unbounded stream.
        context.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(4096)
            // Stops once more than MAX_FILE bytes are held, so at most 16384 + 4096 bytes are
            // buffered; anything over 16384 bytes gives null.
            while (buffer.size() <= MAX_FILE) {
                val read = input.read(chunk)
                if (read < 0) break
                buffer.write(chunk, 0, read)
            }
            if (buffer.size() > MAX_FILE) return null
            return buffer.toByteArray().decodeToString()
        }
        return null
    }

    companion object {
        const val NOT_ORIGINAL = "This copy of Masjid Clock is not original."
        private const val MAX_FILE = 16 * 1024
        private const val FILE = "file"
        private const val LAST_SEEN = "lastSeen"
        private const val PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEmCg2RnIL2HQpQ8BtdsVP/fr+b15Q67+kVZVzEJx+JGGt1k6A3m1th12G1Ev86WW8J4KHaFLbUeG7TYK3dVHFgQ=="
        private const val EXPECTED_CERT_SHA256 =
            "2fbf779f1b860193471a14f38b7a4455c9a1fa5c4c55e6ed031c1eba019f52ec"

        @Volatile
        private var instance: LicenseStore? = null

        fun get(context: Context): LicenseStore =
            instance ?: synchronized(this) {
                // Checked again under the lock so two racing callers build one instance; the
                // application context keeps the singleton from holding an Activity.
                instance ?: LicenseStore(context.applicationContext).also { instance = it }
            }
    }
}
