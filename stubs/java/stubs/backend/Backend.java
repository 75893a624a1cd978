/*
 * Stand-in for the backend server, used by the tests and the SensingRun launcher: an in-process
 * HTTP server on 127.0.0.1 that answers every path CommsManager calls. It checks OAuth 1.0a
 * (HMAC-SHA1) signatures with its own code, keeps what is posted per user and answers from what it
 * holds. Where the real backend computes (places, regular trips, corridors, statistics, profiles,
 * incentives) it applies a plain rule over the held data.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend stand-in. Times in JSON are epoch seconds.
 */
public class Backend {

	/** Distance (m) within which a trip end counts as an existing place. */
	static final double PLACE_RADIUS = 100;

	/** What the stand-in holds for one user; tests read the lists directly. */
	public static class User {
		public String userName, password, email, domain, group, deviceToken;
		public long membershipStart = System.currentTimeMillis() / 1000, membershipEnd = membershipStart + 365 * 86400L;
		public boolean allDataSubmitted = true;
		/** token -> token secret */
		public final Map<String, String> tokens = new HashMap<>();
		/** trips as ClientMeasurement JSON with server "id", sorted by time, without locations */
		public final List<JSONObject> trips = new ArrayList<>();
		/** MovementSample JSON, sorted by time */
		public final List<JSONObject> locations = new ArrayList<>();
		public final List<JSONObject> powers = new ArrayList<>(), errors = new ArrayList<>(), sensingEvents = new ArrayList<>(),
				logEvents = new ArrayList<>(), feedback = new ArrayList<>(), spentAwards = new ArrayList<>(), places = new ArrayList<>();
		public final Map<String, String> properties = new LinkedHashMap<>();
		/** regular trip id -> {"defaultObjective","defaultRole"} as posted */
		public final Map<Long, JSONObject> regularTripUpdates = new HashMap<>();
	}

	private static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final String consumerKey, consumerSecret;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Set<String> nonces = new HashSet<>();
	private final Map<String, int[]> failures = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long nextId = 1;
	private HttpServer server;

	/** "METHOD path -> status" of every request, in order. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<>());

	/** The id-answering endpoints (Power, Error, SensingEvent) answer this many ids too few. */
	public volatile int idShortfall;

	public Backend(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized User user(String userName) {
		return users.get(userName);
	}

	/** The next {@code times} requests whose path starts with the prefix answer {@code status}. */
	public synchronized void failNext(String pathPrefix, int status, int times) {
		failures.put(pathPrefix, new int[] { status, times });
	}

	/** A summary of what is held for the user, for the launcher. */
	public synchronized String describe(String userName) {
		User u = users.get(userName);
		if (u == null)
			return "no user " + userName;
		StringBuilder out = new StringBuilder("user " + u.userName + " (" + u.domain + "/" + u.group + "): " + u.trips.size()
				+ " trips, " + u.locations.size() + " locations, " + u.powers.size() + " powers, " + u.errors.size() + " errors, "
				+ u.sensingEvents.size() + " sensing events, " + u.logEvents.size() + " log events, " + u.feedback.size()
				+ " feedback, " + u.properties.size() + " properties, " + u.places.size() + " places, " + regularTrips(u).size()
				+ " regular trips, balance " + (points(u, 0, Long.MAX_VALUE) - spent(u, null, 0, Long.MAX_VALUE)) + " points");
		try {
			for (JSONObject t : u.trips) {
				JSONObject r = withPlaces(u, t).getJSONObject("reading");
				out.append("\n  trip ").append(t.getLong("id")).append(' ').append(Instant.ofEpochSecond(t.getLong("time")))
						.append(" +").append(t.optLong("validity")).append("s type ").append(r.optInt("tripType"))
						.append(' ').append(Math.round(r.optDouble("totalDistance", 0))).append(" m, ")
						.append(fixes(u, t).size()).append(" fixes, places ").append(r.optJSONArray("tripPlaces"));
			}
		} catch (JSONException e) {
			out.append("\n  ").append(e);
		}
		return out.toString();
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		String path = ex.getRequestURI().getPath();
		try {
			String in = read(ex.getRequestBody());
			synchronized (this) {
				for (Map.Entry<String, int[]> f : failures.entrySet())
					if (path.startsWith(f.getKey()) && f.getValue()[1] > 0) {
						f.getValue()[1]--;
						throw new Fail(f.getValue()[0], "stand-in failure");
					}
				List<String[]> query = query(ex.getRequestURI().getRawQuery());
				String[] seg = path.split("/");
				if (path.startsWith("/portal/service/identity/")) {
					body = account(seg, in.length() > 0 ? new JSONObject(in) : new JSONObject());
				} else {
					String token = authenticate(ex, query);
					body = api(token, ex.getRequestMethod() + " " + path, seg, query, in);
				}
			}
		} catch (Fail e) {
			status = e.status;
			body = e.getMessage();
		} catch (Exception e) {
			status = 400;
			body = String.valueOf(e);
		}
		log.add(ex.getRequestMethod() + " " + path + " -> " + status);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---- accounts (no OAuth)

	private String account(String[] seg, JSONObject in) throws JSONException {
		String op = seg[4], arg = seg[5];
		if (op.equals("userindomain") || op.equals("userfortokenindomain")) {
			User u = null;
			String name = in.optString("userName", arg);
			if (op.equals("userfortokenindomain"))
				for (User x : users.values())
					if (arg.equals(x.deviceToken))
						u = x;
			if (u == null) {
				u = users.get(name);
				if (u != null && !u.password.equals(in.optString("password")))
					throw new Fail(403, "user exists");
			}
			if (u == null) {
				u = new User();
				u.userName = name;
				u.password = in.optString("password");
				users.put(name, u);
			}
			if (op.equals("userindomain"))
				u.domain = arg;
			else
				u.deviceToken = arg;
			u.group = seg[7];
			if (in.has("email"))
				u.email = in.getString("email");
			return issueToken(u);
		}
		User u = users.get(arg);
		if (op.equals("login")) {
			if (u == null || !u.password.equals(in.optString("password")))
				throw new Fail(403, "wrong user name or password");
			return issueToken(u);
		}
		if (op.equals("forgotpassword"))
			return String.valueOf(u != null);
		throw new Fail(404, "unknown path");
	}

	private String issueToken(User u) throws JSONException {
		String token = hex(8), secret = hex(16);
		u.tokens.put(token, secret);
		return new JSONArray().put(new JSONObject().put("userName", u.userName).put("token", token).put("tokenSecret", secret))
				.toString();
	}

	// ---- OAuth 1.0a check, own implementation

	private String authenticate(HttpExchange ex, List<String[]> query) throws Exception {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		// Credentials are read only from the Authorization header; OAuth 1.0a also lets a client
		// send them in the query string or a form-encoded body, and such requests get 401 here.
		if (header == null || !header.startsWith("OAuth "))
			throw new Fail(401, "no OAuth header");
		Map<String, String> oauth = new TreeMap<>();
		for (String part : header.substring(6).split(",")) {
			String[] kv = part.trim().split("=", 2);
			oauth.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					URLDecoder.decode(kv[1].replaceAll("^\"|\"$", ""), StandardCharsets.UTF_8));
		}
		String token = oauth.get("oauth_token"), secret = null;
		for (User u : users.values())
			if (u.tokens.containsKey(token))
				secret = u.tokens.get(token);
		// Only HMAC-SHA1 is accepted, whereas OAuth 1.0a also defines RSA-SHA1 and PLAINTEXT as
		// signature methods; oauth_version is not looked at, which the protocol permits since that
		// parameter is optional.
		if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || secret == null
				|| !"HMAC-SHA1".equals(oauth.get("oauth_signature_method")) || oauth.get("oauth_signature") == null)
			throw new Fail(401, "unknown consumer or token");
		List<String[]> pairs = new ArrayList<>();
		for (String[] q : query)
			pairs.add(new String[] { pct(q[0]), pct(q[1]) });
		for (Map.Entry<String, String> e : oauth.entrySet())
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm"))
				pairs.add(new String[] { pct(e.getKey()), pct(e.getValue()) });
		pairs.sort(Comparator.comparing((String[] p) -> p[0]).thenComparing(p -> p[1]));
		StringBuilder params = new StringBuilder();
		for (String[] p : pairs)
			params.append(params.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
		String host = ex.getRequestHeaders().getFirst("Host").toLowerCase().replaceAll(":80$", "");
		String base = ex.getRequestMethod().toUpperCase() + "&" + pct("http://" + host + ex.getRequestURI().getRawPath()) + "&"
				+ pct(params.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((pct(consumerSecret) + "&" + pct(secret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		byte[] expected = Base64.getEncoder().encode(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		if (!MessageDigest.isEqual(expected, oauth.get("oauth_signature").getBytes(StandardCharsets.UTF_8)))
			throw new Fail(401, "bad signature");
		// The nonce is recorded only once the signature has matched, and it is keyed by timestamp
		// and nonce alone, across every token. OAuth 1.0a requires uniqueness per timestamp,
		// client and token, so this is stricter. The timestamp's age is not compared with the
		// clock, and nonces stay held for as long as the Backend object lives.
		if (!nonces.add(oauth.get("oauth_timestamp") + ":" + oauth.get("oauth_nonce")))
			throw new Fail(401, "nonce used before");
		return token;
	}

	private static String pct(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	// ---- the OAuth API

	private String api(String token, String call, String[] seg, List<String[]> query, String in) throws JSONException {
		User u = null;
		for (User x : users.values())
			if (x.tokens.containsKey(token))
				u = x;
		String last = seg[seg.length - 1];
		switch (call) {
		case "GET /api/identity/user/logout":
			u.tokens.remove(token);
			return "true";
		case "POST /api/identity/user/rename":
			return String.valueOf(rename(u, new JSONObject(in).getString("userName")));
		case "POST /api/identity/user/renameForToken": {
			JSONObject o = new JSONObject(in);
			for (User x : users.values())
				if (o.optString("deviceToken").equals(x.deviceToken))
					u = x;
			if (!rename(u, o.getString("userName")))
				throw new Fail(409, "user name taken");
			return "true";
		}
		case "GET /api/identity/user/groupmembership": {
			JSONArray info = new JSONArray();
			for (Map.Entry<String, String> e : u.properties.entrySet())
				info.put(new JSONObject().put("k", e.getKey()).put("v", e.getValue()));
			JSONObject user = new JSONObject().put("userName", u.userName).put("displayName", u.userName)
					.put("profile", new JSONObject().put("userInformation", info));
			if (u.email != null)
				user.put("email", u.email);
			return new JSONObject().put("membershipStart", u.membershipStart).put("membershipEnd", u.membershipEnd)
					.put("user", user).toString();
		}
		case "POST /api/identity/user/properties": {
			JSONArray a = new JSONArray(in);
			for (int i = 0; i < a.length(); i++)
				u.properties.put(a.getJSONObject(i).getString("k"), a.getJSONObject(i).optString("v"));
			return "true";
		}
		case "POST /api/measurement/Trips/withLocations":
			return uploadTrips(u, new JSONObject(in), "true".equals(param(query, "allDataSubmitted")));
		case "POST /api/measurement/Power":
			return holdItems(u.powers, new JSONObject(in).getJSONArray("powers"));
		case "POST /api/measurement/Error":
			return holdItems(u.errors, new JSONObject(in).getJSONArray("errors"));
		case "POST /api/measurement/SensingEvent":
			return holdItems(u.sensingEvents, new JSONObject(in).getJSONArray("sensingevents"));
		case "POST /api/logevent/AddEvents": {
			JSONArray a = new JSONArray(in);
			for (int i = 0; i < a.length(); i++)
				u.logEvents.add(a.getJSONObject(i));
			return "true";
		}
		case "POST /api/logevent/AddFeedback":
			u.feedback.add(new JSONObject(in));
			return "true";
		case "POST /api/measurement/Place/rename": {
			JSONObject p = new JSONObject(in).getJSONObject("place"), held = byId(u.places, p.getLong("id"));
			held.put("name", p.optString("name", held.optString("name"))).put("type", p.optString("type", held.optString("type")));
			if (p.has("defaultObjective"))
				held.put("defaultObjective", p.getInt("defaultObjective"));
			return "true";
		}
		case "POST /api/measurement/RegularTrip/update": {
			JSONObject r = new JSONObject(in).getJSONObject("rtrip");
			long id = r.getLong("id");
			if (id < 1 || id > regularTrips(u).size())
				throw new Fail(404, "no regular trip " + id);
			JSONObject held = u.regularTripUpdates.computeIfAbsent(id, k -> new JSONObject());
			for (String key : new String[] { "defaultObjective", "defaultRole" })
				if (r.has(key))
					held.put(key, r.getInt(key));
			return "true";
		}
		case "POST /api/measurement/Trip/corridors":
			return corridors(u, new JSONObject(in));
		case "GET /api/personalmobility/MobilityProfileSummaries": {
			long start = Long.parseLong(param(query, "start"));
			JSONArray out = new JSONArray();
			for (String[] q : query)
				if (q[0].equals("dur")) {
					long dur = Long.parseLong(q[1]);
					JSONObject p = summary(u, start - dur, start).put("start", start - dur).put("duration", dur);
					JSONObject modalities = new JSONObject();
					for (JSONObject t : between(u, start - dur, start)) {
						String m = String.valueOf(t.getJSONObject("reading").optInt("tripModality"));
						modalities.put(m, modalities.optInt(m) + 1);
					}
					out.put(p.put("modalities", modalities));
				}
			return out.toString();
		}
		case "GET /api/incentivemanager/combined/user/incentives/":
			return incentives(u, null, 0, Long.MAX_VALUE);
		case "GET /api/incentivemanager/combined/user/awards/":
			return incentives(u, param(query, "type"), Long.parseLong(param(query, "startDate")),
					Long.parseLong(param(query, "endDate")));
		case "POST /api/incentivemanager/user/addspentaward": {
			JSONObject s = new JSONObject(in);
			if (s.getDouble("units") > points(u, 0, Long.MAX_VALUE) - spent(u, null, 0, Long.MAX_VALUE))
				throw new Fail(409, "units exceed the balance");
			for (String type : new String[] { "Badge", "Medal", "Point" })
				if (s.has(type.equals("Point") ? "pointType" : type.toLowerCase()))
					s.put("type", type);
			u.spentAwards.add(s);
			return "true";
		}
		}
		if (call.startsWith("GET /api/personalmobility/TripSummaries/")) {
			long start = Long.parseLong(param(query, "start"));
			List<JSONObject> list = new ArrayList<>(u.trips);
			Collections.reverse(list);
			JSONArray out = new JSONArray();
			for (JSONObject t : list)
				if (t.getLong("time") >= start && out.length() < Integer.parseInt(last))
					out.put(withPlaces(u, t));
			return out.toString();
		}
		if (call.startsWith("GET /api/personalmobility/TripDetails/")) {
			JSONObject t = byId(u.trips, Long.parseLong(last));
			return withPlaces(u, t).put("locations", new JSONArray(fixes(u, t))).toString();
		}
		if (call.startsWith("GET /api/personalmobility/RegularTripDetails/")) {
			List<List<JSONObject>> groups = regularTrips(u);
			int id = Integer.parseInt(last);
			if (id < 1 || id > groups.size())
				throw new Fail(404, "no regular trip " + id);
			List<JSONObject> group = groups.get(id - 1);
			JSONObject newest = group.get(group.size() - 1);
			List<JSONObject> fixes = fixes(u, newest);
			JSONObject from = placeAt(u, fixes.get(0)), to = placeAt(u, fixes.get(fixes.size() - 1));
			JSONObject r = new JSONObject(u.regularTripUpdates.getOrDefault((long) id, new JSONObject()).toString());
			JSONArray ids = new JSONArray();
			for (JSONObject t : group)
				ids.put(t.getLong("id"));
			return r.put("id", id).put("name", from.optString("name") + " - " + to.optString("name")).put("from", from)
					.put("to", to).put("trips", ids).put("locations", new JSONArray(fixes)).toString();
		}
		if (call.startsWith("GET /api/personalmobility/") && seg.length == 8)
			return statistics(u, seg[3].equals("PeriodStatistics"), seg[4], Long.parseLong(seg[6]), Long.parseLong(seg[7]));
		throw new Fail(404, "unknown path");
	}

	private boolean rename(User u, String name) {
		User other = users.get(name);
		if (other != null && other != u)
			return false;
		users.remove(u.userName);
		u.userName = name;
		users.put(name, u);
		return true;
	}

	private String holdItems(List<JSONObject> list, JSONArray items) throws JSONException {
		JSONArray ids = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i).put("id", nextId++);
			list.add(item);
			if (i < items.length() - idShortfall)
				ids.put(item.getLong("id"));
		}
		return ids.toString();
	}

	// ---- trips, fixes and places

	private String uploadTrips(User u, JSONObject in, boolean allDataSubmitted) throws JSONException {
		u.allDataSubmitted = allDataSubmitted;
		JSONArray locations = in.optJSONArray("locations"), trips = in.optJSONArray("trips");
		List<JSONObject> answer = new ArrayList<>();
		for (int i = 0; trips != null && i < trips.length(); i++) {
			JSONObject t = trips.getJSONObject(i);
			JSONObject held = t.has("id") ? find(u.trips, t.getLong("id")) : null;
			if (held != null)
				u.trips.remove(held);
			else
				t.put("id", nextId++);
			u.trips.add(t);
			answer.add(t);
		}
		for (int i = 0; locations != null && i < locations.length(); i++) {
			JSONObject l = locations.getJSONObject(i);
			hold(u, l);
			for (JSONObject t : u.trips)
				if (!answer.contains(t) && l.getLong("time") >= t.getLong("time") && l.getLong("time") <= end(t))
					answer.add(t);
		}
		Comparator<JSONObject> byTime = Comparator.comparingLong(o -> o.optLong("time"));
		u.trips.sort(byTime);
		u.locations.sort(byTime);
		JSONArray out = new JSONArray();
		for (JSONObject t : answer)
			out.put(withPlaces(u, t));
		return out.toString();
	}

	/** Holds the fix as uploaded unless a fix with the same time and place is held already. */
	private static void hold(User u, JSONObject fix) throws JSONException {
		JSONObject r = fix.getJSONObject("reading");
		for (JSONObject l : u.locations)
			if (l.optLong("time") == fix.optLong("time") && l.getJSONObject("reading").optDouble("latitude") == r.optDouble("latitude")
					&& l.getJSONObject("reading").optDouble("longitude") == r.optDouble("longitude"))
				return;
		u.locations.add(fix);
	}

	private static long end(JSONObject trip) {
		return trip.optLong("time") + trip.optLong("validity");
	}

	/** The held fixes within the trip's time window. */
	private List<JSONObject> fixes(User u, JSONObject trip) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject l : u.locations)
			if (l.optLong("time") >= trip.optLong("time") && l.optLong("time") <= end(trip))
				out.add(l);
		return out;
	}

	/** A copy of the trip whose places are those at its first and last held fix. */
	private JSONObject withPlaces(User u, JSONObject trip) throws JSONException {
		JSONObject t = new JSONObject(trip.toString());
		List<JSONObject> fixes = fixes(u, trip);
		if (fixes.isEmpty())
			return t;
		int i = u.trips.indexOf(trip);
		JSONObject from = placeAt(u, fixes.get(0)), to = placeAt(u, fixes.get(fixes.size() - 1));
		if (i > 0)
			from.put("stayDuration", trip.getLong("time") - end(u.trips.get(i - 1)));
		if (i >= 0 && i + 1 < u.trips.size())
			to.put("stayDuration", u.trips.get(i + 1).getLong("time") - end(trip));
		t.getJSONObject("reading").put("tripPlaces", new JSONArray().put(from).put(to));
		return t;
	}

	/** A copy of the held place within PLACE_RADIUS of the fix; a new one is held when there is none. */
	private JSONObject placeAt(User u, JSONObject fix) throws JSONException {
		JSONObject r = fix.getJSONObject("reading");
		double lat = r.getDouble("latitude"), lon = r.getDouble("longitude");
		for (JSONObject p : u.places)
			if (distance(lat, lon, p.getDouble("latitude"), p.getDouble("longitude")) <= PLACE_RADIUS)
				return new JSONObject(p.toString());
		JSONObject p = new JSONObject().put("id", nextId++).put("name", u.places.isEmpty() ? "Home" : "Place " + (u.places.size() + 1))
				.put("type", u.places.isEmpty() ? "home" : "other").put("level", 1).put("latitude", lat).put("longitude", lon);
		u.places.add(p);
		return new JSONObject(p.toString());
	}

	/** Held trips with fixes grouped by (first place, last place), in order of first appearance. */
	private List<List<JSONObject>> regularTrips(User u) {
		Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
		try {
			for (JSONObject t : u.trips) {
				List<JSONObject> fixes = fixes(u, t);
				if (!fixes.isEmpty())
					groups.computeIfAbsent(placeAt(u, fixes.get(0)).get("id") + ">" + placeAt(u, fixes.get(fixes.size() - 1)).get("id"),
							k -> new ArrayList<>()).add(t);
			}
		} catch (JSONException e) {
			throw new Fail(500, e.toString());
		}
		return new ArrayList<>(groups.values());
	}

	/**
	 * One corridor per other held trip whose fixes lie within accuracy m of minimalMatch % of the
	 * posted fixes, its points in the direction of the posted fixes. The posted fixes are then held
	 * as uploaded, as with Trips/withLocations.
	 */
	private String corridors(User u, JSONObject in) throws JSONException {
		JSONArray posted = in.getJSONArray("locations");
		double accuracy = in.optDouble("accuracy", 250), minimalMatch = in.optDouble("minimalMatch", 10);
		JSONArray out = new JSONArray();
		for (JSONObject t : u.trips) {
			List<JSONObject> fixes = fixes(u, t);
			int near = 0;
			boolean own = false;
			for (int i = 0; i < posted.length(); i++) {
				JSONObject p = posted.getJSONObject(i), r = p.getJSONObject("reading");
				own |= p.getLong("time") >= t.getLong("time") && p.getLong("time") <= end(t);
				for (JSONObject f : fixes) {
					JSONObject fr = f.getJSONObject("reading");
					if (distance(r.getDouble("latitude"), r.getDouble("longitude"), fr.getDouble("latitude"),
							fr.getDouble("longitude")) <= accuracy) {
						near++;
						break;
					}
				}
			}
			if (own || fixes.size() < 2 || near == 0 || near * 100.0 < minimalMatch * posted.length())
				continue;
			JSONObject first = posted.getJSONObject(0).getJSONObject("reading");
			JSONObject start = fixes.get(0).getJSONObject("reading"), end = fixes.get(fixes.size() - 1).getJSONObject("reading");
			if (distance(first.getDouble("latitude"), first.getDouble("longitude"), end.getDouble("latitude"), end.getDouble("longitude"))
					< distance(first.getDouble("latitude"), first.getDouble("longitude"), start.getDouble("latitude"), start.getDouble("longitude")))
				Collections.reverse(fixes); // the corridor runs the way the posted fixes go
			JSONArray points = new JSONArray();
			for (JSONObject f : fixes)
				points.put(new JSONObject().put("latitude", f.getJSONObject("reading").getDouble("latitude"))
						.put("longitude", f.getJSONObject("reading").getDouble("longitude")));
			long id = t.getLong("id");
			out.put(new JSONObject().put("name", "trip" + id).put("code", String.valueOf(id)).put("title", "Trip " + id)
					.put("points", points));
		}
		for (int i = 0; i < posted.length(); i++)
			hold(u, posted.getJSONObject(i));
		u.locations.sort(Comparator.comparingLong(o -> o.optLong("time")));
		return out.toString();
	}

	// ---- statistics and incentives

	private List<JSONObject> between(User u, long from, long to) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject t : u.trips)
			if (t.optLong("time") >= from && t.optLong("time") < to)
				out.add(t);
		return out;
	}

	/** {"tripCount","distance"} of the held trips starting in [from, to). */
	private JSONObject summary(User u, long from, long to) throws JSONException {
		double distance = 0;
		List<JSONObject> trips = between(u, from, to);
		for (JSONObject t : trips)
			distance += t.getJSONObject("reading").optDouble("totalDistance", 0);
		return new JSONObject().put("tripCount", trips.size()).put("distance", distance);
	}

	/** Count and distance per Day/Week/Month/Year from..to; PeriodStatistics aligns periods to the calendar (UTC). */
	private String statistics(User u, boolean aligned, String granularity, long from, long to) throws JSONException {
		ChronoUnit unit = ChronoUnit.valueOf(granularity.toUpperCase() + "S");
		ZonedDateTime t = Instant.ofEpochSecond(from).atZone(ZoneOffset.UTC);
		if (aligned) {
			t = t.truncatedTo(ChronoUnit.DAYS);
			if (unit == ChronoUnit.WEEKS)
				t = t.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
			else if (unit == ChronoUnit.MONTHS)
				t = t.withDayOfMonth(1);
			else if (unit == ChronoUnit.YEARS)
				t = t.withDayOfYear(1);
		}
		JSONArray out = new JSONArray();
		while (t.toEpochSecond() < to && out.length() < 1000) {
			ZonedDateTime next = t.plus(1, unit);
			out.put(summary(u, t.toEpochSecond(), next.toEpochSecond()).put("start", t.toEpochSecond()).put("end",
					next.toEpochSecond()));
			t = next;
		}
		return out.toString();
	}

	/** Points earned: one per 100 m of each held trip starting in [from, to]. */
	private long points(User u, long from, long to) {
		long points = 0;
		for (JSONObject t : between(u, from, to == Long.MAX_VALUE ? to : to + 1))
			points += Math.round(t.optJSONObject("reading").optDouble("totalDistance", 0) / 100);
		return points;
	}

	private double spent(User u, String type, long from, long to) {
		double spent = 0;
		for (JSONObject s : u.spentAwards)
			if ((type == null || type.equals(s.optString("type"))) && s.optLong("timestamp") >= from && s.optLong("timestamp") <= to)
				spent += s.optDouble("units");
		return spent;
	}

	private String incentives(User u, String type, long from, long to) throws JSONException {
		long points = points(u, from, to);
		double spent = spent(u, type, from, to);
		JSONArray awards = new JSONArray();
		for (JSONObject s : u.spentAwards)
			if ((type == null || type.equals(s.optString("type"))) && s.optLong("timestamp") >= from && s.optLong("timestamp") <= to) {
				JSONObject sub = s.optJSONObject(s.optString("type").equals("Point") ? "pointType" : s.optString("type").toLowerCase());
				awards.put(new JSONObject().put("id", sub.optLong("id")).put("name", s.optString("description"))
						.put("units", s.optDouble("units")).put("unitType", s.optInt("unitType")));
			}
		return new JSONObject().put("points", points).put("spent", spent).put("balance", points - spent).put("awards", awards)
				.toString();
	}

	// ---- small helpers

	private static JSONObject find(List<JSONObject> list, long id) {
		for (JSONObject o : list)
			if (o.optLong("id") == id)
				return o;
		return null;
	}

	private static JSONObject byId(List<JSONObject> list, long id) {
		JSONObject o = find(list, id);
		if (o == null)
			throw new Fail(404, "unknown id " + id);
		return o;
	}

	private static String param(List<String[]> query, String key) {
		for (String[] q : query)
			if (q[0].equals(key))
				return q[1];
		throw new Fail(400, "missing parameter " + key);
	}

	private static List<String[]> query(String raw) {
		List<String[]> out = new ArrayList<>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (!pair.isEmpty()) {
					String[] kv = pair.split("=", 2);
					out.add(new String[] { URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "" });
				}
		return out;
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder out = new StringBuilder();
		for (byte x : b)
			out.append(String.format("%02x", x));
		return out.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}
}
