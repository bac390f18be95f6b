/*
 * Wraps a Retrofit client for the magazine backend. Each public method builds a call through the
 * private ApiInterface, fills path segments with the app id (and often the user id read from
 * AppConfiguration), and enqueues it asynchronously. The plain JSON endpoints share enqueueHandler
 * and onResponseHandler, which turn the reply into a JSONObject or JSONArray for a
 * NetworkManagerCallback. Purchase and download calls have their own callback interfaces, and
 * downloads stream the body through writeResponseBodyToDisk, which reports progress, completion
 * and errors. The nested parameter classes are serialized by Gson as request bodies, with their
 * @SerializedName keys as the wire field names, and every call of an instance goes through one
 * Retrofit client and one ApiInterface proxy.
 */
package com.zenvalin.magazine.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.gson.annotations.SerializedName;
import com.zenvalin.magazine.models.Settings;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.helper.StringUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class NetworkManager {

    /**
     * Log tag used by the download paths for their error messages.
     */
    private static final String TAG = "NetworkManager";
    /**
     * Created eagerly when the class is loaded, so Settings must already return the base URL at
     * that point; getInstance always returns this object.
     */
    private static final NetworkManager ourInstance = new NetworkManager();

    /**
     * Read once per instance; field initializers run before the constructor body, so this is
     * already set when the constructor calls getClient. Retrofit rejects a base URL that does not
     * end in '/', and the relative paths in ApiInterface are resolved against it.
     */
    private final String BASE_URL = Settings.getInstance().getBaseUrl();
    /**
     * Built lazily by getClient and then kept, so later getClient calls reuse the same OkHttp
     * client and its connection pool.
     */
    private Retrofit retrofit = null;

    /**
     * Retrofit-generated proxy of ApiInterface; each of its methods returns a new Call that has
     * not yet been executed.
     */
    private ApiInterface apiService;

    public static NetworkManager getInstance() {
        return ourInstance;
    }

    /**
     * Public, so instances other than the shared one can be made; each one builds its own Retrofit
     * client.
     */
    public NetworkManager() {
        apiService = getClient().create(ApiInterface.class);
    }

    private Retrofit getClient() {
        if (retrofit==null) {
            // A connect or write stall fails after 5 seconds and a gap between reads after 10, and
            // the error reaches the failure callback of whichever method enqueued the call.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();

            // Retrofit tries converter factories in order. Scalars comes first so a String body,
            // such as the one in sendLogs, is sent as raw text and not as a Gson-quoted JSON
            // string; Gson then handles the parameter classes and FetchPurchasesResponse.
            // ResponseBody return types need no converter.
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(okHttpClient)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    //Sign In
    public void userSignIn(LoginParameters parameters, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // The app id fills the {app_id} path segment; the body also carries the user id captured
        // when LoginParameters was built.
        call = apiService.userSignIn(AppConfiguration.appID(), parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    //Sign In With Social
    public void userSignInWithSocial(LoginSocialParameters parameters, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // Goes to the auth/firebase endpoint; the provider tokens in LoginSocialParameters travel
        // in the JSON body.
        call = apiService.userSignInWithSocial(AppConfiguration.appID(), parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    //Sign Up
    public void userSignUp(SignupParameters parameters, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // The sign up body always has newsletter set to true and source set to "signup", as fixed
        // by the SignupParameters constructor.
        call = apiService.userSignUp(AppConfiguration.appID(), parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    //Resend Email Confirmation
    public void userResendConfirm(String email, String token, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // Email and token are placed in the URL path, not the body, so Retrofit percent-encodes
        // them as path segments.
        call = apiService.userResendConfirm(AppConfiguration.appID(), email, token);
        enqueueHandler(call, networkManagerCallback);
    }

    //Remove session
    public void userSignOut(NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // Sends only the app id with a DELETE; this method passes no user token.
        call = apiService.userSignOut(AppConfiguration.appID());
        enqueueHandler(call, networkManagerCallback);
    }

    //Request forgot password
    public void userForgotPassword(ForgotPasswordParameters parameters, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        call = apiService.userForgotPassword(AppConfiguration.appID(), parameters);
        // Unlike the shared handler, any HTTP reply, including an error status, reaches
        // onNetworkManagerResponse with an empty JSONObject, and the body is never read. Only a
        // transport failure such as a timeout reaches onNetworkManagerFailure.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                networkManagerCallback.onNetworkManagerResponse(new JSONObject());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                onFailureHandler(t, networkManagerCallback);
            }
        });
    }

    //Update profile
    public void userUpdate(ProfileParameters profileParameters, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // Email and token from the same ProfileParameters go into the path and are also serialized
        // in the body, which additionally carries new_email and the user id captured at
        // construction.
        call = apiService.userUpdate(AppConfiguration.appID(), profileParameters.email, profileParameters.token, profileParameters);
        enqueueHandler(call, networkManagerCallback);
    }

    //Get full user profile
    public void userProfile(String email, String token, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        call = apiService.userProfile(AppConfiguration.appID(), email, token);
        enqueueHandler(call, networkManagerCallback);
    }

    //Redeem coupon code
    public void userRedeem(Map<String, Object> parameters, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // No app id is added here. Every map entry becomes a URL query parameter of the POST, the
        // request has no body, and Retrofit rejects a null key or value in the map.
        call = apiService.userRedeem(parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    //Send logs to server
    public void sendLogs(String parameters, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // The String is sent as-is as the body; the Content-Type header on the endpoint labels it
        // as JSON, and ScalarsConverterFactory keeps it from being quoted again.
        call = apiService.sendLogs(AppConfiguration.appID(), AppConfiguration.getUserId(), parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    //Load all App bundle data
    public void appBundle(Map<String, String> parameters, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // Every map entry is appended as a query parameter; an empty map sends the bare bundle
        // path.
        call = apiService.appBundle(AppConfiguration.appID(), parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    //Load all App bundle data For Auth
    public void appBundleForAuth(String appIDHash, Map<String, String> parameters, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // The first argument fills the {pin} segment in place of the app id from AppConfiguration.
        call = apiService.appBundleForAuth(appIDHash, parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    //Load the manifest for the user
    public void appManifest(Map<String, String> parameters, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // The manifest path has no api/app/v1 prefix, so it resolves directly under the base URL.
        call = apiService.appManifest(AppConfiguration.appID(), AppConfiguration.getUserId(), parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    //Get all stories available for the app
    public void appStories(Map<String, String> parameters, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // Stories are fetched per app only; the map supplies any query filters.
        call = apiService.appStories(AppConfiguration.appID(), parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    //Load all notes for the user
    public void appNotes(String user_id, Map<String, String> parameters, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // The caller supplies the reader id, unlike appManifest, which reads it from
        // AppConfiguration.
        call = apiService.appNotes(AppConfiguration.appID(), user_id, parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    //Update all notes for the user
    public void appNotesUpdate(String user_id, Map<String, String> parameters, NoteParameters noteParameters, NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call;
        // Sends the query map and the NoteParameters body together in a PUT to the same path that
        // appNotes reads from.
        call = apiService.appNotesUpdate(AppConfiguration.appID(), user_id, parameters, noteParameters);
        enqueueHandler(call, networkManagerCallback);
    }

    //Check sync on server of purchases
    public void purchaseFetch(PurchasesCallback purchasesCallback) {
        Call<FetchPurchasesResponse> call;
        call = apiService.purchasesFetch(AppConfiguration.appID(), AppConfiguration.getUserId());
        // Gson parses the body into FetchPurchasesResponse before this callback runs, so success
        // delivers an object rather than JSON.
        call.enqueue(new Callback<FetchPurchasesResponse>() {
            @Override
            public void onResponse(Call<FetchPurchasesResponse> call, Response<FetchPurchasesResponse> response) {
                if (response.isSuccessful()) {
                    purchasesCallback.onPurchasesFetchResponse(response.body());
                } else {
                    // A non-2xx status passes the raw error body text as the Throwable message. If
                    // reading that body throws, the exception is only printed and neither
                    // PurchasesCallback method is called.
                    try {
                        purchasesCallback.onPurchasesFetchFailure(new Throwable(response.errorBody().string()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<FetchPurchasesResponse> call, Throwable t) {
                purchasesCallback.onPurchasesFetchFailure(t);
            }
        });
    }

    //Verify purchases with server
    public void purchaseVerification(PurchasesVerificationPayload payload, PurchaseVerificationCallback purchaseVerificationCallback) {
        Call<ResponseBody> call;
        // The payload holds every purchase passed in, so a single request verifies them all.
        call = apiService.purchasesVerification(AppConfiguration.appID(), AppConfiguration.getUserId(), payload);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Success carries no data: the response body is neither read nor parsed.
                if (response.isSuccessful()) {
                    purchaseVerificationCallback.onPurchasesVerificationResponse();
                } else {
                    try {
                        purchaseVerificationCallback.onPurchasesVerificationFailure(new Throwable(response.errorBody().string()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                purchaseVerificationCallback.onPurchasesVerificationFailure(t);
            }
        });
    }

    //Download file
    public void downloadFileWithUrl(final String downloadUrl, final String fileName, final String folderName, final DownloadManagerCallback downloadManagerCallback) {
        Call<ResponseBody> call;
        // @Url makes this absolute URL replace the base URL. Without @Streaming, Retrofit reads
        // the whole body into memory before onResponse, so the write below copies from a buffer on
        // the callback thread.
        call = apiService.downloadFileWithUrl(downloadUrl);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // requireNonNull throws if a successful response has no body. The write
                    // reports progress, completion or errors to the callback itself, so a false
                    // result only adds a log line here.
                    boolean writtenToDisk = writeResponseBodyToDisk(fileName, folderName, Objects.requireNonNull(response.body()), downloadManagerCallback);
                    if (!writtenToDisk) {
                        Log.e(TAG, "downloadFileWithUrl - Error write download file");
                    }
                } else {
                    Log.e(TAG, "downloadFileWithUrl - Couldn't connect to server");
                    downloadManagerCallback.onDownloadError(new Throwable("Couldn't connect to server"));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "downloadFileWithUrl - error " + t.getLocalizedMessage());
                downloadManagerCallback.onDownloadError(t);
            }
        });
    }

    //Download streaming file
    public void downloadStreamingFileWithUrl(final String downloadUrl, final String fileName, final String folderName, final DownloadManagerCallback downloadManagerCallback) {
        Call<ResponseBody> call;
        // The @Streaming variant keeps the body open on the network, so reading it is moved off
        // the callback thread into the AsyncTask below.
        call = apiService.downloadStreamingFileWithUrl(downloadUrl);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // The response is captured as final by the task. The body is read here as
                    // bytes arrive, so progress and completion callbacks come from the background
                    // thread, not the main thread.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            boolean writtenToDisk = writeResponseBodyToDisk(fileName, folderName, Objects.requireNonNull(response.body()), downloadManagerCallback);
                            if (!writtenToDisk) {
                                Log.e(TAG, "downloadStreamingFileWithUrl - Error write download file");
                            }
                            return null;
                        }
                    }.execute();
                } else {
                    Log.e(TAG, "downloadStreamingFileWithUrl - Couldn't connect to server");
                    downloadManagerCallback.onDownloadError(new Throwable("Couldn't connect to server"));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "downloadStreamingFileWithUrl - error " + t.getLocalizedMessage());
                downloadManagerCallback.onDownloadError(t);
            }
        });
    }

    private boolean writeResponseBodyToDisk(String fileName, String folder, ResponseBody body, DownloadManagerCallback downloadManagerCallback) {
        try {
            FileOutputStream outputStream;
            // With a folder, the file goes in that subdirectory of the app's internal files dir,
            // which must already exist or the outer catch reports the open error. With a null
            // folder, openFileOutput writes directly in the files dir. Either way, an existing
            // file of the same name is overwritten.
            if (folder != null) {
                File rootFolder = new File(ApplicationManager.getInstance().getApplicationContext().getFilesDir(), folder);
                File outputFile = new File(rootFolder, fileName);
                outputStream = new FileOutputStream(outputFile);
            } else {
                outputStream = ApplicationManager.getInstance().getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            }

            InputStream inputStream = null;
            boolean written = false;
            try {
                // Copies in 4096-byte chunks; fileSize is the Content-Length the server reported.
                byte[] fileReader = new byte[4096];
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;
                inputStream = body.byteStream();


                while (true) {
                    int read = inputStream.read(fileReader);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);
                    fileSizeDownloaded += read;

                    //Send callback
                    float progressPercentage = (float) fileSizeDownloaded / fileSize;
                    // Worked example: after two chunks of a 16384-byte file, 8192 / 16384 = 0.5,
                    // which gives 50. The int cast truncates, so 4096 of 12288 gives 33.
                    int percentage = (int) (progressPercentage * 100);
                    // Progress is reported after every chunk, so a large file produces many calls
                    // on whatever thread runs this method.
                    downloadManagerCallback.onDownloadProgress(percentage, fileSizeDownloaded, fileSize);
                }
                outputStream.flush();
                // Set before the return so the finally block, which runs after the return value is
                // chosen, can fire onDownloadComplete.
                written = true;
                return true;
            } catch (IOException e) {
                downloadManagerCallback.onDownloadError(e);
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }

                // Both streams are closed before onDownloadComplete, so the file on disk is
                // complete when the listener reads it. A failed read or write reports only
                // onDownloadError.
                if (written) {
                    downloadManagerCallback.onDownloadComplete(fileName);
                }
            }
        } catch (IOException e) {
            // Reached when the output file cannot be opened or a close in the finally block
            // throws. The body is closed here because the inner block may never have opened its
            // stream.
            body.close();
            downloadManagerCallback.onDownloadError(e);
            return false;
        }
    }

    //Handling response from call
    private void enqueueHandler(Call<ResponseBody> call, final NetworkManagerCallback networkManagerCallback) {
        // Shared path for the plain JSON endpoints: an HTTP reply of any status goes to
        // onResponseHandler, while transport errors such as timeouts go straight to
        // onFailureHandler.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                onResponseHandler(response, networkManagerCallback);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                onFailureHandler(t, networkManagerCallback);
            }
        });
    }

    private void onResponseHandler(Response<ResponseBody> response, NetworkManagerCallback networkManagerCallback) {
        // A null response returns without calling either callback method.
        if (response == null) {
            return;
        }
        if (response.isSuccessful()) {
            try {
                ResponseBody responseBody = response.body();
                // A missing success body is treated as an empty object.
                String responseBodyString = responseBody != null ? responseBody.string() : "{}";
                // A body made only of digits, for example "1", is replaced by "{}", so the
                // callback gets an empty JSONObject instead of a number.
                if (StringUtil.isNumeric(responseBodyString)) {
                    responseBodyString = "{}";
                }
                // nextValue only reads the first value to choose the type: a body starting with
                // '[' is re-parsed as a JSONArray and anything else as a JSONObject. A bare word
                // body therefore fails in the JSONObject constructor and reaches
                // onNetworkManagerFailure.
                Object json = new JSONTokener(responseBodyString).nextValue();
                if (json instanceof JSONArray) {
                    networkManagerCallback.onNetworkManagerResponse(new JSONArray(responseBodyString));
                } else {
                    networkManagerCallback.onNetworkManagerResponse(new JSONObject(responseBodyString));
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                // A body that cannot be read or parsed is passed to the callback as the failure
                // Throwable itself.
                networkManagerCallback.onNetworkManagerFailure(e);
            }
        } else {
            try {
                // An error status passes the raw error body text as the Throwable message, so a
                // JSON error object from the server arrives as a string that callers must parse
                // themselves.
                ResponseBody responseBody = response.errorBody();
                String responseBodyString;
                if (responseBody != null) {
                    responseBodyString = responseBody.string();
                } else {
                    // Without an error body, the message is a fixed single-quoted string, which
                    // JSONObject can still parse because org.json accepts single-quoted strings.
                    responseBodyString = "{'error':''}";
                }
                networkManagerCallback.onNetworkManagerFailure(new Throwable(responseBodyString));
            } catch (IOException e) {
                e.printStackTrace();
                networkManagerCallback.onNetworkManagerFailure(e);
            }
        }
    }

    /**
     * Transport failures of the JSON endpoints and of userForgotPassword arrive here and are
     * passed on unchanged.
     */
    private void onFailureHandler(Throwable t, NetworkManagerCallback networkManagerCallback) {
        networkManagerCallback.onNetworkManagerFailure(t);
    }

    //Data Models
    public static class PurchasesVerificationPayloadItem {

        /**
         * One verification entry per purchase, copied from the billing library's
         * TransactionDetails; data holds the raw response JSON of the purchase and signature the
         * signature that came with it.
         */
        @SerializedName("data")
        public final String data;

        @SerializedName("order_id")
        private final String order_id;

        @SerializedName("package_name")
        private final String package_name;

        @SerializedName("payload")
        public final String payload;

        @SerializedName("signature")
        private final String signature;

        @SerializedName("sku")
        private final String sku;

        @SerializedName("state")
        private final String state;

        @SerializedName("token")
        private final String token;

        @SerializedName("purchase_type")
        private final String purchase_type;

        /**
         * Purchase time in epoch milliseconds, taken from Date.getTime.
         */
        @SerializedName("time")
        public final long time;

        /**
         * Private, so only code inside NetworkManager, here PurchasesVerificationPayload, builds
         * items. purchaseInfo and its purchaseData must be non-null or this throws
         * NullPointerException.
         */
        private PurchasesVerificationPayloadItem(TransactionDetails purchase) {

            PurchaseData purchaseData = purchase.purchaseInfo.purchaseData;

            this.data = purchase.purchaseInfo.responseData;
            this.order_id = purchaseData.orderId;
            this.package_name = purchaseData.packageName;
            this.payload = purchaseData.developerPayload;
            this.signature = purchase.purchaseInfo.signature;
            this.sku = purchaseData.productId;
            // The enum constant's name, not its ordinal, is sent as state.
            this.state = purchaseData.purchaseState.name();
            this.token = purchaseData.purchaseToken;
            // The product type is looked up by product id through InAppManager, not taken from the
            // transaction.
            this.purchase_type = InAppManager.getInstance().getProductType(purchaseData.productId);
            this.time = purchaseData.purchaseTime.getTime();
        }
    }

    public static class PurchasesVerificationPayload {

        /**
         * Serialized as a JSON array under "purchases".
         */
        @SerializedName("purchases")
        public final List<PurchasesVerificationPayloadItem> purchases = new ArrayList<>();

        /**
         * One item per TransactionDetails, in input order. An empty list sends an empty array, and
         * a null list throws NullPointerException in the loop.
         */
        public PurchasesVerificationPayload(List<TransactionDetails> purchases) {
            for (TransactionDetails purchase : purchases) {
                this.purchases.add(new PurchasesVerificationPayloadItem(purchase));
            }
        }
    }

    public class FetchPurchasesResponse {
        public boolean subscribed;
        public List<String> issues;
        public boolean optinRegistered;
        public boolean optinValidated;
    }

    public static class NoteParameters {

        /**
         * Sent as the body of appNotesUpdate; each map becomes one JSON object in the notes array,
         * and the list is stored as passed in.
         */
        @SerializedName("notes")
        public final List<Map<String, Object>> notes;

        public NoteParameters(List<Map<String, Object>> notes) {
            this.notes = notes;
        }
    }

    public static class ProfileParameters {
        /**
         * token is private, but the outer class reads it in userUpdate, together with email, to
         * build the URL path.
         */
        @SerializedName("token")
        private String token;

        @SerializedName("name")
        public String name;
        @SerializedName("lastname")
        public String lastname;
        @SerializedName("email")
        public String email;
        @SerializedName("new_email")
        public String new_email;
        @SerializedName("password")
        public String password;
        @SerializedName("newsletter")
        public boolean newsletter;

        @SerializedName("user_id")
        private String user_id;

        public ProfileParameters(String token, String name, String lastname, String email, String new_email, String password, boolean newsletter) {
            this.token = token;
            this.name = name;
            this.lastname = lastname;
            this.email = email;
            this.new_email = new_email;
            this.password = password;
            this.newsletter = newsletter;

            // The user id comes from AppConfiguration when the object is built, not when the
            // request is sent.
            this.user_id = AppConfiguration.getUserId();
        }
    }

    public static class ForgotPasswordParameters {

        @SerializedName("email")
        public String email;

        @SerializedName("user_id")
        private String user_id;

        public ForgotPasswordParameters(String email) {
            this.email = email;
            // The body carries the email plus the user id captured at this point.
            this.user_id = AppConfiguration.getUserId();
        }
    }

    public static class SignupParameters {

        @SerializedName("name")
        public String name;
        @SerializedName("lastname")
        public String lastname;
        @SerializedName("email")
        public String email;
        @SerializedName("password")
        public String password;
        @SerializedName("newsletter")
        public boolean newsletter;
        @SerializedName("source")
        public String source;
        @SerializedName("user_id")
        private String user_id;

        public SignupParameters(String name, String lastname, String email, String password) {
            this.name = name;
            this.lastname = lastname;
            this.email = email;
            this.password = password;
            // Newsletter opt-in and source are fixed to true and "signup" for every sign up; no
            // constructor argument changes them, though the public fields can be set afterwards.
            this.newsletter = true;
            this.source = "signup";
            this.user_id = AppConfiguration.getUserId();
        }

    }

    public static class LoginSocialParameters {
        @SerializedName("provider")
        public String provider;
        @SerializedName("token")
        private String token;
        @SerializedName("id_token")
        private String id_token;
        @SerializedName("uid")
        private String uid;
        @SerializedName("email")
        public String email;
        @SerializedName("name")
        public String name;
        @SerializedName("user_id")
        private String user_id;

        /**
         * All six values are stored as passed in; provider, email and name are public, while the
         * tokens, uid and user id are only set here.
         */
        public LoginSocialParameters(String provider, String token, String id_token, String uid, String email, String name) {
            this.provider = provider;
            this.token = token;
            this.id_token = id_token;
            this.uid = uid;
            this.email = email;
            this.name = name;
            this.user_id = AppConfiguration.getUserId();
        }
    }

    public static class LoginParameters {

        @SerializedName("email")
        public String email;
        @SerializedName("password")
        public String password;

        @SerializedName("user_id")
        private String user_id;

        public LoginParameters(String email, String password) {
            this.email = email;
            this.password = password;
            // The user id sent with sign in is read at construction time, like in the other
            // parameter classes.
            this.user_id = AppConfiguration.getUserId();
        }
    }

    //Listeners
    public interface NetworkManagerCallback {
        /**
         * Receives a JSONObject or JSONArray from onResponseHandler, or an empty JSONObject from
         * userForgotPassword, so callers must check the runtime type before casting.
         */
        void onNetworkManagerResponse(Object object);

        /**
         * Gets the transport error, a read or parse exception, or a Throwable whose message is the
         * server's error body.
         */
        void onNetworkManagerFailure(Throwable t);
    }

    public interface PurchasesCallback {
        /**
         * Gets the Gson-parsed purchase status on a 2xx reply.
         */
        void onPurchasesFetchResponse(FetchPurchasesResponse response);

        void onPurchasesFetchFailure(Throwable t);
    }

    public interface PurchaseVerificationCallback {
        /**
         * No arguments: only a 2xx status of the verify call is reported, without its body.
         */
        void onPurchasesVerificationResponse();

        void onPurchasesVerificationFailure(Throwable t);
    }

    public interface DownloadManagerCallback {
        /**
         * progress is a whole percent derived from currentDownloaded and totalSize, where
         * totalSize is the server's Content-Length.
         */
        void onDownloadProgress(int progress, long currentDownloaded, long totalSize);

        /**
         * Called after both streams are closed, with the file name as passed to the download
         * method rather than a full path.
         */
        void onDownloadComplete(String fileName);

        /**
         * May come from a failed HTTP status, a transport error, or a disk read or write error
         * during the copy.
         */
        void onDownloadError(Throwable throwable);
    }

    //Server API
    private interface ApiInterface {

        //Sign In
        @POST("api/app/v1/readers/{app_id}/signin")
        Call<ResponseBody> userSignIn(
                @Path("app_id") String appId,
                @Body LoginParameters parameters
        );

        //Sign In With Social
        @POST("api/app/v1/readers/{app_id}/auth/firebase")
        Call<ResponseBody> userSignInWithSocial(
                @Path("app_id") String appId,
                @Body LoginSocialParameters parameters
        );

        //Sign Up
        @POST("api/app/v1/readers/{app_id}/signup")
        Call<ResponseBody> userSignUp(
                @Path("app_id") String appId,
                @Body SignupParameters parameters
        );

        //Resend Email Confirmation
        @POST("api/app/v1/readers/{app_id}/{user_email}/{user_token}/resend_confirmation_email")
        Call<ResponseBody> userResendConfirm(
                @Path("app_id") String appId,
                @Path("user_email") String user_email,
                @Path("user_token") String user_token
        );

        //Remove session
        @DELETE("api/app/v1/readers/{app_id}/signout")
        Call<ResponseBody> userSignOut(
                @Path("app_id") String app_id
        );

        //Request forgot password
        @PATCH("api/app/v1/readers/{app_id}/passwords/new")
        Call<ResponseBody> userForgotPassword(
                @Path("app_id") String app_id,
                @Body ForgotPasswordParameters forgotPasswordParameters
        );

        //Update profile
        @PUT("api/app/v1/readers/{app_id}/{user_email}/{user_token}")
        Call<ResponseBody> userUpdate(
                @Path("app_id") String app_id,
                @Path("user_email") String user_email,
                @Path("user_token") String user_token,
                @Body ProfileParameters parameters
        );

        //Get full user profile
        @GET("api/app/v1/readers/{app_id}/{user_email}/{user_token}")
        Call<ResponseBody> userProfile(
                @Path("app_id") String app_id,
                @Path("user_email") String email,
                @Path("user_token") String token
        );

        //Redeem coupon code
        @POST("api/app/v1/purchases/coupon")
        Call<ResponseBody> userRedeem(@QueryMap Map<String, Object> parameters);

        //Send logs to server
        @Headers("Content-Type: application/json")
        @POST("api/app/v1/logs/{app_id}/{user_id}")
        Call<ResponseBody> sendLogs(
                @Path("app_id") String app_id,
                @Path("user_id") String user_id,
                @Body String parameters
        );

        //Load all App bundle data
        @GET("api/app/v1/bundle/{app_id}")
        Call<ResponseBody> appBundle(@Path("app_id") String appId, @QueryMap Map<String, String> parameters);

        //Load all App bundle data For Auth
        @GET("api/app/v1/bundle/auth/{pin}")
        Call<ResponseBody> appBundleForAuth(@Path("pin") String pin, @QueryMap Map<String, String> parameters);

        //Load the manifest for the user
        @GET("manifest/{app_id}/{user_id}")
        Call<ResponseBody> appManifest(
                @Path("app_id") String app_id,
                @Path("user_id") String user_id,
                @QueryMap Map<String, String> parameters
        );

        //Get all stories available for the app
        @GET("api/app/v1/articles/{app_id}")
        Call<ResponseBody> appStories(
                @Path("app_id") String app_id,
                @QueryMap Map<String, String> parameters
        );

        //Load all notes for the user
        @GET("api/app/v1/note/{app_id}/{reader_id}")
        Call<ResponseBody> appNotes(
                @Path("app_id") String app_id,
                @Path("reader_id") String user_id,
                @QueryMap Map<String, String> parameters
        );

        //Update all notes for the user
        @PUT("api/app/v1/note/{app_id}/{reader_id}")
        Call<ResponseBody> appNotesUpdate(
                @Path("app_id") String app_id,
                @Path("reader_id") String reader_id,
                @QueryMap Map<String, String> parameters,
                @Body NoteParameters noteParameters
        );

        //Check sync on server of purchases
        @GET("api/app/v1/android/purchases/{app_id}/{user_id}")
        Call<FetchPurchasesResponse> purchasesFetch(
                @Path("app_id") String app_id,
                @Path("user_id") String user_id
        );

        //Verify purchases with server
        @POST("api/app/v1/android/verify_multi/{app_id}/{user_id}")
        Call<ResponseBody> purchasesVerification(
                @Path("app_id") String app_id,
                @Path("user_id") String user_id,
                @Body PurchasesVerificationPayload payload
        );

        //Download file
        @GET
        Call<ResponseBody> downloadFileWithUrl(@Url String url);

        @Streaming
        @GET
        Call<ResponseBody> downloadStreamingFileWithUrl(@Url String url);
    }

}
