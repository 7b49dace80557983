/*
 * Wraps the Retrofit interface IClientApi in one singleton that the rest of the app calls. Write
 * methods build a JSON RequestBody, either by hand with JSONObject or by serializing a model with
 * Gson, and turn an optional token into an Authorization header; read methods pass straight
 * through. Every read of the private api property builds a fresh OkHttpClient and Retrofit
 * instance, choosing TLS settings by Android version. Returned Observables do no network work
 * until subscribed.
 */
package com.torvabex.torvabex.data.networking

import android.os.Build
import android.util.Log

import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.data.pojo.AddPresentationDetailResponse
import com.torvabex.torvabex.data.pojo.Device
import com.torvabex.torvabex.data.pojo.Favorite
import com.torvabex.torvabex.data.pojo.Feedback
import com.torvabex.torvabex.data.pojo.Plenary
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.Room
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Speaker
import com.torvabex.torvabex.data.pojo.Status
import com.torvabex.torvabex.data.pojo.Track
import com.torvabex.torvabex.data.pojo.User
import com.torvabex.torvabex.data.pojo.Volunteer
import com.google.gson.Gson

import java.io.File
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext

import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

import okio.Okio

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import rx.Observable

object ApiService {
    private const val PRODUCTION_SERVER_PATH = "https://api-server.example/"
    private const val STAGING_SERVER_PATH = PRODUCTION_SERVER_PATH
    /**
     * Both server constants hold the same URL, so either choice gives the same API_PATH. The
     * system property torvabex.server points the app at another server, such as one on this machine.
     */
    val SERVER_PATH: String = System.getProperty("torvabex.server") ?: PRODUCTION_SERVER_PATH
    /**
     * Retrofit resolves the relative paths in IClientApi against this, so "sessions" becomes
     * SERVER_PATH + "api/v0/sessions". SERVER_PATH is joined with no separator, so a
     * torvabex.server value needs its own trailing slash.
     */
    val API_PATH = SERVER_PATH + "api/v0/"

    /**
     * Posts the presentation id and type with the attendee count and the not_show value as one
     * JSON object; attendeesCount 42 sends "count": 42. A null token sends no Authorization
     * header, because Retrofit skips null header values.
     */
    fun updateAtendeesCount(presentation: Presentation, attendeesCount: Int, token: String?, not_show: Int): Observable<AddPresentationDetailResponse> {
        val jsonObject = JSONObject()
        jsonObject.put("presentation_id", presentation.presentationId)
        jsonObject.put("presentation_type", presentation.presentationType)
        jsonObject.put("count", attendeesCount)
        jsonObject.put("not_show", not_show)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
        // A token abc becomes the header value "Token token=abc".
        return api.updateAttendeesCount(body, if (token != null) "Token token=" + token else null)
    }


    fun downloadFile(token: String?, url: String): Observable<File> {
        return api.downloadFileAuth(if (token != null) "Token token=" + token else null, url).flatMap<File> { response ->
            try {
                // Only exactly 200 counts as success; other 2xx codes such as 206 take the error
                // branch.
                if (response != null && response.code() == 200 && response.body() != null) {

                    val networkResponse = response.raw().networkResponse()
                    val arrStr = networkResponse!!.request()!!.url()!!.encodedPath()!!.split("/")
                    val fileName = arrStr[arrStr.size - 1]
                    // Depends on TorvabexApplication.onCreate having stored the context before any
                    // download runs.
                    val outFile = File(TorvabexApplication.applicationContext?.getExternalFilesDir(null).toString(), fileName)

                    // use closes the file even when writing fails.
                    Okio.buffer(Okio.sink(outFile)).use { sink ->
                        sink.writeAll(response.body()!!.source())
                    }
                    Observable.just(outFile)
                } else {
                    // The server's error body text, if present, becomes the Throwable message.
                    Observable.error(Throwable(response.errorBody()?.string()))
                }
            } catch (e: Exception) {
                return@flatMap Observable.error(e)
            }
        }
    }

    /**
     * is_favorite goes as the string "1" for true and "0" for false, not as a JSON boolean.
     */
    fun addOrRemoveFavorite(presentation: Presentation, token: String?, isfavorite: Boolean): Observable<Status> {
        val jsonObject = JSONObject()
        jsonObject.put("presentation_id", presentation.presentationId)
        jsonObject.put("presentation_type", presentation.presentationType)
        jsonObject.put("is_favorite", if (isfavorite) "1" else "0")
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
        return api.addFavorite(body, if (token != null) "Token token=" + token else null)

    }

    /**
     * Volunteer, Feedback and Device are serialized whole by Gson, so their field names or Gson
     * annotations decide the JSON keys the server receives.
     */
    fun addToVolunteerList(volunteer: Volunteer, token: String?): Observable<Status> {
        val jsonObject = Gson().toJson(volunteer)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject)
        return api.addToVolunteerList(body, if (token != null) "Token token=" + token else null)

    }

    fun addEvaluation(feedback: Feedback, token: String?): Observable<Status> {
        val jsonObject = Gson().toJson(feedback)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject)
        return api.addEvaluation(body, if (token != null) "Token token=" + token else null)

    }

    fun addFcmId(device: Device, token: String?): Observable<Status> {
        val jsonObject = Gson().toJson(device)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject)
        return api.addFcmId(body, if (token != null) "Token token=" + token else null)

    }

    fun getFavorites(token: String?): Observable<List<Favorite>> {
        return api.getFavorites(if (token != null) "Token token=" + token else null)
    }


    /**
     * The read methods below add nothing to IClientApi beyond the client that each read of api
     * builds.
     */
    fun getSessions(): Observable<List<Session>> {
        return api.sessions
    }

    fun getSpeakers(): Observable<List<Speaker>> {
        return api.speakers
    }

    fun getRooms(): Observable<List<Room>> {
        return api.rooms
    }

    fun getPlenaries(): Observable<List<Plenary>> {
        return api.plenaries
    }

    fun getTracks(): Observable<List<Track>> {
        return api.tracks
    }

    fun getPresentations(): Observable<List<Presentation>> {
        return api.presentations
    }

    /**
     * Credentials go form-encoded as the user_name and password fields, not as JSON.
     */
    fun login(userName: String, password: String): Observable<User> {
        return api.login(userName, password)
    }


    /**
     * A computed property: every read rebuilds the connection spec, logging interceptor,
     * OkHttpClient and Retrofit, so each call gets its own client and a change here applies from
     * the next call on.
     */
    private val api: IClientApi
        get() {


            // On Lollipop and later only TLS 1.2 with these three AES-128-GCM suites is offered; a
            // server that accepts none of them fails the handshake.
            val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
                    .build()
            val interceptor = HttpLoggingInterceptor()
            // Headers and bodies carry tokens and passwords, so only request lines are logged
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
            val client: OkHttpClient.Builder
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                client = OkHttpClient.Builder()
                        .readTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .connectionSpecs(listOf(spec))
            } else {

                // Below Lollipop the builder also follows redirects, retries failed connections
                // and turns off caching, then takes its socket factory and specs from
                // enableTls12OnPreLollipop.
                client = OkHttpClient.Builder()
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .retryOnConnectionFailure(true)
                        .cache(null)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)

                enableTls12OnPreLollipop(client)


            }
            // Added after the branch so that both builders log requests.
            client.interceptors().add(interceptor)
            val retrofit = Retrofit.Builder()
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .baseUrl(API_PATH)
                    .client(client.build())
                    .build()

            return retrofit.create(IClientApi::class.java)

        }


    /**
     * Acts only below API 22 (LOLLIPOP_MR1); api calls it only below 21, where the check always
     * passes. It builds a TLSv1.2 context, hands its socket factory to Tls12SocketFactory, and
     * sets a spec list that starts with a TLS 1.2-only spec. If any step throws, the error is
     * logged and the builder is still returned.
     */
    fun enableTls12OnPreLollipop(client: OkHttpClient.Builder): OkHttpClient.Builder {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                val sc = SSLContext.getInstance("TLSv1.2")
                // Nulls select the platform's default key managers, trust managers and random
                // source.
                sc.init(null, null, null)
                client.sslSocketFactory(Tls12SocketFactory.fromTlsSocketFactory(sc.socketFactory))

                val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build()

                val specs = ArrayList<ConnectionSpec>()
                specs.add(cs)
                specs.add(ConnectionSpec.COMPATIBLE_TLS)
                specs.add(ConnectionSpec.CLEARTEXT)

                client.connectionSpecs(specs)
            } catch (exc: Exception) {
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc)
            }

        }

        return client
    }

}
