/*
 * Declares the REST endpoints that Retrofit turns into calls, each returning an RxJava 1
 * Observable. Paths are relative to ApiService.API_PATH. Read endpoints are property getters
 * annotated with @get:GET, while writes take a prebuilt RequestBody plus an optional Authorization
 * header. ApiService supplies the JSON bodies and the "Token token=" header text.
 */
package com.torvabex.torvabex.data.networking

import com.torvabex.torvabex.data.pojo.AddPresentationDetailResponse
import com.torvabex.torvabex.data.pojo.Favorite
import com.torvabex.torvabex.data.pojo.Plenary
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.Room
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Speaker
import com.torvabex.torvabex.data.pojo.Status
import com.torvabex.torvabex.data.pojo.Track
import com.torvabex.torvabex.data.pojo.User

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

import rx.Observable

interface IClientApi {
    /*============================================== Fetching Data ===========================================================*/


    @get:GET("sessions")
    val sessions: Observable<List<Session>>

    @get:GET("rooms")
    val rooms: Observable<List<Room>>

    @get:GET("plenaries")
    val plenaries: Observable<List<Plenary>>

    @get:GET("presentations")
    val presentations: Observable<List<Presentation>>

    @get:GET("speakers")
    val speakers: Observable<List<Speaker>>

    @get:GET("tracks")
    val tracks: Observable<List<Track>>


    @GET
    @Streaming
    fun downloadFileAuth(@Header("Authorization") token: String?, @Url fileUrl: String): Observable<Response<ResponseBody>>

    @FormUrlEncoded
    @POST("users")
    fun login(@Field("user_name") userName: String, @Field("password") password: String): Observable<User>


    /**
     * The body is sent as given; its JSON media type comes from the RequestBody built in
     * ApiService.
     */
    @POST("presentations/add_presentation_detail")
    fun updateAttendeesCount(@Body body: RequestBody, @Header("Authorization") token: String?): Observable<AddPresentationDetailResponse>


    @POST("favorites")
    fun addFavorite(@Body body: RequestBody, @Header("Authorization") token: String?): Observable<Status>


    @POST("quizzes/conference_volunteer")
    fun addToVolunteerList(@Body body: RequestBody, @Header("Authorization") token: String?): Observable<Status>


    @POST("quizzes/conference_evaluation")
    fun addEvaluation(@Body body: RequestBody, @Header("Authorization") token: String?): Observable<Status>

    @POST("devices")
    fun addFcmId(@Body body: RequestBody, @Header("Authorization") token: String?): Observable<Status>

    @GET("favorites")
    fun getFavorites(@Header("Authorization") token: String?): Observable<List<Favorite>>
}
