/*
 * Declares the Retrofit contract for the merchant backend, where each method maps one HTTP request
 * to a Call whose response body is parsed into a model, often wrapped in Service. An
 * implementation comes from Retrofit.create, and nothing is sent until the returned Call is
 * executed or enqueued. Requests take four shapes: JSON bodies through @Body, multipart forms
 * mixing text RequestBody parts with file parts, url-encoded forms, and GETs built from path and
 * query values. Several methods target the same path with different part sets, and a few take an
 * @Url so the caller supplies the whole address.
 */
package com.raldano.tmmmtmerchant.warehouse

import com.raldano.tmmmtmerchant.db.PurposeModel
import com.raldano.tmmmtmerchant.db.StoreProfileDbModel
import com.raldano.tmmmtmerchant.db.UserDbModel
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.model.BankNamesModel
import com.raldano.tmmmtmerchant.model.CitiesNamesModel
import com.raldano.tmmmtmerchant.model.CollectionsListModel
import com.raldano.tmmmtmerchant.model.CreateStoreModel
import com.raldano.tmmmtmerchant.model.FortTokenRequestModel
import com.raldano.tmmmtmerchant.model.FortTokenResponseModel
import com.raldano.tmmmtmerchant.model.GenerateOtpModel
import com.raldano.tmmmtmerchant.model.ListOfNearByPos
import com.raldano.tmmmtmerchant.model.MerchantProfile
import com.raldano.tmmmtmerchant.model.OrderHistoryModel
import com.raldano.tmmmtmerchant.model.PaymentReceiptModel
import com.raldano.tmmmtmerchant.model.PriceCardModel
import com.raldano.tmmmtmerchant.model.PrivateProductData
import com.raldano.tmmmtmerchant.model.PublicProductListModels
import com.raldano.tmmmtmerchant.model.PublicProductModel
import com.raldano.tmmmtmerchant.model.RegisterModel
import com.raldano.tmmmtmerchant.model.Service
import com.raldano.tmmmtmerchant.model.StoreCategoryModel
import com.raldano.tmmmtmerchant.model.StoreIdentityModel
import com.raldano.tmmmtmerchant.model.StoreLocation
import com.raldano.tmmmtmerchant.model.TranscationModel
import com.raldano.tmmmtmerchant.model.UpdatedUserProfileModel
import com.raldano.tmmmtmerchant.model.UserProfileModel
import com.raldano.tmmmtmerchant.model.VerifyAmountModel
import com.raldano.tmmmtmerchant.model.VerifyOTPModel
import com.raldano.tmmmtmerchant.model.VersionModel
import com.raldano.tmmmtmerchant.model.WalletModel

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface ServiceApi {

    /**
     * The model is serialized by the configured converter as the request body, and the reply's
     * payload is read as a String.
     */
    @POST("/api/v1/sms/sendotp")
    fun generateOtp(
        @Body generateOtpModel: GenerateOtpModel
    ): Call<Service<String>>

    @POST("/api/v3/payforts/sdkToken")
    fun getFortSdkToken(
        @Body fortTokenRequestModel: FortTokenRequestModel
    ): Call<Service<FortTokenResponseModel>>

    /**
     * Returns a UserDbModel inside Service, the same payload type that verifyAmount returns.
     */
    @POST("/api/v1/verifyotp")
    fun verifyOTP(
        @Body verifyOTPModel: VerifyOTPModel
    ): Call<Service<UserDbModel>>

    /**
     * Every text part and all three file parts are non-null, so registration always sends the full
     * set. File parts carry no name in the annotation, so each MultipartBody.Part must be built
     * with its own form name.
     */
    @Multipart
    @POST("/api/v1/user/createnewuser")
    fun register(
        @Part("countryCode") countryCode: RequestBody,
        @Part("name") name: RequestBody,
        @Part("mobile") mobileNo: RequestBody,
        @Part("utcOffset") utcOffset: RequestBody,
        @Part("iban") iban: RequestBody,
        @Part("deviceId") deviceId: RequestBody,
        @Part("authToken") authToken: RequestBody,
        @Part("appCode") appCode: RequestBody,
        @Part("type") type: RequestBody,
        @Part id: MultipartBody.Part,
        @Part shoplicense: MultipartBody.Part,
        @Part others: MultipartBody.Part,
        @Part("lat") lat: RequestBody,
        @Part("lon") lon: RequestBody
    ): Call<Service<Any>>

    /**
     * Unlike register, the file parts and appCode are nullable, and Retrofit skips null parts. Any
     * subset of the three documents can be uploaded for the given pkid.
     */
    @Multipart
    @POST("/api/v1/user/uploaddocs/{pkid}")
    fun registerMissingDocuments(
        @Path("pkid") pkid: String?,
        @Part id: MultipartBody.Part?,
        @Part shoplicense: MultipartBody.Part?,
        @Part others: MultipartBody.Part?,
        @Part("appCode") appCode: RequestBody?
    ): Call<Service<Any>>

   @GET
    fun getStoreCategory(
        @Url url: String
    ): Call<Service<ArrayList<StoreCategoryModel>>>

    /**
     * Shares GET /api/v2/foods with PublicProductList but adds type and parses
     * CollectionsListModel. Null query values are left out, so passing only storeCode and page
     * yields ?storeCode=X&page=1.
     */
    @GET("/api/v2/foods")
    fun CollectionsList(
        @Query("storeCode") storeCode: String?,
        @Query("type") type: String?,
        @Query("count") count: String?,
        @Query("page") page: String?,
        @Query("isDeleted") isDeleted: Boolean?,
    ): Call<CollectionsListModel>

    /**
     * Same endpoint as CollectionsList without type, parsed into PublicProductListModels.
     */
    @GET("/api/v2/foods")
    fun PublicProductList(
        @Query("storeCode") storeCode: String?,
        @Query("isDeleted") isDeleted: Boolean?,
        @Query("count") count: String?,
        @Query("page") page: String?
    ): Call<PublicProductListModels>

    /**
     * The default pkid is evaluated on each call that omits it, from whatever getUserProfileFromDB
     * returns at that moment, and is turned into a String for the path.
     */
    @FormUrlEncoded
    @PATCH("/api/v1/customer/{pkid}/device")
    fun updateDeviceId(
        @Field("deviceId") fcmId: String?,
        @Path("pkid") pkid:String? = getUserProfileFromDB()?.pkid.toString()
    ): Call<Service<Any>>

    /**
     * No parameters, yet POST needs a body, so Retrofit sends an empty one.
     */
    @POST("/api/v1/customer/logout")
    fun logout(): Call<Service<Any>>

    /**
     * restaurantCode travels as the "_id" part. picture, logo and storeLoc may be null and are
     * then omitted, while the remaining text parts must be supplied.
     */
    @Multipart
    @POST("/api/restaurant/create")
    fun createStore(
        @Part("_id") restaurantCode: RequestBody?,
        @Part("address") address: RequestBody,
        @Part("arName") arName: RequestBody,
        @Part("contactCountryCode") contactCountryCode: RequestBody,
        @Part("contactNumber") contactNumber: RequestBody,
        @Part("fixedDeliveryCost") fixedDeliveryCost: RequestBody,
        @Part("name") name: RequestBody,
        @Part("ownerId") ownerId: RequestBody,
        @Part("type") type: RequestBody,
        @Part("restaurantCategory") restaurantCategory: RequestBody,
        @Part("weekDays") weekDays: RequestBody,
        @Part picture: MultipartBody.Part?,
        @Part logo: MultipartBody.Part?,
        @Part("storeLoc.coordinates") storeLoc: RequestBody?,
        @Part("isActive") activated: RequestBody,
        @Part("vat") vat: RequestBody
    ): Call<CreateStoreModel>

    /**
     * Unlike most calls, the response is parsed straight into StoreProfileDbModel without the
     * Service wrapper.
     */
    @GET("/api/v2/restaurants/{storeCode}")
    fun getRestaurantProfile(
        @Path("storeCode") storeCode: String?
    ): Call<StoreProfileDbModel>

@GET("/api/v2/users/{pkid}/merchantProfile")
    fun MerchantProfile(
        @Path("pkid") pkid: String
    ): Call<MerchantProfile>

    /**
     * Sends a single form field, code=<value>. The result is read as Service<Any>.
     */
    @FormUrlEncoded
    @POST("/api/store/validatestorecode")
    fun checkStoreCode(
        @Field("code") code: String
    ): Call<Service<Any>>

    /**
     * All parameters are nullable, and null parts are skipped, so only supplied fields reach the
     * server. pkid is sent under the part name "ownerId".
     */
    @Multipart
    @POST("/api/v3/foods")
    fun createProduct(
        @Part("storeCode") storeCode: RequestBody?,
        @Part("ownerId") pkid: RequestBody?,
        @Part("name") productName: RequestBody?,
        @Part("prodDescription") productDescription: RequestBody?,
        @Part("baseCost") cost: RequestBody?,
        @Part("count") count: RequestBody?,
        @Part pictures: MultipartBody.Part?,
        @Part("restaurantCategory") productCategory: RequestBody?,
        @Part("payType") paymentMethod: RequestBody?,
        @Part("isDeliveryPaid") deliveryPaid: RequestBody?,
        @Part("maxQuantity") maxQuantity: RequestBody?,
        @Part("isAvailable") isAvailable: RequestBody?,
        @Part("options") options: RequestBody?,
        @Part("arName") arName: RequestBody?,
        @Part("arProdDescription") arProdDescription: RequestBody?,
        @Part("isVerified") isVerified: RequestBody?
    ): Call<Service<PublicProductModel>>



    /**
     * Text-only multipart with no file part. The product list is passed as one "products" part in
     * whatever encoding the caller prepares.
     */
    @Multipart
    @POST("/api/v3/foods/private")
    fun createPrivateProduct(
        @Part("storeCode") storeCode: RequestBody?,
        @Part("ownerId") ownerId: RequestBody?,
        @Part("name") name: RequestBody?,
        @Part("baseCost") cost: RequestBody?,
        @Part("url") url: RequestBody?,
        @Part("isAvailable") isAvailable: RequestBody?,
        @Part("isDeliveryPaid") isDeliveryPaid: RequestBody?,
        @Part("payType") payType: RequestBody?,
        @Part("validity") validity: RequestBody?,
        @Part("paymentStatus") paymentStatus: RequestBody?,
        @Part("products") products: RequestBody?,
        @Part("linkType") linkType: RequestBody?
    ): Call<Service<PrivateProductData>>


    /**
     * The path has no leading "/", so it resolves relative to the base URL's path rather than the
     * host root. isDeliveryPaid is the only non-null field. Null fields are omitted from the form
     * body.
     */
    @PUT("api/v2/foods/{storeCode}/{productCode}/{private}")
    @FormUrlEncoded
    fun updatePrivateProduct(
        @Path("storeCode") storeCode: String?,
        @Path("productCode") productCode: String?,
        @Path("private") isPrivate: String?,
        @Field("name") name: String?,
        @Field("prodDescription") prodDescription: String?,
        @Field("baseCost") cost: String?,
        @Field("url") url: String?,
        @Field("isAvailable") isAvailable: String?,
        @Field("isDeliveryPaid") isDeliveryPaid: String,
        @Field("payType") payType: String?,
        @Field("validity") validity: String?,
        @Field("paymentStatus") paymentStatus: String?,
        @Field("products") products: String?

    ): Call<Service<PrivateProductData>>

    /**
     * Shares the PATCH path with deleteProduct. It sends only the type query, so Retrofit attaches
     * an empty body.
     */
    @PATCH("/api/v2/foods/{productCode}")
    fun deletePrivateProduct(
        @Path("productCode") productCode: String?,
        @Query("type") type: String?

    ): Call<Any?>


    /**
     * Every argument defaults to null, so callers name just the fields they change. Null parts are
     * dropped. storeCode and productCode still need values, because a null path segment fails the
     * call.
     */
    @Multipart
    @PUT("/api/v2/foods/{storeCode}/{productCode}")
    fun updateProduct(
        @Path("storeCode") storeCode: String? = null,
        @Path("productCode") id: String? = null,
        @Part pictures: MultipartBody.Part? = null,
        @Part("arName") arName: RequestBody? = null,
        @Part("name") productName: RequestBody? = null,
        @Part("arProdDescription") arProdDescription: RequestBody? = null,
        @Part("prodDescription") productDescription: RequestBody? = null,
        @Part("baseCost") cost: RequestBody? = null,
        @Part("count") count: RequestBody? = null,
        @Part("maxQuantity") maxQuantity: RequestBody? = null,
        @Part("restaurantCategory") productCategory: RequestBody? = null,
        @Part("payType") paymentMethod: RequestBody? = null,
        @Part("isDeliveryPaid") deliveryPaid: RequestBody? = null,
        @Part("isAvailable") isAvailable: RequestBody? = null,
        @Part("options") options: RequestBody? = null
    ): Call<Service<PublicProductModel>>




    /**
     * Form fields go in the PATCH body, where deletePrivateProduct uses a query. A null isDeleted
     * is omitted, and a Boolean is sent as "true" or "false".
     */
    @FormUrlEncoded
    @PATCH("/api/v2/foods/{productCode}")
    fun deleteProduct(
        @Path("productCode") productCode: String?,
        @Field("storeCode") storeCode: String?,
        @Field("sortIndex") sortIndex: String?,
        @Field("isDeleted") isDeleted: Boolean?,
    ): Call<Any>

    /**
     * The caller passes the full or relative URL, so the query string is built outside this
     * interface.
     */
    @GET
    fun citiesNamesService(
        @Url url: String
    ): Call<Service<ArrayList<CitiesNamesModel>>>

    @GET
    fun bankNamesService(
        @Url url: String
    ): Call<Service<ArrayList<BankNamesModel>>>

    @GET
    fun getTranscationHistory(
        @Url url: String
    ): Call<Service<TranscationModel>>

    /**
     * The response is parsed directly into WalletModel, without Service.
     */
    @GET("/api/v3/users/{userPkId}/wallet")
    fun getWalletDetails(
        @Path("userPkId") pkid: String?,
    ): Call<WalletModel>

    /**
     * Query values follow parameter order and null ones are dropped. For example, orderStatus
     * null, page "2", pkid "P1", type null, subType null, count "10" produces
     * /api/v3/orders?page=2&merchantPkid=P1&count=10.
     */
    @GET("/api/v3/orders")
    fun getOrderHistory(
        @Query("orderStatus") orderStatus: String?,
        @Query("page") page: String?,
        @Query("merchantPkid") pkid: String?,
        @Query("type") type: String?,
        @Query("subType") subType: String?,
        @Query("count") count: String?,
    ): Call<Service<ArrayList<OrderHistoryModel>>>



    /**
     * The static event=merchantAccept query stays on the URL, and pkid, orderId and isAccept go in
     * the form body. Any null field is left out.
     */
    @FormUrlEncoded
    @POST("/api/v3/orders?event=merchantAccept")
    fun getOrderAccept(
        @Field("pkid") pkid: String?,
        @Field("orderId") orderId: String?,
        @Field("isAccept") isAccept: String?
    ): Call<Service<Any>>


    /**
     * Takes no arguments, and the path segment "am" is fixed in the annotation.
     */
    @GET("/api/v1/appversion/am")
    fun getAppVersion(
    ): Call<Service<VersionModel>>

    @GET("/api/v1/purpose")
    fun getAllPurpose(
    ): Call<Service<List<PurposeModel>>>




    /**
     * Same query set as getOrderHistory without orderStatus, so both reach the same endpoint and
     * parse the same list type.
     */
    @GET("/api/v3/orders")
    fun fetchAllOrders(
        @Query("page") page: String?,
        @Query("merchantPkid") pkid: String?,
        @Query("type") type: String?,
        @Query("subType") subType: String?,
        @Query("count") count: String?,
    ): Call<Service<ArrayList<OrderHistoryModel>>>

    /**
     * The voucher code becomes a path segment and is percent-encoded by Retrofit where needed.
     */
    @PATCH("/api/v3/voucher/{voucher}/apply")
    fun voucherCodeService(
        @Path("voucher") voucher: String?
    ): Call<Service<Any>>

    @POST("/api/v1/user/verifydepositamount")
    fun verifyAmount(
        @Body verifyAmountModel: VerifyAmountModel
    ): Call<Service<UserDbModel>>

    /**
     * The response type is nullable, and Retrofit rejects a null url argument when building the
     * request.
     */
    @GET
    fun priceCard(
        @Url url: String?
    ): Call<PriceCardModel?>

    @GET("/api/v3/orders/{orderId}")
    fun fetchOrderDetails(
        @Path("orderId") orderId: String?,
    ): Call<OrderHistoryModel>

    /**
     * A Double is sent through its string form. For example, lat 24.7, lon 46.6 and radius 5000
     * give ?lat=24.7&lon=46.6&radius=5000. A null value drops that key.
     */
    @GET("/api/v3/like4card/pos/location")
    fun fetchNearByVoucherStores(
        @Query("lat") lat: Double?,
        @Query("lon") lon: Double?,
        @Query("radius") radius: Int?
    ): Call<List<ListOfNearByPos>>

    /**
     * Both fields default to null. With neither supplied, the form body is empty.
     */
    @FormUrlEncoded
    @POST("/api/v1/logout")
    fun setChefLogout(
        @Field("pkid") pkid: String? = null,
        @Field("sessionId") sessionId: String? = null
    ): Call<Service<Any>>

    /**
     * status defaults to null and is then omitted. pkid defaults to null too, which fails once the
     * path is built.
     */
    @FormUrlEncoded
    @POST("/api/v1/user/edit/{pkid}")
    fun setChefStatus(
        @Path("pkid") pkid: String? = null,
        @Field("status") status: String? = null,
    ): Call<Service<Any>>

    /**
     * This method and the next three PUT to the same restaurant path, each sending a different
     * subset of parts. Null parts are not sent.
     */
    @Multipart
    @PUT("/api/restaurant/{restaurantCode}")
    fun updateStoreLocation(
        @Path("restaurantCode") restaurantCode: String?,
        @Part("_id") restaurantId: RequestBody? = null,
        @Part("storeLoc.coordinates") storeLocation: RequestBody? = null
    ): Call<StoreLocation>

    /**
     * fixedDeliveryCost and vat are non-null, so every identity update carries them. logo and
     * picture are sent only when given.
     */
    @Multipart
    @PUT("/api/restaurant/{restaurantCode}")
    fun updateStoreIdentity(
        @Path("restaurantCode") restaurantCode: String?,
        @Part("_id") restaurantId: RequestBody? = null,
        @Part("name") name: RequestBody? = null,
        @Part("arName") arName: RequestBody? = null,
        @Part logo: MultipartBody.Part?,
        @Part picture: MultipartBody.Part?,
        @Part("fixedDeliveryCost") fixedDeliveryCost: RequestBody,
        @Part("vat") vat: RequestBody,
    ): Call<StoreIdentityModel>

    /**
     * The only part is weekDays. If it is null the request has no parts at all.
     */
    @Multipart
    @PUT("/api/restaurant/{restaurantCode}")
    fun updateStoreWeekDays(
        @Path("restaurantCode") restaurantCode: String?,
        @Part("weekDays") weekDays: RequestBody? = null,
    ): Call<Any?>

    /**
     * restaurantId and restaurantCategory default to null and are dropped when absent. The
     * response is read as Any.
     */
    @Multipart
    @PUT("/api/restaurant/{restaurantCode}")
    fun updateStoreCategories(
        @Path("restaurantCode") restaurantCode: String?,
        @Part("_id") restaurantId: RequestBody? = null,
        @Part("restaurantCategory") restaurantCategory: RequestBody? = null,
    ): Call<Any>

    /**
     * Shares the endpoint with updatedProfile, but every field here is nullable and omitted when
     * null. The notification flags are sent as "true" or "false".
     */
    @POST("/api/v1/user/myprofile")
    @FormUrlEncoded
    fun updateProfile(
        @Field("pkid") pkid: String?,
        @Field("name") name: String?,
        @Field("email") email: String?,
        @Field("notifyEmail") emailNotif: Boolean?,
        @Field("notifySms") smsNotif: Boolean?
    ): Call<Service<UserProfileModel>>

    /**
     * All three fields are required here, and the reply is parsed as UpdatedUserProfileModel
     * instead of UserProfileModel.
     */
    @POST("/api/v1/user/myprofile")
    @FormUrlEncoded
    fun updatedProfile(
        @Field("pkid") pkid: String,
        @Field("name") name: String,
        @Field("email") email: String
    ): Call<Service<UpdatedUserProfileModel>>

    /**
     * Posts a PaymentReceiptModel as the body and parses the response into the same type, with no
     * Service wrapper.
     */
    @POST("/api/v1/payment/bankreceipt")
    fun PaymentReceiptServices(
        @Body paymentReceiptModel: PaymentReceiptModel
    ): Call<PaymentReceiptModel>




}
