package org.lorrovio.resqforces.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Stand-in for the rescue server that the workers call, run on okhttp's MockWebServer on this
 * machine. It serves POST /api/handy/<unit_id>/<token>/start|position|report for the units it is
 * given: start opens a tracker, position and report are kept for their tracker. An unknown unit,
 * token or tracker answers 404, a tracker that end() closed answers 409.
 */
public final class HandyServerStub extends Dispatcher {
    /** One tracker and all that the server received for it. */
    public static final class Tracker {
        public final String name;
        public final List<JSONObject> positions = new ArrayList<>();
        public final List<JSONObject> reports = new ArrayList<>();
        boolean ended;

        Tracker(String name) { this.name = name; }
        @Override public String toString() { return name + (ended ? " (ended)" : "") + " positions " + positions + " reports " + reports; }
    }

    private final Map<String, String> tokens = new LinkedHashMap<>();
    public final Map<String, Tracker> trackers = new LinkedHashMap<>();

    public HandyServerStub(String unitId, String token) { tokens.put(unitId, token); }

    /** Ends a tracker, as an operator on the server would. */
    public synchronized void end(String trackerId) { trackers.get(trackerId).ended = true; }

    @Override public synchronized MockResponse dispatch(RecordedRequest request) {
        String[] path = request.getPath().split("/");
        // "", "api", "handy", unit, token, action
        if (path.length != 6 || !request.getPath().startsWith("/api/handy/") || !"POST".equals(request.getMethod())
                || !path[4].equals(tokens.get(path[3]))) {
            return new MockResponse().setResponseCode(404);
        }
        JSONObject body;
        try {
            body = new JSONObject(request.getBody().readUtf8());
        } catch (Exception error) {
            return new MockResponse().setResponseCode(400);
        }
        if (path[5].equals("start")) {
            String trackerId = "T" + (trackers.size() + 1);
            Tracker tracker = new Tracker(body.optString("name"));
            tracker.positions.add(body);
            trackers.put(trackerId, tracker);
            return new MockResponse().setBody(new JSONObject(Map.of("tracker_id", trackerId)).toString());
        }
        Tracker tracker = trackers.get(body.optString("tracker_id"));
        if (tracker == null) return new MockResponse().setResponseCode(404);
        if (tracker.ended) return new MockResponse().setResponseCode(409);
        switch (path[5]) {
            case "position": tracker.positions.add(body); break;
            case "report": tracker.reports.add(body); break;
            default: return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setBody("{}");
    }
}
