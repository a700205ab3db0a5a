/*
 * Drives the device-key module through a Host, and making a Host registers a new, empty keystore,
 * so each test starts with no keys. Each call goes through settled and takes its one result, so
 * every function here must settle before it returns. A rejection comes back as a CodedException
 * value rather than being thrown. Keys are checked from outside: the public point is rebuilt into
 * a P-256 key, and the chain is parsed as X.509 and verified.
 */
package expo.modules.walkrdevicekey

import android.os.Bundle
import com.veltero.example.Host
import com.veltero.example.settled
import expo.modules.kotlin.exception.CodedException
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class VelteroDeviceKeyModuleTest {
  private val host = Host()

  private fun call(function: String, vararg args: Any?, on: Host = host) = on.settled("VelteroDeviceKey", function, *args).single()

  /**
   * The challenge follows the alias, so "login" is attested with "challenge-login", which the last
   * test reads back from the leaf.
   */
  private fun generate(alias: String, requireStrongBox: Boolean = false, on: Host = host) =
    call("generateAttestedKey", alias, "challenge-$alias", requireStrongBox, on = on) as Bundle

  /**
   * Chain entries use the standard base64 alphabet, unlike the url-safe public key and signature,
   * and the leaf comes first, the root second.
   */
  private fun chain(key: Bundle) = key.getStringArrayList("attestationChain")!!.map {
    CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(it))) as X509Certificate
  }

  /** The public key that a base64url SEC1 point stands for. */
  private fun publicKey(point: String): ECPublicKey {
    val bytes = Base64.getUrlDecoder().decode(point)
    // An uncompressed SEC1 point is 65 bytes: the 0x04 tag, then X and Y as 32 bytes each for
    // P-256.
    assertEquals(65, bytes.size)
    assertEquals(0x04.toByte(), bytes[0])
    val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
    val w = ECPoint(BigInteger(1, bytes.copyOfRange(1, 33)), BigInteger(1, bytes.copyOfRange(33, 65)))
    return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, params.getParameterSpec(ECParameterSpec::class.java))) as ECPublicKey
  }

  @Test
  fun isAttestationSupported() {
    assertEquals(true, call("isAttestationSupported"))
  }

  @Test
  fun hasKey() {
    assertEquals(false, call("hasKey", "login"))
    generate("login")
    assertEquals(true, call("hasKey", "login"))
  }

  @Test
  fun generateAttestedKey() {
    val key = generate("login")
    val point = key.getString("publicKey")!!
    // 65 bytes in base64url make 87 characters without padding (21 groups of 4, plus 3 for the
    // last 2 bytes), so 88 would mean padding was kept.
    assertEquals(87, point.length)
    val chain = chain(key)
    assertEquals(2, chain.size)
    assertEquals(publicKey(point).w, (chain[0].publicKey as ECPublicKey).w)
    // verify throws, and so fails the test, unless the leaf was signed with the root's key.
    chain[0].verify(chain[1].publicKey)
    assertEquals("TRUSTED_ENVIRONMENT", key.getString("securityLevel"))
    assertEquals(false, key.getBoolean("strongBox"))
  }

  @Test
  fun getPublicKey() {
    val key = generate("login")
    assertEquals(key.getString("publicKey"), call("getPublicKey", "login"))
  }

  @Test
  fun sign() {
    val key = generate("login")
    // The non-ASCII text checks that the signed bytes are the UTF-8 ones, and the verifier expects
    // the DER form that SHA256withECDSA uses.
    val signature = call("sign", "login", "héllo") as String
    val verifier = Signature.getInstance("SHA256withECDSA").apply {
      initVerify(publicKey(key.getString("publicKey")!!))
      update("héllo".toByteArray(Charsets.UTF_8))
    }
    assertTrue(verifier.verify(Base64.getUrlDecoder().decode(signature)))
  }

  @Test
  fun deleteKey() {
    generate("login")
    assertNull(call("deleteKey", "login"))
    assertEquals(false, call("hasKey", "login"))
    // An absent alias succeeds too.
    assertNull(call("deleteKey", "login"))
  }

  @Test
  fun generatingAgainReplacesTheKey() {
    val first = generate("login").getString("publicKey")
    val second = generate("login").getString("publicKey")
    assertNotEquals(first, second)
    assertEquals(second, call("getPublicKey", "login"))
  }

  @Test
  fun strongBoxFallsBackWithoutItAndIsUsedWithIt() {
    // The default Host has no StrongBox, so asking for it must still give a trusted-environment
    // key rather than a rejection.
    val fallback = generate("login", requireStrongBox = true)
    assertEquals(false, fallback.getBoolean("strongBox"))
    assertEquals("TRUSTED_ENVIRONMENT", fallback.getString("securityLevel"))

    // Making this Host registers a new keystore in place of the default host's, so keys made
    // before it are gone from then on.
    val strongBox = generate("login", requireStrongBox = true, on = Host(strongBox = true))
    assertEquals(true, strongBox.getBoolean("strongBox"))
    assertEquals("STRONG_BOX", strongBox.getString("securityLevel"))
  }

  @Test
  fun unknownAliasRejectsNoKey() {
    assertEquals("E_NO_KEY", (call("getPublicKey", "missing") as CodedException).code)
    assertEquals("E_NO_KEY", (call("sign", "missing", "hello") as CodedException).code)
  }

  @Test
  fun leafCertificateCarriesTheChallenge() {
    val leaf = chain(generate("login"))[0]
    // This OID is the Android key attestation extension, and element 4 of its key description is
    // the attestation challenge.
    val description = JcaX509ExtensionUtils.parseExtensionValue(leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")) as ASN1Sequence
    assertArrayEquals("challenge-login".toByteArray(), (description.getObjectAt(4) as ASN1OctetString).octets)
  }
}
