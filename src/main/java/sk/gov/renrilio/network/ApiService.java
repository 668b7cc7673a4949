/*
 * Declares the Retrofit endpoints the app uses to reach its backend: configuration and OTP login
 * before a session, then employees, farmers and their records, reports and exports, the dashboard,
 * the news feed, messages, offline sync and notifications. Retrofit builds the implementation from
 * the annotations. Each method returns an unexecuted Call that the caller runs with execute or
 * enqueue, and the converter turns the JSON reply into the declared type. Upload calls put a
 * record's id in their path, so they can only follow a save that has given that record an id, such
 * as a land before its parcha, a PLI before its receipt, or a post before its images or video.
 */
package sk.gov.renrilio.network;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;
import sk.gov.renrilio.entities.AssignedPlace2;
import sk.gov.renrilio.entities.BankDetail;
import sk.gov.renrilio.entities.BenefitDetail;
import sk.gov.renrilio.entities.Chat;
import sk.gov.renrilio.entities.Configuration;
import sk.gov.renrilio.entities.CropDetail;
import sk.gov.renrilio.entities.DashboardResponse;
import sk.gov.renrilio.entities.Employee;
import sk.gov.renrilio.entities.FamilyDetail;
import sk.gov.renrilio.entities.Farmer;
import sk.gov.renrilio.entities.FarmerConfiguration;
import sk.gov.renrilio.entities.GrowerGroup;
import sk.gov.renrilio.entities.InsuranceDetail;
import sk.gov.renrilio.entities.LandDetail;
import sk.gov.renrilio.entities.LivestockDetail;
import sk.gov.renrilio.entities.MarkAsReadResponse;
import sk.gov.renrilio.entities.MessageSender;
import sk.gov.renrilio.entities.Notification;
import sk.gov.renrilio.entities.PLI;
import sk.gov.renrilio.entities.SoilHealth;
import sk.gov.renrilio.entities.newsfeed.Comment;
import sk.gov.renrilio.entities.newsfeed.CommentLike;
import sk.gov.renrilio.entities.newsfeed.NewsFeed;
import sk.gov.renrilio.entities.offline.OfflineFarmer;
import sk.gov.renrilio.entities.offline.SyncResponse;
import sk.gov.renrilio.entities.response.CheckTrnResponse;
import sk.gov.renrilio.entities.response.CountResponse;
import sk.gov.renrilio.entities.response.CreatePostResponse;
import sk.gov.renrilio.entities.response.DocumentUploadResponse;
import sk.gov.renrilio.entities.response.DuplicacyCheckResponse;
import sk.gov.renrilio.entities.response.EmployeeRegistrationResponse;
import sk.gov.renrilio.entities.response.ExportReportResponse;
import sk.gov.renrilio.entities.response.FarmerRegistrationResponse;
import sk.gov.renrilio.entities.response.LoginResponse;
import sk.gov.renrilio.entities.response.OtpResponse;
import sk.gov.renrilio.entities.response.ParchaUploadResponse;
import sk.gov.renrilio.entities.response.PliReceiptUploadResponse;
import sk.gov.renrilio.entities.response.ProfilePicUploadResponse;
import sk.gov.renrilio.entities.response.ZipUploadResponse;
import sk.gov.renrilio.fragments.report.Filter;

/**
 * The backend's REST API, as the screens call it. A Java interface, so that its result types are
 * platform types and fit callers that declare either Call&lt;X&gt; or Call&lt;X?&gt;. Bodies that callers
 * pass as their own (often private) classes are Objects; Gson writes them by their runtime class.
 * Report bodies keep their Filter subclass so that Gson writes the subclass fields. Ids sent beside
 * a file travel in the path or the query (Retrofit allows no @Path after a @Query). Paths are relative to ApiClient.BASE_URL.
 */
public interface ApiService {

    // Before login (ApiClient3 or no token yet)

    @GET("api/configuration")
    Call<Configuration> getConfiguration();

    /** body: {phone}. */
    @POST("api/otp")
    Call<OtpResponse> generateOtp(@Body Object otp);

    /** body: {otpLogin, username (the phone), password (md5 of the OTP)}. */
    @POST("api/login")
    Call<LoginResponse> login(@Body Object login);

    @GET("api/farmers/registration-status")
    Call<CheckTrnResponse> checkTrnStatus(@Query("phone") String phone);

    /**
     * Unlike addFarmer, the body is the typed Employee entity, so Gson writes exactly that class's
     * fields.
     */
    @POST("api/employees/register")
    Call<EmployeeRegistrationResponse> addEmployee(@Body Employee employee);

    /**
     * The value travels in the query, and the answer is a DuplicacyCheckResponse object, not a
     * bare boolean.
     */
    @GET("api/employees/phone-available")
    Call<DuplicacyCheckResponse> checkPhoneAvailability(@Query("phone") String phone);

    /**
     * The caller passes the value already hashed, and it goes out under the query key hash, not
     * under the parameter's own name.
     */
    @GET("api/employees/aadhar-available")
    Call<DuplicacyCheckResponse> checkAadharAvailability(@Query("hash") String aadharHash);

    /** Self-registration of a farmer (FarmerRegistrationActivity.Farmer). */
    @POST("api/farmers/register")
    Call<FarmerRegistrationResponse> addFarmer(@Body Object farmer);

    // Session

    @GET("api/users/{userId}/assigned-place")
    Call<AssignedPlace2> downloadAssignedPlace2(@Path("userId") String userId);

    /**
     * userId is an int here but a String in downloadAssignedPlace2; both fill the path the same
     * way, so 5 gives api/users/5/officers.
     */
    @GET("api/users/{userId}/officers")
    Call<FarmerConfiguration> downloadOfficersId(@Path("userId") int userId);

    // Employees

    @GET("api/employees")
    Call<ArrayList<Employee>> getEmployee(@Query("page") int page);

    /**
     * Takes no page parameter, unlike getEmployee, so the whole list comes back in one reply.
     */
    @GET("api/employees/head-office")
    Call<ArrayList<Employee>> getHeadOfficeEmployee();

    /** filter: EmployeeFilter or EmployeeListFragment.FilterCriteria. */
    @POST("api/employees/filter")
    Call<ArrayList<Employee>> filterEmployee(@Body Object filter, @Query("page") String page);

    /**
     * Looks an employee up by user uid; getEmployeeById reaches a different path keyed by the
     * employee id, so the two keys must not be swapped.
     */
    @GET("api/employees/by-user/{uid}")
    Call<Employee> getEmployeeByUid(@Path("uid") String uid);

    /** body: EmployeeRoleFragment.EmployeeRole {employee, role}. */
    @POST("api/roles")
    Call<ResponseBody> createRole(@Body Object employeeRole);

    /**
     * Sends the typed AssignedPlace2 to the places sub-path, whereas createRole sends a
     * caller-built object.
     */
    @POST("api/roles/places")
    Call<ResponseBody> createRole2(@Body AssignedPlace2 assignedPlace);

    // Farmers

    @GET("api/farmers")
    Call<ArrayList<Farmer>> getFarmers(@Query("page") int page);

    /** body: FarmerListActivity.FilterCriteria {districtId, blockId, gpuId, wardId}. */
    @POST("api/farmers/filter")
    Call<ArrayList<Farmer>> filterFarmer(@Body Object filterCriteria);

    /** body: {query}. */
    @POST("api/farmers/search")
    Call<ArrayList<Farmer>> searchFarmer(@Body Object search);

    @GET("api/farmers/by-code/{farmerCode}")
    Call<Farmer> getFarmerByCode(@Path("farmerCode") String farmerCode);

    @GET("api/farmers/by-user/{uid}")
    Call<Farmer> getFarmerById(@Path("uid") String uid);

    @GET("api/farmers/{farmerId}")
    Call<Farmer> getFarmerByFarmerId(@Path("farmerId") String farmerId);

    /**
     * farmerId is a boxed Integer, so null omits it from the query, while growerGroupId is a
     * primitive and is always sent. The reply is a raw ResponseBody that the caller must close.
     */
    @POST("api/farmers/organic")
    Call<ResponseBody> certifyOrganic(@Query("farmerId") Integer farmerId, @Query("growerGroupId") int growerGroupId);

    @GET("api/grower-groups")
    Call<ArrayList<GrowerGroup>> fetchGrowsersGroup();

    // Farmer records (id 0 or null creates, another id updates)

    @POST("api/farmers/{farmerId}/lands")
    Call<LandDetail> saveLandDetail(@Path("farmerId") String farmerId, @Body LandDetail landDetail, @Query("uid") String uid);

    @DELETE("api/lands/{id}")
    Call<ResponseBody> deleteLandDetail(@Path("id") Integer id);

    @Multipart
    @POST("api/lands/{landDetailId}/parcha")
    Call<ParchaUploadResponse> uploadParchaImage(@Part MultipartBody.Part file, @Path("landDetailId") String landDetailId);

    /**
     * The reply is parsed as the whole LandDetail, not as the SoilHealth that was sent.
     */
    @POST("api/lands/{landDetailId}/soil-health")
    Call<LandDetail> saveSoilHealth(@Path("landDetailId") String landDetailId, @Body SoilHealth soilHealth);

    /**
     * Unlike saveLandDetail, no farmer id appears in the path, so the crop's owner must be named
     * inside the CropDetail body.
     */
    @POST("api/crops")
    Call<CropDetail> saveCropDetail(@Body CropDetail cropDetail, @Query("uid") String uid);

    /**
     * Here uid is an Integer and comes before the body. Retrofit binds parameters by annotation,
     * not by position, so the order changes nothing on the wire.
     */
    @POST("api/pis")
    Call<PLI> savePli(@Query("uid") Integer uid, @Body PLI pli);

    /** status: 0 rejected, 1 applied, 2 verified, 3 approved. */
    @PUT("api/pis/status")
    Call<PLI> updatePli(@Query("uid") Integer uid, @Query("pliId") Integer pliId, @Query("status") Integer status, @Query("remarks") String remarks);

    /**
     * pliId is the id of a PLI that has already been saved, passed as a String.
     */
    @Multipart
    @POST("api/pis/{pliId}/receipt")
    Call<PliReceiptUploadResponse> uploadPliImage(@Part MultipartBody.Part file, @Path("pliId") String pliId);

    @POST("api/benefits")
    Call<BenefitDetail> saveBenefitDetail(@Body BenefitDetail benefitDetail, @Query("uid") String uid);

    /**
     * Unlike the other record saves, the reply stays a raw ResponseBody rather than the saved
     * BankDetail, so the caller gets no parsed record back and must close the body.
     */
    @POST("api/banks")
    Call<ResponseBody> saveBankDetail(@Body BankDetail bankDetail, @Query("uid") String uid);

    @POST("api/insurances")
    Call<InsuranceDetail> saveInsuranceDetail(@Body InsuranceDetail insuranceDetail, @Query("uid") String uid);

    @POST("api/family-members")
    Call<FamilyDetail> saveFamilyDetail(@Body FamilyDetail familyDetail, @Query("uid") String uid);

    @POST("api/livestocks")
    Call<LivestockDetail> saveLivestockDetail(@Body LivestockDetail livestockDetail, @Query("uid") String uid);

    /**
     * Retrofit matches the two path values by name, so the parameter order, documentId before
     * farmerId, need not follow their order in the URL.
     */
    @Multipart
    @POST("api/farmers/{farmerId}/documents/{documentId}")
    Call<DocumentUploadResponse> uploadDocument(@Part MultipartBody.Part file, @Path("documentId") String documentId, @Path("farmerId") String farmerId);

    /**
     * Same single-part rule as the other uploads: the Part must carry its own form-data name.
     */
    @Multipart
    @POST("api/users/{userId}/profile-picture")
    Call<ProfilePicUploadResponse> uploadProfilePic(@Part MultipartBody.Part photoFile, @Path("userId") String userId);

    // Reports (page from 1; type 1 = list) and exports (type 2 = PDF, 3 = Excel)

    @POST("api/reports/farmers")
    Call<ArrayList<Farmer>> fetchFarmerReport(@Body Filter.FarmerFilter filter, @Query("page") int page, @Query("type") int type);

    /**
     * Every report, whatever its subject, is parsed as a list of Farmer, so crop, benefit, PLI and
     * land rows must fit that entity's fields.
     */
    @POST("api/reports/crops")
    Call<ArrayList<Farmer>> fetchCropReport(@Body Filter.CropFilter filter, @Query("page") int page, @Query("type") int type);

    @POST("api/reports/benefits")
    Call<ArrayList<Farmer>> fetchBenefitReport(@Body Filter.BenefitFilter filter, @Query("page") int page, @Query("type") int type);

    @POST("api/reports/pis")
    Call<ArrayList<Farmer>> fetchPISReport(@Body Filter.PliFilter filter, @Query("page") int page, @Query("type") int type);

    @POST("api/reports/lands")
    Call<ArrayList<Farmer>> fetchLandReport(@Body Filter.LandFilter filter, @Query("page") int page, @Query("type") int type);

    /**
     * Takes the same filter, page and type as fetchFarmerReport, but the reply is an
     * ExportReportResponse and not report rows.
     */
    @POST("api/reports/farmers/export")
    Call<ExportReportResponse> fetchDownloadableFarmerReportPath(@Body Filter.FarmerFilter filter, @Query("page") int page, @Query("type") int type);

    /**
     * Same pairing for crops: the same filter as fetchCropReport, with an export reply in place of
     * rows.
     */
    @POST("api/reports/crops/export")
    Call<ExportReportResponse> fetchDownloadableCropReportPathPath(@Body Filter.CropFilter filter, @Query("page") int page, @Query("type") int type);

    @POST("api/reports/benefits/export")
    Call<ExportReportResponse> fetchDownloadableBenefitDetailPath(@Body Filter.BenefitFilter filter, @Query("page") int page, @Query("type") int type);

    @POST("api/reports/pis/export")
    Call<ExportReportResponse> fetchDownloadablePisReportPathPath(@Body Filter.PliFilter filter, @Query("page") int page, @Query("type") int type);

    /**
     * The land export mirrors fetchLandReport's filter and query in the same way.
     */
    @POST("api/reports/lands/export")
    Call<ExportReportResponse> fetchDownloadableLandReportPath(@Body Filter.LandFilter filter, @Query("page") int page, @Query("type") int type);

    /** relativePath: "downloads/&lt;name&gt;", resolved against the base URL. */
    @GET
    Call<ResponseBody> downloadFile(@Url String relativePath);

    /**
     * Returns the raw response bytes, with no converter applied, and the caller must close the
     * body.
     */
    @GET("api/app/apk")
    Call<ResponseBody> downloadApk();

    // Dashboard

    @POST("api/dashboard")
    Call<DashboardResponse> fetchDashboard(@Body AssignedPlace2 assignedPlace);

    /**
     * Takes the same place body as fetchDashboard but answers with a CountResponse.
     */
    @POST("api/dashboard/farmers-count")
    Call<CountResponse> fetchFarmersCount(@Body AssignedPlace2 assignedPlace);

    // News feed

    @GET("api/newsfeed")
    Call<ArrayList<NewsFeed>> newsFeedPublic(@Query("page") int page);

    /**
     * The place to filter by travels in the body, while page stays in the query.
     */
    @POST("api/newsfeed/place")
    Call<ArrayList<NewsFeed>> getNewsFeedPlaceWise(@Query("page") int page, @Body AssignedPlace2 assignedPlace);

    /** body: {uid}; toggles that user's like. */
    @POST("api/newsfeed/{postId}/like")
    Call<ResponseBody> likePost(@Body Object likePost, @Path("postId") int postId);

    /** flag: 1 approve, 0 disapprove. */
    @PUT("api/newsfeed/{postId}/status")
    Call<ResponseBody> changeStatus(@Path("postId") int postId, @Query("flag") int flag, @Query("userId") int userId, @Query("comment") String comment);

    /**
     * Rejection has its own path and takes no flag, unlike changeStatus. The comment text rides in
     * the URL-encoded query.
     */
    @PUT("api/newsfeed/{postId}/reject")
    Call<ResponseBody> rejectNewsFeed(@Path("postId") int postId, @Query("userId") int userId, @Query("comment") String comment);

    /** body: {post, district, block, gpu, ward}. */
    @POST("api/newsfeed")
    Call<CreatePostResponse> createPost(@Body Object post, @Query("uid") String uid);

    /**
     * postId is a String here, whereas the other news-feed calls take an int; both fill the path
     * the same way.
     */
    @Multipart
    @POST("api/newsfeed/{postId}/images")
    Call<ResponseBody> uploadNewsFeedImage(@Part MultipartBody.Part image, @Path("postId") String postId);

    /**
     * Same part-naming rule as the image upload, with one video part per call.
     */
    @Multipart
    @POST("api/newsfeed/{postId}/video")
    Call<ResponseBody> uploadNewsFeedVideo(@Part MultipartBody.Part video, @Path("postId") String postId);

    // Messages

    @GET("api/messages/senders/{receiverId}")
    Call<ArrayList<MessageSender>> fetchMessageSender(@Path("receiverId") int receiverId);

    /**
     * Fetches the chat between one sender and one receiver, both given as query ids.
     */
    @GET("api/messages")
    Call<ArrayList<Chat>> fetchMessage(@Query("senderId") int senderId, @Query("receiverId") int receiverId);

    /**
     * The message text goes in the query, not in a body, so Retrofit URL-encodes it and it
     * lengthens the request URL.
     */
    @POST("api/messages")
    Call<Chat> sendMessage(@Query("senderId") int senderId, @Query("receiverId") int receiverId, @Query("message") String message);

    // Offline sync

    @POST("api/sync")
    Call<SyncResponse> sync(@Body ArrayList<OfflineFarmer> offlineFarmers, @Query("uid") String uid);

    /** syncResponse: the SyncResponse JSON (text/plain) naming the records the zipped files belong to. */
    @Multipart
    @POST("api/sync/files")
    Call<ParchaUploadResponse> uploadZipFile(@Part MultipartBody.Part zip, @Part("json") RequestBody syncResponse);

    /** json: farmers_data.json, an array of OfflineFarmer; zip: their files by base name. */
    @Multipart
    @POST("api/sync/upload")
    Call<ZipUploadResponse> uploadZipAndJsonFile(@Query("uid") int uid, @Part MultipartBody.Part zip, @Part MultipartBody.Part json);

    // Employee profile

    @GET("api/employees/by-id/{id}")
    Call<Employee> getEmployeeById(@Path("id") String id);

    // Comments and notifications

    /** body: {commentText}; returns the comment as kept on the post. */
    @POST("api/newsfeed/{postId}/comments")
    Call<Comment> addComment(@Path("postId") int postId, @Body Object comment, @Query("uid") String uid);

    /**
     * Liking is a POST and unliking a DELETE on the same path, so the HTTP method alone decides
     * which one happens.
     */
    @POST("api/newsfeed/{postId}/comments/{commentId}/like")
    Call<CommentLike> likeComment(@Path("postId") int postId, @Path("commentId") int commentId, @Query("uid") String uid);

    /**
     * Returns a raw ResponseBody, unlike likeComment, so no CommentLike is parsed, and the caller
     * must close the body.
     */
    @DELETE("api/newsfeed/{postId}/comments/{commentId}/like")
    Call<ResponseBody> unlikeComment(@Path("postId") int postId, @Path("commentId") int commentId, @Query("uid") String uid);

    /** The user's notifications, newest first. */
    @GET("api/users/{userId}/notifications")
    Call<ArrayList<Notification>> getNotifications(@Path("userId") int userId);

    /** Returns the user's unread count left. */
    @PUT("api/notifications/{id}/read")
    Call<MarkAsReadResponse> markAsRead(@Path("id") int id);
}
