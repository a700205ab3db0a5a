// Stand-in for a device's keystore: the "AndroidKeyStore" JCA provider that the platform registers,
// backed on a device by its trusted environment and, on some, StrongBox. Not a keystore: keys are
// made in software by another installed provider and held in memory, and their attestation
// certificates are signed by a stand-in root. Only what the device-key module calls.
package device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.KeySpec
import java.util.Date
import java.util.Enumeration

class DeviceKeyStore private constructor(private val hasStrongBox: Boolean) :
  Provider(NAME, "1.0", "Stand-in for a device's keystore") {
  private class Held(val key: PrivateKey, val chain: Array<Certificate>, val strongBox: Boolean)

  private val held = HashMap<String, Held>()
  private val root = softwareGenerator().apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
  private val rootCertificate = certificate(ROOT, root.public, null)

  init {
    putService(Spi("KeyStore", NAME) { Store() })
    putService(Spi("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_EC) { Generator() })
    putService(Spi("KeyFactory", KeyProperties.KEY_ALGORITHM_EC) { Factory() })
  }

  private inner class Spi(type: String, algorithm: String, private val create: () -> Any) :
    Service(this@DeviceKeyStore, type, algorithm, DeviceKeyStore::class.java.name, null, null) {
    override fun newInstance(constructorParameter: Any?) = create()
  }

  private inner class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineContainsAlias(alias: String) = alias in held

    override fun engineDeleteEntry(alias: String) {
      held.remove(alias)
    }

    override fun engineGetCertificate(alias: String) = held[alias]?.chain?.first()

    override fun engineGetCertificateChain(alias: String) = held[alias]?.chain?.clone()

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) =
      held[alias]?.let { KeyStore.PrivateKeyEntry(it.key, it.chain) }

    /**
     * Reading a key by alias throws in this stub, whereas Android's keystore returns the private
     * key; here only getEntry gives the key.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key = throw UnsupportedOperationException()

    override fun engineGetCreationDate(alias: String): Date = throw UnsupportedOperationException()

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()

    /**
     * Listing aliases throws in this stub, and so does counting entries below, unlike Android's
     * keystore, which reports the aliases it holds.
     */
    override fun engineAliases(): Enumeration<String> = throw UnsupportedOperationException()

    override fun engineSize(): Int = throw UnsupportedOperationException()

    override fun engineIsKeyEntry(alias: String): Boolean = throw UnsupportedOperationException()

    override fun engineIsCertificateEntry(alias: String): Boolean = throw UnsupportedOperationException()

    override fun engineGetCertificateAlias(cert: Certificate): String = throw UnsupportedOperationException()

    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
  }

  private inner class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "Not initialized" }
      // A device without StrongBox refuses a key that asks for it.
      if (spec.isStrongBoxBacked && !hasStrongBox) throw StrongBoxUnavailableException()
      val pair = softwareGenerator().apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
      // The description below has fixed version numbers and empty authorization lists, whereas a
      // device fills them from its keystore's version and the key's properties.
      val level = if (spec.isStrongBoxBacked) STRONG_BOX else TRUSTED_ENVIRONMENT
      // The attestation extension in the layout of a key description: versions, security levels,
      // the challenge, a unique id and the two authorization lists.
      val description = DERSequence(
        arrayOf<ASN1Encodable>(
          ASN1Integer(300),
          ASN1Enumerated(level),
          ASN1Integer(300),
          ASN1Enumerated(level),
          DEROctetString(spec.attestationChallenge ?: ByteArray(0)),
          DEROctetString(ByteArray(0)),
          DERSequence(),
          DERSequence(),
        ),
      )
      val leaf = certificate("CN=Android Keystore Key", pair.public, description)
      held[spec.keystoreAlias] = Held(pair.private, arrayOf(leaf, rootCertificate), spec.isStrongBoxBacked)
      return pair
    }
  }

  private inner class Factory : KeyFactorySpi() {
    /**
     * Whatever KeySpec class is asked for, this stub gives a KeyInfo with fixed values: a 256-bit
     * signing key with SHA-256. Android reports the key's own properties instead.
     */
    override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
      val (alias, entry) = held.entries.first { it.value.key == key }
      val level = if (entry.strongBox) KeyProperties.SECURITY_LEVEL_STRONGBOX else KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
      val none = arrayOf<String>()
      return keySpec.cast(
        KeyInfo(
          alias, true, KeyProperties.ORIGIN_GENERATED, 256, null, null, null, KeyProperties.PURPOSE_SIGN,
          none, none, arrayOf(KeyProperties.DIGEST_SHA256), none, false, 0, 0, false, false, false, false, false,
          false, level, -1,
        ),
      )
    }

    override fun engineGeneratePublic(keySpec: KeySpec): PublicKey = throw UnsupportedOperationException()

    override fun engineGeneratePrivate(keySpec: KeySpec): PrivateKey = throw UnsupportedOperationException()

    override fun engineTranslateKey(key: Key): Key = throw UnsupportedOperationException()
  }

  /** A certificate for [key], signed by the stand-in root, carrying [attestation] if given. */
  private fun certificate(subject: String, key: PublicKey, attestation: DERSequence?): Certificate {
    val now = Date()
    val builder = JcaX509v3CertificateBuilder(
      X500Name(ROOT),
      BigInteger.valueOf(now.time),
      now,
      Date(now.time + 365L * 24 * 60 * 60 * 1000),
      X500Name(subject),
      key,
    )
    attestation?.let { builder.addExtension(ASN1ObjectIdentifier(ATTESTATION_OID), false, it) }
    return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(root.private)))
  }

  private fun softwareGenerator() =
    KeyPairGenerator.getInstance("EC", Security.getProviders("KeyPairGenerator.EC").first { it.name != NAME })

  companion object {
    private const val NAME = "AndroidKeyStore"
    private const val ROOT = "CN=Stand-in attestation root"
    private const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"
    private const val TRUSTED_ENVIRONMENT = 1
    private const val STRONG_BOX = 2

    /**
     * Registers a new, empty keystore first in the provider list, as the platform would, on a
     * device with or without StrongBox.
     */
    fun register(strongBox: Boolean) {
      Security.removeProvider(NAME)
      Security.insertProviderAt(DeviceKeyStore(strongBox), 1)
    }
  }
}
