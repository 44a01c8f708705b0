/*
 * Stand-in for the company's sign-in service (an Apps Script link), speaking Account.kt's fn/args
 * protocol: login, check, schedule, publish, forgot, reset and logout. It is a subscription
 * stand-in that takes no payment: any email signs in with a non-empty password (the first one it
 * is given, until a reset changes it), and access is not granted unless code among the tests
 * sets paid. Reset codes are "emailed" into target/stand-in/mail/<email>.txt.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountService {
    /** Only code among the tests turns this on: then access is granted and the report backend handed out. */
    public static volatile boolean paid;
    /** The report backend's token for each email, handed out with a paid account. */
    static final Map<String, String> backendTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> passwords = new ConcurrentHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    static JSONObject answer(JSONObject call) throws Exception {
        JSONArray a = call.optJSONArray("args");
        if (a == null) a = new JSONArray();
        String fn = call.optString("fn");
        switch (fn) {
            case "login": {
                String email = a.optString(0), password = a.optString(1);
                if (email.isEmpty() || password.isEmpty()) return error("Enter your email and password.");
                if (!password.equals(passwords.computeIfAbsent(email, k -> password))) return error("Wrong email or password.");
                return ok(account(email, true));
            }
            case "check": {
                String email = sessions.get(a.optString(0));
                if (email == null) return ok(new JSONObject().put("signed_out", true).put("message", "You were signed out. Please sign in again."));
                return ok(account(email, false));
            }
            case "schedule": {
                if (!allowed(a)) return error("Not allowed");
                return ok(new JSONObject().put("items", schedule()));
            }
            case "publish": {
                if (!allowed(a)) return error("Not allowed");
                String link = "https://acme.example/inspect/reports/" + UUID.randomUUID() + ".html";
                Https.reports.put(link, a.optString(2));
                return ok(new JSONObject().put("link", link));
            }
            case "forgot": {
                String email = a.optString(0);
                if (email.isEmpty()) return error("Enter your email first.");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(email, code);
                Path mail = Paths.get("target/stand-in/mail", email + ".txt");
                Files.createDirectories(mail.getParent());
                Files.write(mail, ("Your Caldatix Inspect reset code is " + code).getBytes(StandardCharsets.UTF_8));
                return ok(new JSONObject().put("message", "We emailed a 6-digit code to " + email + "."));
            }
            case "reset": {
                String email = a.optString(0), code = a.optString(1), password = a.optString(2);
                if (!code.equals(codes.get(email))) return error("That code is wrong or has expired.");
                if (password.isEmpty()) return error("Choose a new password.");
                codes.remove(email);
                passwords.put(email, password);
                return ok(account(email, true));
            }
            case "logout":
                sessions.remove(a.optString(0));
                return ok(new JSONObject());
            default:
                return error("Unknown function " + fn);
        }
    }

    /** Today's inspections, from stubs/host/schedule.json. */
    static JSONArray schedule() throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/host/schedule.json")), StandardCharsets.UTF_8));
    }

    private static boolean allowed(JSONArray a) {
        return paid && sessions.containsKey(a.optString(0));
    }

    private static JSONObject account(String email, boolean newSession) throws JSONException {
        JSONObject r = new JSONObject().put("email", email).put("company", "Acme Home Inspections")
                .put("name", email.replaceFirst("@.*", "")).put("role", "inspector");
        if (newSession) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, email);
            r.put("session", session);
        }
        if (paid) {
            r.put("access", new JSONObject().put("ok", true).put("state", "active").put("days_left", 30));
            String token = backendTokens.computeIfAbsent(email, k -> UUID.randomUUID().toString().replace("-", ""));
            r.put("backend", new JSONObject().put("u", Https.BACKEND).put("t", token));
        } else {
            r.put("access", new JSONObject().put("ok", false).put("state", "no_plan").put("plans_url", Https.PLANS)
                    .put("message", "Acme Home Inspections has no Caldatix Inspect plan yet. Pick a plan to start."));
        }
        return r;
    }

    static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("ok", true).put("result", result);
    }

    static JSONObject error(String words) throws JSONException {
        return new JSONObject().put("ok", false).put("error", words);
    }
}
