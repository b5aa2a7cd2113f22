// Replacement for the map web API's reverse geocoding (a server that can't be had), built on okhttp's
// MockWebServer: GET /reverse_geocoding/v3/?ak=&output=json&coordtype=&location=lat,lng answers status 0 and
// result.formatted_address of the nearest entry of its own small place table; a missing or wrong ak, or a
// location out of range, answers a non-zero status and a message. Run on its own (defaults in brackets):
//   ReverseGeocodingServer [443 target/tls/server.p12 changeit local-map-key]
package mapapi;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Answers each valid request from a fixed table of five places: any coordinates in range, even
 * ones far from all of them, get the formatted address of the closest entry (by a flat squared
 * distance with the longitude difference scaled by the cosine of the latitude), whereas the real
 * reverse geocoding web service describes the place at the given coordinates themselves.
 */
public class ReverseGeocodingServer extends okhttp3.mockwebserver.Dispatcher {
    /** Latitude, longitude and the formatted address of each place. */
    private static final Object[][] PLACES = {
            {39.9087, 116.3975, "北京市东城区东长安街"},
            {31.2397, 121.4998, "上海市浦东新区陆家嘴环路"},
            {23.1291, 113.2644, "广东省广州市越秀区中山五路"},
            {22.5431, 114.0579, "广东省深圳市福田区深南大道"},
            {30.2592, 120.1303, "浙江省杭州市西湖区北山街"},
    };

    private final String acceptedAk;
    private final MockWebServer server = new MockWebServer();

    public ReverseGeocodingServer(String acceptedAk) {
        this.acceptedAk = acceptedAk;
        server.setDispatcher(this);
    }

    /** Serves HTTPS with the key in the PKCS12 keystore on the port of this machine. */
    public void start(int port, String keystore, String password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url == null || !"GET".equals(request.getMethod()) || !url.encodedPath().equals("/reverse_geocoding/v3/")) {
            return new MockResponse().setResponseCode(404);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        String ak = url.queryParameter("ak");
        double[] location = parse(url.queryParameter("location"));
        if (ak == null || ak.isEmpty()) {
            body.put("status", 101);
            body.put("message", "AK parameter missing");
        } else if (!ak.equals(acceptedAk)) {
            body.put("status", 200);
            body.put("message", "APP does not exist, AK is wrong");
        } else if (location == null) {
            body.put("status", 2);
            body.put("message", "Parameter invalid: location");
        } else {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("location", Map.of("lat", location[0], "lng", location[1]));
            result.put("formatted_address", nearest(location[0], location[1]));
            body.put("status", 0);
            body.put("result", result);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(new Gson().toJson(body));
    }

    /** "lat,lng" within range, or null. */
    private static double[] parse(String location) {
        if (location == null) {
            return null;
        }
        String[] parts = location.split(",");
        try {
            double lat = Double.parseDouble(parts[0]);
            double lng = Double.parseDouble(parts[1]);
            return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static String nearest(double lat, double lng) {
        Object[] best = PLACES[0];
        for (Object[] place : PLACES) {
            if (distance(place, lat, lng) < distance(best, lat, lng)) {
                best = place;
            }
        }
        return (String) best[2];
    }

    private static double distance(Object[] place, double lat, double lng) {
        double dLat = (double) place[0] - lat;
        double dLng = ((double) place[1] - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            args = new String[] {"443", "target/tls/server.p12", "changeit", "local-map-key"};
        }
        ReverseGeocodingServer server = new ReverseGeocodingServer(args[3]);
        server.start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("reverse geocoding replacement on port " + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
