/*
 * Lazily builds one shared SSL socket factory whose trust check accepts a server chain that either
 * the bundled self-signed roots or the system store validates. factory(ctx) loads the PEM asset
 * into an empty key store, wraps both trust managers in one combined manager and initialises a TLS
 * context with it. The result is published through a volatile field with double-checked locking,
 * so concurrent callers get the same instance.
 */
package com.dalvanix.jialian

import android.content.Context
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * RainTls — 自签根 + 系统证书的合并 TLS 信任
 * 做法：读 assets/rain_ca.pem 中的自签根，放进空 KeyStore 生成 TrustManager；
 *      对每次服务端握手：
 *        1) 先用「自签根信任链」校验，通过即放行；
 *        2) 失败再走「系统默认信任链」；
 *        3) 两边都不过 → 抛出系统链的 CertificateException。
 */
object RainTls {

    @Volatile private var factory: SSLSocketFactory? = null

    /** 取（并惰性缓存）合并信任的 SSLSocketFactory；加载失败返回 null */
    fun factory(ctx: Context): SSLSocketFactory? {
        // This is the fast path without the lock, and the volatile read sees a factory published
        // by another thread.
        factory?.let { return it }
        synchronized(this) {
            // The check is repeated inside the lock so that two threads racing past the first
            // check build the factory only once.
            factory?.let { return it }
            return try {
                val cf = CertificateFactory.getInstance("X.509")
                val certs: Collection<Certificate> =
                    ctx.assets.open("rain_ca.pem").use { cf.generateCertificates(it) }
                val rainKs = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                    // Loading with null for both arguments creates an empty in-memory store.
                    load(null, null)
                    certs.forEachIndexed { i, c -> setCertificateEntry("rain-ca-$i", c) }
                }
                val rainTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(rainKs) }
                // first() throws when no X509 manager exists, and the catch below turns that into
                // null.
                val rainTm = rainTmf.trustManagers.filterIsInstance<X509TrustManager>().first()

                // 系统默认信任链
                val sysTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(null as KeyStore?) }
                val sysTm = sysTmf.trustManagers.filterIsInstance<X509TrustManager>().first()

                val combo = object : X509TrustManager {
                    // Client chains are checked only against the bundled roots, with no system
                    // fallback.
                    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = rainTm.checkClientTrusted(chain, authType)
                    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                        try {
                            rainTm.checkServerTrusted(chain, authType)  // 先用自签根校验
                        } catch (e: Exception) {
                            sysTm.checkServerTrusted(chain, authType)  // 失败再走系统链
                        }
                    }
                    override fun getAcceptedIssuers(): Array<X509Certificate> =
                        rainTm.acceptedIssuers + sysTm.acceptedIssuers
                }
                val ctxSsl = SSLContext.getInstance("TLS")
                // No key managers are given, so no client certificate is offered.
                ctxSsl.init(null, arrayOf<TrustManager>(combo), null)
                factory = ctxSsl.socketFactory
                factory
            } catch (e: Exception) {
                // A failure is not cached, so a later call tries the whole build again.
                null
            }
        }
    }
}
