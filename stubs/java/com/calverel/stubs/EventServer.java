package com.calverel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the event server behind Common.BASE_URL, which can't be had: serves its GET calls
 * on loopback from a data file (stubs/event-data.json, or one a run or a test hands in) and keeps
 * what the app sends (profiles, bids, raffle entries) in memory.
 *
 * The data file holds {"venues":[venue…]}; each venue carries the FetchVenue keys and its own
 * classList, vendors, infoList, auctionList and badges. A date value written "@+N" (or "@-N")
 * is today plus N days in the format of its key, and any text after it is kept.
 */
public class EventServer {

	public static final String PATH = "/restful/RestServiceImpl.svc/json/";
	static final String[] VENDOR_KEYS = {"name", "booth", "icon", "products", "productpage", "raffle",
			"giftalertdate1", "giftalertdate2", "giftalertdate3", "giftalertdesc1", "giftalertdesc2", "giftalertdesc3",
			"giftalerttime1", "giftalerttime2", "giftalerttime3", "giftalerttype1", "giftalerttype2", "giftalerttype3",
			"giftalertlength1", "giftalertlength2", "giftalertlength3"};
	static final String[] VENUE_LISTS = {"classList", "vendors", "infoList", "auctionList", "badges"};
	static final Pattern DAY_OFFSET = Pattern.compile("@([+-]\\d+)(.*)");
	static final SimpleDateFormat BID_END = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);

	private final JsonArray venues;
	private HttpServer server;
	/** Saved profiles by "venue/machineid", each the query the app sent. */
	public final Map<String, Map<String, String>> profiles = new HashMap<>();
	/** Raffle entries, each "venue/machineid/vendor". */
	public final List<String> raffleEntries = new ArrayList<>();

	public EventServer(JsonObject data) {
		venues = data.getAsJsonArray("venues");
	}

	/** Reads a data file, turning its "@+N" dates into real ones. */
	public static JsonObject load(String file) throws IOException {
		return parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
	}

	public static JsonObject parse(String json) {
		JsonObject data = JsonParser.parseString(json).getAsJsonObject();
		resolveDates(data);
		return data;
	}

	static void resolveDates(JsonElement element) {
		if (element.isJsonArray()) {
			for (JsonElement child : element.getAsJsonArray()) {
				resolveDates(child);
			}
		} else if (element.isJsonObject()) {
			JsonObject object = element.getAsJsonObject();
			for (String key : object.keySet()) {
				JsonElement value = object.get(key);
				Matcher matcher = DAY_OFFSET.matcher(value.isJsonPrimitive() ? value.getAsString() : "");
				if (matcher.matches()) {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(1)));
					String pattern = key.equals("startdate") || key.equals("enddate") || key.equals("bidenddt") ? "MM/dd/yyyy" : "yyyy-MM-dd";
					object.addProperty(key, new SimpleDateFormat(pattern, Locale.US).format(cal.getTime()) + matcher.group(2));
				} else {
					resolveDates(value);
				}
			}
		}
	}

	/** Starts on a free loopback port and gives the base URL for Common.BASE_URL. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PATH, this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		String call = exchange.getRequestURI().getPath().substring(PATH.length());
		JsonObject answer = answer(call, query);
		byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	synchronized JsonObject answer(String call, Map<String, String> query) {
		// The Fetch calls name the venue in id; the eg calls in venue (egBid's id is the auction).
		JsonObject venue = venue(call.startsWith("eg") ? query.get("venue") : query.get("id"));
		// ClassListActivity asks FetchSchedule with no id: it gets the first venue's schedule.
		if (call.equals("FetchSchedule") && !query.containsKey("id") && venues.size() > 0) {
			venue = venues.get(0).getAsJsonObject();
		}
		JsonObject result = new JsonObject();
		switch (call) {
			case "FetchVenue":
				JsonArray venueList = new JsonArray();
				for (JsonElement element : venues) {
					JsonObject copy = element.getAsJsonObject().deepCopy();
					for (String key : VENUE_LISTS) {
						copy.remove(key);
					}
					venueList.add(copy);
				}
				result.add("venueList", venueList);
				return wrap(call, result);
			case "FetchSchedule":
				result.addProperty("venue", venue.has("desc") ? venue.get("desc").getAsString() : "");
				result.add("classList", list(venue, "classList"));
				return wrap(call, result);
			case "FetchInfo":
				result.add("infoList", list(venue, "infoList"));
				return wrap(call, result);
			case "FetchAuction":
				result.add("auctionList", list(venue, "auctionList"));
				return wrap(call, result);
			case "FetchVendors":
				JsonArray vendors = new JsonArray();
				for (JsonElement element : list(venue, "vendors")) {
					JsonObject vendor = element.getAsJsonObject().deepCopy();
					for (String key : VENDOR_KEYS) {
						if (!vendor.has(key)) {
							vendor.addProperty(key, "");
						}
					}
					boolean entered = raffleEntries.contains(query.get("id") + "/" + query.get("machineid") + "/" + vendor.get("name").getAsString());
					vendor.addProperty("isscanned", entered ? "True" : "False");
					vendors.add(vendor);
				}
				result.add("vendors", vendors);
				return wrap(call, result);
			case "egSaveProfile":
				boolean stored = venue.has("descshort") && query.get("machineid") != null;
				if (stored) {
					profiles.put(query.get("venue") + "/" + query.get("machineid"), query);
				}
				return answer(call, stored);
			case "egBadgeOK":
				return answer(call, list(venue, "badges").contains(new JsonPrimitive(String.valueOf(query.get("badge")))));
			case "egBid":
				return answer(call, bid(venue, query));
			case "egSaveRaffle":
				for (JsonElement element : list(venue, "vendors")) {
					JsonObject vendor = element.getAsJsonObject();
					if (vendor.get("name").getAsString().equals(query.get("vendorid")) && vendor.has("raffle") && vendor.get("raffle").getAsString().length() > 0) {
						raffleEntries.add(query.get("venue") + "/" + query.get("machineid") + "/" + query.get("vendorid"));
						return answer(call, true);
					}
				}
				return answer(call, false);
			default:
				return null;
		}
	}

	/** A valid bid is a whole number, at least the start bid and above the current bid, on an open auction. */
	private boolean bid(JsonObject venue, Map<String, String> query) {
		for (JsonElement element : list(venue, "auctionList")) {
			JsonObject auction = element.getAsJsonObject();
			if (!auction.get("id").getAsString().equals(query.get("id"))) {
				continue;
			}
			try {
				int bid = Integer.parseInt(String.valueOf(query.get("bid")));
				int current = auction.get("currentbid").getAsString().isEmpty() ? 0 : auction.get("currentbid").getAsInt();
				Date end = BID_END.parse(auction.get("bidenddt").getAsString());
				if (bid < auction.get("startbid").getAsInt() || bid <= current || !end.after(new Date())) {
					return false;
				}
				auction.addProperty("currentbid", String.valueOf(bid));
				auction.addProperty("first", query.get("first"));
				auction.addProperty("last", query.get("last"));
				auction.addProperty("bidcount", String.valueOf(auction.get("bidcount").getAsInt() + 1));
				return true;
			} catch (NumberFormatException | ParseException e) {
				return false;
			}
		}
		return false;
	}

	private JsonObject venue(String id) {
		for (JsonElement element : venues) {
			if (element.getAsJsonObject().get("descshort").getAsString().equals(id)) {
				return element.getAsJsonObject();
			}
		}
		return new JsonObject();
	}

	private static JsonArray list(JsonObject venue, String key) {
		return venue.has(key) ? venue.getAsJsonArray(key) : new JsonArray();
	}

	private static JsonObject wrap(String call, JsonObject result) {
		JsonObject answer = new JsonObject();
		answer.add(call + "Result", result);
		return answer;
	}

	private static JsonObject answer(String call, boolean ok) {
		JsonObject answer = new JsonObject();
		answer.addProperty(call + "Result", ok ? "true" : "false");
		return answer;
	}
}
