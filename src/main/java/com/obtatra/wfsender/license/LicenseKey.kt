package com.obtatra.wfsender.license

/**
 * Fixed values used to check licenses.
 */
object LicenseKey {
    /**
     * SHA-256 of the app's signing certificate DER, lowercase hex.
     */
    const val APP_CERTIFICATE: String = "2fbf779f1b860193471a14f38b7a4455c9a1fa5c4c55e6ed031c1eba019f52ec"

    /** The public key that checks license signatures, base64 of its DER (SubjectPublicKeyInfo) form. */
    const val PUBLIC: String =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEmCg2RnIL2HQpQ8BtdsVP/fr+b15Q67+kVZVzEJx+JGGt1k6A3m1th12G1Ev86WW8J4KHaFLbUeG7TYK3dVHFgQ=="
}
