package expo.modules.walkrdevicekey

import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import androidx.core.os.bundleOf
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.ArrayList

/**
 * Expo module that generates attested EC P-256 signing keys in the Android keystore,
 * exposes their public keys, signs with them and deletes them.
 *
 * The keystore returns an X.509 attestation chain for each generated key. When a
 * StrongBox-backed key is requested but StrongBox is unavailable, the key is
 * generated without StrongBox instead.
 */
class VelteroDeviceKeyModule : Module() {
  /**
   * When true, fall back to a non-StrongBox attested key if StrongBox is unavailable.
   */
  private val allowStrongBoxFallback = true

  private fun keyStore(): KeyStore =
    KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

  override fun definition() = ModuleDefinition {
    Name("VelteroDeviceKey")

    // Always reports support; a missing StrongBox is handled at key-generation time
    // by falling back to a non-StrongBox key.
    Function("isAttestationSupported") { true }

    Function("hasKey") { alias: String -> keyStore().containsAlias(alias) }

    AsyncFunction("generateAttestedKey") { alias: String, challenge: String, requireStrongBox: Boolean ->
      generate(alias, challenge, requireStrongBox)
    }

    AsyncFunction("getPublicKey") { alias: String ->
      val cert = keyStore().getCertificate(alias)
        ?: throw CodedException("E_NO_KEY", "No key under alias $alias.", null)
      uncompressedPointBase64url(cert.publicKey as ECPublicKey)
    }

    AsyncFunction("sign") { alias: String, message: String ->
      val entry = keyStore().getEntry(alias, null) as? KeyStore.PrivateKeyEntry
        ?: throw CodedException("E_NO_KEY", "No private key under alias $alias.", null)
      val signature = Signature.getInstance("SHA256withECDSA").apply {
        initSign(entry.privateKey)
        // SHA-256 here matches the only digest the key was created to allow.
        update(message.toByteArray(Charsets.UTF_8))
      }.sign()
      // The DER-encoded ECDSA signature, rendered as base64url.
      base64url(signature)
    }

    AsyncFunction("deleteKey") { alias: String ->
      val ks = keyStore()
      // The guard makes deleting an absent alias succeed silently.
      if (ks.containsAlias(alias)) ks.deleteEntry(alias)
    }
  }

  /**
   * Generate (and replace any existing) attested key for [alias]. The [challenge] is
   * bound into the attestation certificate.
   */
  private fun generate(alias: String, challenge: String, requireStrongBox: Boolean): Bundle {
    val ks = keyStore()
    // The old key is removed before generating, so a failed generation leaves no key under this
    // alias.
    if (ks.containsAlias(alias)) ks.deleteEntry(alias)

    // StrongBox can only be requested from API 28; on older devices the request is dropped rather
    // than failing.
    val wantStrongBox = requireStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    return try {
      generateWith(alias, challenge, strongBox = wantStrongBox)
    } catch (e: StrongBoxUnavailableException) {
      // With fallback enabled, this retries without StrongBox even when the caller required it;
      // the returned "strongBox" flag is then false.
      if (!requireStrongBox || allowStrongBoxFallback) {
        generateWith(alias, challenge, strongBox = false)
      } else {
        throw e
      }
    }
  }

  private fun generateWith(alias: String, challenge: String, strongBox: Boolean): Bundle {
    val spec = KeyGenParameterSpec.Builder(
      alias,
      KeyProperties.PURPOSE_SIGN,
    )
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
      // The challenge is embedded in the attestation certificate; the key itself
      // does not require user authentication.
      .setAttestationChallenge(challenge.toByteArray(Charsets.UTF_8))
      .setUserAuthenticationRequired(false)
      .apply {
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          setIsStrongBoxBacked(true)
        }
      }
      .build()

    val pair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE).run {
      initialize(spec)
      generateKeyPair()
    }

    // The chain is read back by alias because the generator returns only the key pair; its leaf
    // certificate carries the challenge.
    val chain = keyStore().getCertificateChain(alias)
      ?: throw CodedException("E_NO_ATTESTATION_CHAIN", "The keystore produced no certificate chain, so this key cannot be attested.", null)
    if (chain.isEmpty()) {
      throw CodedException("E_NO_ATTESTATION_CHAIN", "The keystore produced no certificate chain, so this key cannot be attested.", null)
    }

    // "strongBox" reports what this attempt requested, while "securityLevel" reports where the key
    // actually lives.
    return bundleOf(
      "publicKey" to uncompressedPointBase64url(pair.public as ECPublicKey),
      "attestationChain" to ArrayList(chain.map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }),
      "securityLevel" to securityLevelOf(pair.private),
      "strongBox" to strongBox,
    )
  }

  /**
   * Extract the keymaster security level from the key itself. [KeyInfo] carries a
   * security level on API 31+; on older APIs we fall back to the boolean
   * "is inside secure hardware" signal.
   */
  private fun securityLevelOf(key: PrivateKey): String {
    val info = KeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
      .getKeySpec(key, KeyInfo::class.java)
    // The security level on KeyInfo exists only from API 31; any unlisted level is reported as
    // TRUSTED_ENVIRONMENT.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return when (info.securityLevel) {
        KeyProperties.SECURITY_LEVEL_STRONGBOX -> "STRONG_BOX"
        KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "TRUSTED_ENVIRONMENT"
        KeyProperties.SECURITY_LEVEL_SOFTWARE -> "SOFTWARE"
        else -> "TRUSTED_ENVIRONMENT"
      }
    }
    // Before API 31, StrongBox cannot be told apart from a TEE, so both report
    // TRUSTED_ENVIRONMENT.
    @Suppress("DEPRECATION")
    return if (info.isInsideSecureHardware) "TRUSTED_ENVIRONMENT" else "SOFTWARE"
  }

  /** SEC1 uncompressed P-256 point (0x04 || X[32] || Y[32]) as base64url, no padding. */
  private fun uncompressedPointBase64url(key: ECPublicKey): String {
    val x = fixedWidth(key.w.affineX, 32)
    val y = fixedWidth(key.w.affineY, 32)
    val out = ByteArray(65)
    // 0x04 marks the uncompressed form; X fills bytes 1–32 and Y bytes 33–64.
    out[0] = 0x04
    x.copyInto(out, destinationOffset = 1)
    y.copyInto(out, destinationOffset = 33)
    return base64url(out)
  }

  /**
   * Render a coordinate as exactly [width] big-endian bytes. JCA yields minimal
   * two's-complement representations, which omit leading zero bytes and can carry
   * a leading 0x00 sign byte. Both are normalized so the point is always 65 bytes.
   */
  private fun fixedWidth(value: BigInteger, width: Int): ByteArray {
    var raw = value.toByteArray()
    // A positive coordinate with its top bit set comes back as 33 bytes led by a 0x00 sign byte;
    // dropping that byte leaves the 32 magnitude bytes.
    if (raw.size > width && raw[0].toInt() == 0) {
      raw = raw.copyOfRange(1, raw.size)
    }
    return when {
      raw.size == width -> raw
      // A coordinate below 2^248 comes back short, for example 31 bytes, so one zero byte is
      // prepended to reach 32.
      raw.size < width -> ByteArray(width - raw.size) + raw
      else -> throw CodedException("E_BAD_POINT", "A P-256 coordinate did not fit in $width bytes.", null)
    }
  }

  /**
   * 65 point bytes encode to 87 characters with no padding or line breaks.
   */
  private fun base64url(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

  private companion object {
    const val ANDROID_KEYSTORE = "AndroidKeyStore"
  }
}
