// Part of the host stand-in (see HostMain.kt): Android Keystore, which Robolectric lacks. A JCA
// provider named "AndroidKeyStore", as Android installs at process start, whose keys stay in this
// process's memory: the key generator takes the alias and size of a KeyGenParameterSpec, the key
// store hands the keys out (MasterKey and EncryptedSharedPreferences' keyset encryption use them).
package com.priritix.agent.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Installs a provider named AndroidKeyStore whose key store and AES generator share one in-memory
 * alias-to-key map, so a generated key is then found under its alias.
 */
object HostKeyStore {
  private val keys = Collections.synchronizedMap(mutableMapOf<String, Key>())

  /** Installs the provider once per process. */
  fun install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
  }

  class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for Android Keystore") {
    init {
      put("KeyStore.AndroidKeyStore", Store::class.java.name)
      put("KeyGenerator.AES", AesGenerator::class.java.name)
    }
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      keys[alias] = key
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("encoded keys")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException("certificates")
    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }
    override fun engineAliases() = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
  }

  class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom? = null

    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
      this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
      val spec = spec ?: throw IllegalStateException("not initialised")
      val generator = KeyGenerator.getInstance("AES", "SunJCE")
      // Unlike Android Keystore, only the spec's alias and size are used: its purposes, modes and
      // paddings go unenforced, and the stored SunJCE key exposes its material and is lost when
      // the process ends.
      generator.init(spec.keySize.takeIf { it > 0 } ?: 256, random ?: SecureRandom())
      return generator.generateKey().also { keys[spec.keystoreAlias] = it }
    }
  }
}
