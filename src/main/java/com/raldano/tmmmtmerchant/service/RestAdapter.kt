package com.raldano.tmmmtmerchant.service

import com.raldano.tmmmtmerchant.BuildConfig
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.warehouse.ServiceApi
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The Retrofit services over ServiceApi: noAuthService plain, serviceApi with the stored user's
 * pkid and sessionId headers, read at each request.
 */
object RestAdapter {
    /** The system property standin.server (absent on a device) sends every call to that host. */
    private val standInServer: HttpUrl? = System.getProperty("standin.server")?.let { HttpUrl.get(it) }

    /**
     * These must stay below standInServer, or create would run while it is still null.
     */
    val noAuthService: ServiceApi = create(false)
    val serviceApi: ServiceApi = create(true)

    private fun create(auth: Boolean): ServiceApi {
        val client = OkHttpClient.Builder()
        // The profile is read from the database per request, so a sign-in or sign-out takes effect
        // on the next call; with no stored profile, or a null field, that header is simply left
        // out.
        if (auth) client.addInterceptor { chain ->
            val request = chain.request().newBuilder()
            getUserProfileFromDB()?.let { user ->
                user.pkid?.let { request.header("pkid", it.toString()) }
                user.sessionId?.let { request.header("sessionId", it) }
            }
            chain.proceed(request.build())
        }
        // Added after the auth interceptor, so it runs second; only scheme, host and port change,
        // while path and query are kept.
        standInServer?.let { server ->
            client.addInterceptor { chain ->
                val request = chain.request()
                chain.proceed(request.newBuilder().url(request.url().newBuilder()
                        .scheme(server.scheme()).host(server.host()).port(server.port()).build()).build())
            }
        }
        // HttpUrl.get throws IllegalArgumentException on a malformed URL, here or on the property
        // read above.
        return Retrofit.Builder()
                .baseUrl(standInServer ?: HttpUrl.get(BuildConfig.NODE_SERVER_URL))
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ServiceApi::class.java)
    }
}
