/*
 * Central access to the app server and the local map database. getService and getBusService build
 * Retrofit clients lazily and rebuild them whenever config.Settings.SERVER_URL differs from the
 * URL they were built for. The first posts its callbacks to the main thread; the second answers
 * with RxJava observables. request wraps the form-encoded rpc endpoint and turns its body into a
 * JSONObject or an exception. getConnection opens one H2 file, seeds it when it is first created,
 * and hands every caller the same connection behind a proxy that ignores close.
 */
package api;

import android.os.Handler;
import android.os.Looper;

import app.lanverel.FollowStatus;
import app.lanverel.BusLocationInfo;
import app.lanverel.PoiResponse;
import app.lanverel.ReviewPoint;
import app.lanverel.Road;
import app.lanverel.RoadError;

import com.google.gson.JsonObject;
import config.Settings;
import layer.PoiDataSource;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.List;
import java.util.Map;

import android.content.Context;

import org.h2gis.functions.factory.H2GISFunctions;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.yazd.R;

import utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class ApiClient {
    /**
     * Cached Retrofit proxy, rebuilt by getService when the server URL changes.
     */
    private static MapService service;
    /**
     * The URL that service was built from; compared against SERVER_URL on every call.
     */
    private static String serviceUrl;

    /**
     * The app server's calls.
     */
    public interface MapService {
        @GET("road")
        Call<Road> getRoad(@Query("x") double x, @Query("y") double y);

        @GET("poi/images")
        Call<PoiResponse> getPoiImages(@Query("id") int id, @Query("type") int type, @Query("token") String token);

        @GET("capacity")
        Call<Map<String, String>> getCapacity(@Query("id") int id);

        /**
         * The realtime items of one layer, decoded by Gson straight into PoiDataSource.Item
         * objects.
         */
        @GET("realtime")
        Call<List<PoiDataSource.Item>> getRealtimeItems(@Query("layer") String layer);

        /**
         * FormUrlEncoded sends username and password in the request body, not in the URL.
         */
        @FormUrlEncoded
        @POST("login")
        Call<JsonObject> signIn(@Field("username") String userName, @Field("password") String password);

        @GET("account")
        Call<JsonObject> getAccount(@Query("token") String token);

        @GET("review/points")
        Call<List<ReviewPoint>> getPointReviews(@Query("token") String token, @Query("page") int page, @Query("x") double x, @Query("y") double y);

        @GET("review/roads")
        Call<List<RoadError>> getRoadErrors(@Query("token") String token, @Query("page") int page, @Query("x") double x, @Query("y") double y);

        @GET("whereis/status")
        Call<FollowStatus> getFollowStatus(@Query("user") String user, @Query("token") String token, @Query("key") String key);

        /**
         * The last locations of the players in the user's lists, by player id.
         */
        @GET("whereis/locations")
        Call<JsonObject> getPlayerLocations(@Query("user") String user, @Query("token") String token, @Query("key") String key);

        @POST("whereis/follow")
        Call<Void> sendFollowRequest(@Query("user") String user, @Query("token") String token, @Query("key") String key, @Query("id") int playerId);

        @POST("whereis/location_request")
        Call<Void> sendLocationRequest(@Query("user") String user, @Query("token") String token, @Query("key") String key, @Query("id") int playerId);

        @POST("whereis/remove_following")
        Call<Void> removeFollowing(@Query("user") String user, @Query("token") String token, @Query("key") String key, @Query("id") int playerId);

        @POST("whereis/remove_follower")
        Call<Void> removeFollower(@Query("user") String user, @Query("token") String token, @Query("key") String key, @Query("id") int playerId);

        /**
         * Routes by the type (R.array.routing_types) between two "x,y" map positions:
         * {"routes": [{"distance": metres, "duration": seconds, "points": [[x, y], ...]}]}.
         */
        @GET("routing")
        Call<JsonObject> getRoute(@Query("type") String type, @Query("origin") String origin, @Query("destination") String destination);

        @FormUrlEncoded
        @POST("rpc")
        Call<ResponseBody> request(@FieldMap Map<String, String> fields);

        /**
         * A crowd report of the type at the navigator's position (x, y), with the device's last fix,
         * the speed in km/h and the heading: {"id", "type"}.
         */
        @FormUrlEncoded
        @POST("crowd_report")
        Call<JsonObject> sendCrowdReport(@Field("type") String type, @Field("x") double x, @Field("y") double y, @Field("lastX") double lastX, @Field("lastY") double lastY, @Field("speed") int speed, @Field("degree") float degree);
    }

    /**
     * The app server at config.Settings.SERVER_URL.
     */
    public static synchronized MapService getService() {
        // If SERVER_URL has changed since the last call, the cached service no longer matches and
        // a new one is built; an unchanged URL returns the cached one.
        if (service == null || !Settings.SERVER_URL.equals(serviceUrl)) {
            serviceUrl = Settings.SERVER_URL;
            // Retrofit requires the base URL to end in "/", and paths such as "road" are resolved
            // against it. callbackExecutor posts every enqueue callback to the main thread, so
            // listeners may touch views.
            service = new Retrofit.Builder().baseUrl(serviceUrl).callbackExecutor(new Handler(Looper.getMainLooper())::post).addConverterFactory(GsonConverterFactory.create()).build().create(MapService.class);
        }
        return service;
    }

    public static boolean isSuccessful(Response<?> response) {
        // A null response counts as failure; otherwise only 2xx codes pass.
        return response != null && response.isSuccessful();
    }

    private static Connection connection;
    /**
     * Path the connection was opened for, so a different files directory opens a new one.
     */
    private static String connectionPath;

    /**
     * The local map database, H2 with the H2GIS functions, in the app's files. Its first open
     * creates the tables and their rows from res/raw/database.sql. The connection stays open and
     * is shared: closing it does nothing.
     */
    public static synchronized Connection getConnection(Context context) throws SQLException {
        File file = new File(context.getFilesDir(), "map");
        // Reused only while open and for the same path; isClosed goes through the proxy to the
        // real connection.
        if (connection != null && !connection.isClosed() && file.getPath().equals(connectionPath))
            return connection;
        // Checked before connecting, because connecting creates the .mv.db file and the check
        // would then always be false.
        boolean created = !new File(file.getPath() + ".mv.db").exists();
        Connection opened = new org.h2.Driver().connect("jdbc:h2:" + file.getAbsolutePath(), new Properties());
        if (created) {
            // The spatial functions are loaded before the script runs, so the script can use them.
            H2GISFunctions.load(opened);
            try (Statement statement = opened.createStatement()) {
                // The whole raw resource runs as one execute call; an SQLException here propagates
                // and no shared connection is cached.
                statement.execute(StringUtils.readRawResource(context, R.raw.database));
            }
            // A script run as one statement leaves its rows uncommitted until this.
            opened.commit();
        }
        // The sheets close what they are handed after each query; the shared connection stays open
        // for the loads that run at the same time on other threads.
        connection = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            // Returning null is enough because close is void; every other call is forwarded
            // unchanged.
            if (method.getName().equals("close"))
                return null;
            try {
                return method.invoke(opened, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so callers see the original SQLException or
                // runtime exception.
                throw e.getCause();
            }
        });
        // Stored with the connection so the next call can compare paths.
        connectionPath = file.getPath();
        return connection;
    }

    /**
     * An answer of request: the server's JSON, or the error.
     */
    public interface Listener<T> {
        void onResponse(T response);
    }

    /**
     * The server's RPC call: the fields name its module and method and give their values.
     */
    public static void request(Map<String, String> fields, Listener<JSONObject> listener, Listener<Exception> errorListener) {
        // enqueue returns at once; one of the two listeners is called later, on the main thread.
        getService().request(fields).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // For example, an HTTP 500 becomes IOException("HTTP 500") and goes to
                    // errorListener.
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code());
                    // string() reads and closes the body; a body that is not a JSON object raises
                    // JSONException, which is also sent to errorListener.
                    listener.onResponse(new JSONObject(response.body().string()));
                } catch (IOException | JSONException e) {
                    errorListener.onResponse(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures are wrapped in IOException so errorListener always gets an
                // Exception.
                errorListener.onResponse(new IOException(t));
            }
        });
    }

    /**
     * The live bus feed's calls, answered as Rx streams.
     */
    public interface BusService {
        @GET("bus/locations")
        Observable<List<BusLocationInfo>> getBusLocations(@Query("line") Double line, @Query("direction") String direction);
    }

    private static BusService busService;
    private static String busServiceUrl;

    /**
     * The live bus feed at config.Settings.SERVER_URL.
     */
    public static synchronized BusService getBusService() {
        // Cached the same way as getService, in its own fields, so each client rebuilds on its
        // own.
        if (busService == null || !Settings.SERVER_URL.equals(busServiceUrl)) {
            busServiceUrl = Settings.SERVER_URL;
            // No callback executor, and RxJava2CallAdapterFactory.create() makes the request run
            // synchronously on whichever thread subscribes, so subscribers must choose a
            // background scheduler.
            busService = new Retrofit.Builder().baseUrl(busServiceUrl).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create()).build().create(BusService.class);
        }
        return busService;
    }
}
