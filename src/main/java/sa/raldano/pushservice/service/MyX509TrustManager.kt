package sa.raldano.pushservice.service

import java.io.FileInputStream
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal class MyX509TrustManager : X509TrustManager {

    /**
     * Trust manager backed by the loaded truststore
     */
    private lateinit var sunJSSEX509TrustManager: X509TrustManager
    @Throws(Exception::class)
    constructor() {
        // Loads a JKS store from the relative file trustedCerts with a fixed passphrase; load
        // failures propagate out of the constructor.
        val keyStore = KeyStore.getInstance("JKS")
        val input = FileInputStream("trustedCerts")
        val password = "passphrase".toCharArray()
        keyStore.load(input, password)

        // Requires the SunJSSE provider; getInstance throws where it is absent.
        val factory = TrustManagerFactory.getInstance("SunX509", "SunJSSE")
        factory.init(keyStore)
        val trustManagers = factory.trustManagers
        // The first X509TrustManager is kept and the constructor returns; if there is none,
        // construction fails.
        trustManagers
                .filterIsInstance<X509TrustManager>()
                .forEach {
                    sunJSSEX509TrustManager = it
                    return
                }
        throw Exception("Couldn't initialize")
    }

    /**
     * Will check client trust.
     *
     * @param chain A certificate chain
     * @param authType The authentication type based on the client certificate
     */
    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        // Delegates fully; a rejected chain reaches the caller as CertificateException.
        try {
            sunJSSEX509TrustManager.checkClientTrusted(chain, authType)

        } catch (e: CertificateException) {
            throw e
        }
    }


    /**
     * Will check server trust.
     *
     * @param chain A certificate chain
     * @param authType The authentication type based on the server certificate
     */
    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {

        try {
            sunJSSEX509TrustManager.checkServerTrusted(chain, authType)

        } catch (e: CertificateException) {
            throw e
        }


    }



    /**
     * Will return list of accepted issuers
     *
     * @return The x.509 certificates which are accepted
     */
     override fun getAcceptedIssuers(): Array<X509Certificate> {
        // Reports exactly the issuers of the loaded truststore.
        return sunJSSEX509TrustManager.acceptedIssuers
    }


}
