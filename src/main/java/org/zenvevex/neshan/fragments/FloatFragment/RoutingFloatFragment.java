/*
 * Runs a routing panel over the float map of MainActivity2. newInstance packs the endpoints into
 * arguments, and initContent, which runs after createView has found the views, resolves the
 * origin, loads the type names and calls route. route clears the map's pins and asks the server
 * for a route. If the reply still matches the selected type while the panel is attached, it draws
 * the route and keeps the parsed result and the raw JSON that startNavigation passes to the
 * activity.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import api.ApiClient;

import base.BaseFragment;

import com.carto.core.MapPos;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ia.RoutingResult;
import ia.RoutingService;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.yazd.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The routing panel, tagged "routing": from the origin (the given one, else the user's position,
 * else the map's centre) to the destination, by one of R.array.routing_types, which the type
 * button steps through. The server computes the route; the panel draws its first route between
 * pins and shows its length and time.
 */
public class RoutingFloatFragment extends BaseFragment {
    public TextView originText;
    public TextView destinationText;
    public TextView statusText;
    public ImageButton routingTypeButton;
    public ImageButton closeButton;
    public Button navigationButton;
    public MapPos origin;
    public MapPos destination;
    public String[] routingTypes;
    /**
     * Index into routingTypes, starting at the first type.
     */
    public int routingType = 0;
    /**
     * The route shown, and the server's answer it was read from; null until one arrives.
     */
    public RoutingResult routingResult;
    /**
     * The raw JSON text of the same reply, passed on as ROUTE.
     */
    public String routeJson;

    public static RoutingFloatFragment newInstance(MapPos origin, String originName, MapPos destination, String destinationName) {
        RoutingFloatFragment fragment = new RoutingFloatFragment();
        Bundle bundle = new Bundle();
        // A null origin is left out of the bundle, and initContent then falls back to the user's
        // position or the map centre; destination must not be null.
        if (origin != null) {
            bundle.putDouble("ox", origin.getX());
            bundle.putDouble("oy", origin.getY());
        }
        bundle.putString("originName", originName);
        bundle.putDouble("dx", destination.getX());
        bundle.putDouble("dy", destination.getY());
        bundle.putString("destinationName", destinationName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_routing_fragment, null);
        originText = view.findViewById(R.id.tvOrigin);
        destinationText = view.findViewById(R.id.tvDestination);
        statusText = view.findViewById(R.id.tvRoutingStatus);
        routingTypeButton = view.findViewById(R.id.ibSelectRoutingType);
        closeButton = view.findViewById(R.id.ibCloseRouting);
        navigationButton = view.findViewById(R.id.bStartNavigation);
        return view;
    }

    @Override
    public void bindListeners() {
        routingTypeButton.setOnClickListener(v -> {
            // Cycles through the types, so with three it goes 0, 1, 2, 0; each press sends a new
            // request, and route drops replies for a type that is no longer selected.
            routingType = (routingType + 1) % routingTypes.length;
            route();
        });
        closeButton.setOnClickListener(v -> closeRouting());
        navigationButton.setOnClickListener(v -> startNavigation());
    }

    @Override
    public void initContent() {
        FloatMapFragment map = ((MainActivity2) getActivity()).getFloatMapFragment();
        String originName = getArguments().getString("originName");
        // A stored "ox" marks a given origin, which keeps the name from the arguments, while a
        // fallback origin gets a fixed label instead.
        if (getArguments().containsKey("ox")) {
            origin = new MapPos(getArguments().getDouble("ox"), getArguments().getDouble("oy"));
        } else if (map.getLastPosition() != null) {
            origin = map.getLastPosition();
            originName = getString(R.string.my_location);
        } else {
            origin = map.getMapView().getFocusPos();
            originName = getString(R.string.map_center);
        }
        destination = new MapPos(getArguments().getDouble("dx"), getArguments().getDouble("dy"));
        originText.setText(originName);
        destinationText.setText(getArguments().getString("destinationName"));
        // This has to be loaded before route(), which indexes it.
        routingTypes = getResources().getStringArray(R.array.routing_types);
        route();
        Guide.getInstance().checkForHandlingGuide(this);
    }

    /**
     * Asks the server for the route by the chosen type and draws the first one it gives.
     */
    public void route() {
        statusText.setText(R.string.finding_route);
        // Cleared first, so startNavigation does nothing while a request is pending or after one
        // fails.
        routingResult = null;
        ((MainActivity2) getActivity()).getFloatMapFragment().clearPinLayers();
        String type = routingTypes[routingType];
        // Each point is sent as "x,y" with a dot separator and six decimals, so x 51.4 and y 35.7
        // become "51.400000,35.700000".
        ApiClient.getService().getRoute(type, String.format(Locale.US, "%f,%f", origin.getX(), origin.getY()),
                String.format(Locale.US, "%f,%f", destination.getX(), destination.getY())).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Replies that arrive after the panel detaches, or after the type has changed, are
                // ignored.
                if (!isAttached() || !type.equals(routingTypes[routingType]))
                    return;
                // With no body or an empty routes array, the panel shows the no-route text and the
                // pins stay cleared.
                if (response.body() == null || response.body().getAsJsonArray("routes").size() == 0) {
                    statusText.setText(R.string.no_route);
                    return;
                }
                try {
                    // The parse always uses the car type, whatever was selected; if parsing fails,
                    // routingResult stays null, so navigation does nothing, but the route is still
                    // drawn below.
                    routingResult = RoutingService.parse(getActivity(), new JSONObject(response.body().toString()), RoutingService.RoutingType.ROUTING_TYPE_CAR);
                    routeJson = response.body().toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the first route is drawn: the line starts at the origin, the destination
                // gets a pin, and each points entry is an [x, y] pair added to the line.
                JsonObject route = response.body().getAsJsonArray("routes").get(0).getAsJsonObject();
                FloatMapFragment map = ((MainActivity2) getActivity()).getFloatMapFragment();
                map.resetRouteLineAt(origin);
                map.addPinMarker(destination);
                for (JsonElement point : route.getAsJsonArray("points")) {
                    JsonArray xy = point.getAsJsonArray();
                    map.addRoutePoint(new MapPos(xy.get(0).getAsDouble(), xy.get(1).getAsDouble()));
                }
                // Distance is divided by 1000 and duration by 60 before formatting, so 12500 and
                // 1530 show as 12.5 and 26, with the second rounded to a whole number.
                statusText.setText(getString(R.string.route_status, type, route.get("distance").getAsDouble() / 1000, Math.round(route.get("duration").getAsDouble() / 60)));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isAttached())
                    statusText.setText(R.string.no_route);
            }
        });
    }

    /**
     * Navigates along the route shown, from its origin to its destination.
     */
    public void startNavigation() {
        if (routingResult == null)
            return;
        Bundle bundle = new Bundle();
        bundle.putDouble("TO_X", destination.getX());
        bundle.putDouble("TO_Y", destination.getY());
        bundle.putString("TO", destinationText.getText().toString());
        // INDEX 0 names the first route, which is the one drawn.
        bundle.putInt("INDEX", 0);
        bundle.putString("ROUTE", routeJson);
        bundle.putDouble("FROM_X", origin.getX());
        bundle.putDouble("FROM_Y", origin.getY());
        ((MainActivity2) getActivity()).startNavigation(bundle);
    }

    public void closeRouting() {
        close();
    }

    /**
     * The route and its pins go with the panel.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity may no longer hold a float map fragment at this point, so the pins are
        // cleared only when it does.
        if (((MainActivity2) getActivity()).getFloatMapFragment() != null)
            ((MainActivity2) getActivity()).getFloatMapFragment().clearPinLayers();
    }
}
