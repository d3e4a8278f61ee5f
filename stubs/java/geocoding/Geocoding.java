package geocoding;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google's geocoding web service (https://maps.googleapis.com/maps/api/geocode/json),
 * a server these machines can't reach. A small HTTP service on 127.0.0.1 (a free port) computes
 * its answers from a table of places: for latlng=lat,lng the places within 50 km, nearest first;
 * for address=... the places whose name holds every word of it. None gives status ZERO_RESULTS,
 * as the service does. Names are in English whatever the language asked for.
 * <p>
 * Routing (serve(), called by host.Host.prepare): the project opens its https URL with
 * java.net.URL. A URLStreamHandlerFactory for https, set once for the JVM, opens URLs of
 * maps.googleapis.com on this service over plain HTTP and every other https URL with the JDK's own
 * handler, so the project's code (TalrifenMapService.getHttpInfo included) runs unchanged. The
 * port is kept in the system property talrifen.geocoding, so one service serves every Robolectric
 * sandbox of the JVM.
 */
public final class Geocoding
{
	private static final String PORT = "talrifen.geocoding";
	private static final double RADIUS_KM = 50;
	private static final Object[][] PLACES = {
		{ "Seoul City Hall, 110 Sejong-daero, Jung-gu, Seoul, South Korea", 37.5663, 126.9779 },
		{ "Gyeongbokgung Palace, 161 Sajik-ro, Jongno-gu, Seoul, South Korea", 37.5796, 126.977 },
		{ "N Seoul Tower, 105 Namsangongwon-gil, Yongsan-gu, Seoul, South Korea", 37.5512, 126.9882 },
		{ "Busan Station, 206 Jungang-daero, Dong-gu, Busan, South Korea", 35.1151, 129.0422 },
		{ "Haeundae Beach, Haeundae-gu, Busan, South Korea", 35.1587, 129.1604 },
		{ "Tokyo Station, 1 Marunouchi, Chiyoda City, Tokyo, Japan", 35.6812, 139.7671 },
	};

	private Geocoding()
	{
	}

	/** Starts the service and routes maps.googleapis.com to it, once for the JVM. */
	public static synchronized void serve() throws IOException
	{
		if (System.getProperty(PORT) != null)
		{
			return;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/maps/api/geocode/json", Geocoding::answer);
		server.start();
		final URL direct = new URL("https://localhost/"); // made first: it keeps the JDK's https handler
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler()
		{
			@Override
			protected URLConnection openConnection(URL url) throws IOException
			{
				if ("maps.googleapis.com".equals(url.getHost()))
				{
					return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
				}
				return new URL(direct, url.toExternalForm()).openConnection();
			}

			@Override
			protected int getDefaultPort()
			{
				return 443;
			}
		});
		System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] parts = pair.split("=", 2);
			query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		byte[] body;
		try
		{
			body = geocode(query).toString().getBytes(StandardCharsets.UTF_8);
		}
		catch (JSONException | RuntimeException e)
		{
			body = ("{\"results\":[],\"status\":\"INVALID_REQUEST\",\"error_message\":\"" + e.getClass().getSimpleName() + "\"}")
					.getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static JSONObject geocode(Map<String, String> query) throws JSONException
	{
		List<Object[]> found = new ArrayList<>();
		if (query.containsKey("latlng"))
		{
			String[] latlng = query.get("latlng").split(",");
			final double lat = Double.parseDouble(latlng[0]);
			final double lng = Double.parseDouble(latlng[1]);
			for (Object[] place : PLACES)
			{
				if (km(lat, lng, place) <= RADIUS_KM)
				{
					found.add(place);
				}
			}
			found.sort((a, b) -> Double.compare(km(lat, lng, a), km(lat, lng, b)));
		}
		else if (query.containsKey("address"))
		{
			String[] words = query.get("address").toLowerCase().split("[\\s,]+");
			for (Object[] place : PLACES)
			{
				boolean all = words.length > 0;
				for (String word : words)
				{
					all &= ((String) place[0]).toLowerCase().contains(word);
				}
				if (all)
				{
					found.add(place);
				}
			}
		}
		else
		{
			throw new IllegalArgumentException("no latlng or address");
		}
		JSONArray results = new JSONArray();
		for (Object[] place : found)
		{
			JSONObject location = new JSONObject().put("lat", place[1]).put("lng", place[2]);
			results.put(new JSONObject().put("formatted_address", place[0])
					.put("geometry", new JSONObject().put("location", location)));
		}
		return new JSONObject().put("results", results).put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
	}

	/** Great-circle distance in km from lat,lng to a place of the table. */
	private static double km(double lat, double lng, Object[] place)
	{
		double dLat = Math.toRadians((Double) place[1] - lat);
		double dLng = Math.toRadians((Double) place[2] - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians((Double) place[1])) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}
}
