/*
 * Keeps the phone's account state in Prefs and talks to a remote sign-in service. Each action
 * builds a JSON body from a function name and an argument list, posts it to the service link and
 * unwraps the reply's result. For login, check and reset, the reply's account, access and optional
 * backend fields are then stored. canUse and needsInternet read only the stored values and the
 * time of the last save, so they work offline. The service link is chosen on each call: a recent
 * saved link first, then the web config, then the saved or built-in link.
 */
package com.caldatix.inspectioncamera

import android.content.Context
import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object Account {
    // Built-in sign-in link. Empty, so the link has to be pasted or fetched from the web config.
    const val BAKED_URL = ""

    // Where someone can sign up.
    const val SIGNUP_URL = "https://acme.example/inspect/pricing.html"

    // Web config that publishes the current sign-in link.
    const val CONFIG_URL = "https://acme.example/inspect/app-config.json"

    // After a week apart from the server, the subscription is treated as lapsed.
    private const val OFFLINE_DAYS = 7L

    /**
     * Signed in means only that a session string is stored; whether it grants access is the
     * separate flag that canUse checks.
     */
    @JvmStatic fun signedIn(c: Context): Boolean = Prefs.get(c, "acct_session").isNotEmpty()
    @JvmStatic fun email(c: Context): String = Prefs.get(c, "acct_email")
    @JvmStatic fun company(c: Context): String = Prefs.get(c, "acct_company")
    @JvmStatic fun role(c: Context): String = Prefs.get(c, "acct_role")
    @JvmStatic fun state(c: Context): String = Prefs.get(c, "acct_state")
    @JvmStatic fun message(c: Context): String = Prefs.get(c, "acct_msg")
    /**
     * Falls back to the sign-up page when the server sent no plans link.
     */
    @JvmStatic fun planUrl(c: Context): String = Prefs.get(c, "acct_plans").ifEmpty { SIGNUP_URL }
    /**
     * A missing or non-numeric stored value reads as 0 days.
     */
    @JvmStatic fun daysLeft(c: Context): Int = Prefs.get(c, "acct_days").toIntOrNull() ?: 0

    @JvmStatic
    fun canUse(c: Context): Boolean {
        // Access needs both a session and the ok flag that save writes as "1"; save writes "0"
        // when the reply's access object lacks ok.
        if (!signedIn(c) || Prefs.get(c, "acct_ok") != "1") return false
        val checked = Prefs.getLong(c, "acct_checked")
        // The window is 7 × 86,400,000 = 604,800,000 ms after the last save; a stored time of 0,
        // as forget leaves it, is far outside it.
        return System.currentTimeMillis() - checked < OFFLINE_DAYS * 24 * 60 * 60 * 1000L
    }

    // True when an account with access has gone too long without reaching the server.
    @JvmStatic
    fun needsInternet(c: Context): Boolean =
        signedIn(c) && Prefs.get(c, "acct_ok") == "1" && !canUse(c)

    /**
     * True once more than 1,200,000 ms (20 minutes) have passed since the last save, and true
     * after forget resets the time to 0.
     */
    @JvmStatic
    fun checkDue(c: Context): Boolean =
        System.currentTimeMillis() - Prefs.getLong(c, "acct_checked") > 20 * 60 * 1000L

    // --- Actions. Each returns when it works, or throws Problem with words to show. ---

    @JvmStatic
    fun login(c: Context, email: String, password: String) {
        // Save runs only after call returns, so a thrown Problem leaves the stored state
        // untouched. The password is sent as typed, while the email is trimmed.
        val r = call(c, "login", email.trim(), password, device())
        save(c, r)
    }

    /**
     * Returns false without any network call when no session is stored. Transport and server
     * errors propagate as Problem.
     */
    @JvmStatic
    fun check(c: Context): Boolean {
        val session = Prefs.get(c, "acct_session")
        if (session.isEmpty()) return false
        val r = call(c, "check", session)
        if (r.optBoolean("signed_out")) {
            forget(c)
            // forget leaves acct_msg alone, so this text stays for message() to return.
            Prefs.put(c, "acct_msg", r.optString("message", "Please sign in again."))
            return false
        }
        save(c, r)
        return true
    }

    /**
     * Sends the stored session even when it is empty; a reply without an items array yields an
     * empty array.
     */
    @JvmStatic
    fun schedule(c: Context): JSONArray =
        call(c, "schedule", Prefs.get(c, "acct_session")).optJSONArray("items") ?: JSONArray()

    // Returns the share link for the published report.
    @JvmStatic
    fun publish(c: Context, address: String, html: String): String =
        call(c, "publish", Prefs.get(c, "acct_session"), address, html).optString("link")

    // Start a password reset.
    @JvmStatic
    fun forgot(c: Context, email: String): String =
        call(c, "forgot", email.trim()).optString("message", "Check your email for a 6-digit code.")

    /**
     * Completes a reset with the code sent by forgot; a successful reply is saved just as a login
     * reply is.
     */
    @JvmStatic
    fun reset(c: Context, email: String, code: String, password: String) {
        val r = call(c, "reset", email.trim(), code.trim(), password, device())
        save(c, r)
    }

    @JvmStatic
    fun signOut(c: Context) {
        val s = Prefs.get(c, "acct_session")
        // Logout runs on a background thread and its failures are ignored, so local sign-out never
        // waits on or fails with the network.
        if (s.isNotEmpty()) { Thread { try { call(c, "logout", s) } catch (ignore: Exception) {} }.start() }
        forget(c)
    }

    /**
     * Clears the session, the access fields, the report backend address and the token, but keeps
     * email, company, message and plans link.
     */
    private fun forget(c: Context) {
        listOf("acct_session", "acct_ok", "acct_state", "acct_days", "acct_role", "backend")
            .forEach { Prefs.put(c, it, "") }
        Prefs.putLong(c, "acct_checked", 0L)
        Prefs.put(c, "tok", "")
        Prefs.put(c, "tok_iv", "")
    }

    private fun save(c: Context, r: JSONObject) {
        // An empty or missing session keeps the stored one, so a reply without a new session does
        // not sign the phone out.
        val session = r.optString("session").ifEmpty { null }
        if (session != null) Prefs.putNow(c, "acct_session", session)
        val a = r.optJSONObject("access") ?: JSONObject()
        Prefs.put(c, "acct_email", r.optString("email"))
        Prefs.put(c, "acct_company", r.optString("company"))
        Prefs.put(c, "acct_role", r.optString("role"))
        Prefs.put(c, "acct_ok", if (a.optBoolean("ok")) "1" else "0")
        Prefs.put(c, "acct_state", a.optString("state"))
        Prefs.put(c, "acct_msg", a.optString("message"))
        Prefs.put(c, "acct_days", a.optInt("days_left", 0).toString())
        Prefs.put(c, "acct_plans", a.optString("plans_url"))
        // Pre-fill the report's inspector and company from the account when they are empty.
        if (Prefs.get(c, "inspector").isEmpty()) Prefs.put(c, "inspector", r.optString("name"))
        if (Prefs.get(c, "company").isEmpty()) Prefs.put(c, "company", r.optString("company"))
        // The account may arrive with this company's report address and token.
        // Only a Google Apps Script address and a token of at least 20 characters are kept.
        r.optJSONObject("backend")?.let { b ->
            val u = b.optString("u")
            val t = b.optString("t")
            if (u.startsWith("https://script.google.com/") && t.length >= 20) {
                Prefs.put(c, "backend", u)
                Prefs.saveToken(c, t)
            }
        }
        // Written last, so the check time moves only after the whole reply is stored; canUse and
        // checkDue measure from it.
        Prefs.putLong(c, "acct_checked", System.currentTimeMillis())
    }

    private fun device(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    // --- Transport. ---

    class Problem(msg: String) : IOException(msg)

    /**
     * With BAKED_URL empty, this depends only on a link stored by setService or serviceUrl.
     */
    @JvmStatic
    fun hasService(c: Context): Boolean =
        Prefs.get(c, "acct_url").isNotEmpty() || BAKED_URL.isNotEmpty()

    // The link must be the real shape before it is accepted or saved.
    // A file path on the phone is not https and fails here.
    @JvmStatic
    fun setService(c: Context, link: String): Boolean {
        val url = link.trim()
        // The ID part needs at least 20 letters, digits, underscores or hyphens, and the link must
        // end in /exec.
        val realShape = Regex("^https://script\\.google\\.com/macros/s/[A-Za-z0-9_-]{20,}/exec$")
        if (!realShape.matches(url)) return false
        Prefs.put(c, "acct_url", url)
        // Stamping the time makes serviceUrl use this link for the next six hours before it
        // consults the web config.
        Prefs.putLong(c, "acct_url_at", System.currentTimeMillis())
        return true
    }

    // Uses the saved link while it is less than six hours old, otherwise refreshes it from the web config.
    private fun serviceUrl(c: Context): String {
        // Six hours is 21,600,000 ms; a link that was never stamped has time 0 and counts as
        // stale.
        val recent = System.currentTimeMillis() - Prefs.getLong(c, "acct_url_at") < 6 * 3600000L
        val saved = Prefs.get(c, "acct_url")
        if (recent && saved.isNotEmpty()) return saved
        // A failed refresh from the web must not throw the saved link away.
        // Try the web, then fall back to what is saved.
        // Only ever accept a real Google Apps Script address from the web.
        try {
            val web = JSONObject(get(CONFIG_URL)).optString("accounts_url")
            // The web value only has to start with the Apps Script prefix, not match setService's
            // full pattern.
            if (web.startsWith("https://script.google.com/")) {
                Prefs.put(c, "acct_url", web)
                Prefs.putLong(c, "acct_url_at", System.currentTimeMillis())
                return web
            }
        } catch (ignore: Exception) {}
        // Reached when the config fetch fails or offers no accepted link; an empty result here
        // makes call throw.
        return saved.ifEmpty { BAKED_URL }
    }

    /**
     * Turns every failure into a Problem with words for the user: no link, no connection, an
     * unparsable reply, or a reply whose ok is not true, which uses the server's error text.
     */
    private fun call(c: Context, fn: String, vararg args: Any?): JSONObject {
        val url = serviceUrl(c)
        if (url.isEmpty())
            throw Problem("This phone doesn't have the sign-in link yet. Copy it, then tap Paste sign-in link.")
        // Null arguments become JSON null so each argument keeps its position in the args array.
        val body = JSONObject().put("fn", fn).put("args", JSONArray().apply { args.forEach { put(it ?: JSONObject.NULL) } }).toString()
        val text = try { post(url, body) }
        catch (e: IOException) { throw Problem("Can't reach Acme. Check your internet and try again.") }
        val j = try { JSONObject(text) } catch (e: Exception) { throw Problem("Acme sign-in isn't answering. Try again in a minute.") }
        if (!j.optBoolean("ok")) throw Problem(j.optString("error", "Something went wrong. Try again."))
        // A successful reply without a result object yields an empty object, so callers' opt reads
        // fall back to their defaults.
        return j.optJSONObject("result") ?: JSONObject()
    }

    // Sends the body with a length measured up front. Redirects are not followed
    // automatically; a redirect is followed by hand and the second trip is sent as a GET.
    private fun post(url: String, body: String): String {
        // Bodies over 1,000,000 bytes get a 180 s read timeout; smaller ones get 40 s.
        val bytes = body.toByteArray()
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        c.connectTimeout = 20000
        // Large bodies get a longer read timeout.
        c.readTimeout = if (bytes.size > 1_000_000) 180000 else 40000
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        // The fixed length must equal the byte count written on the next line.
        c.setFixedLengthStreamingMode(bytes.size)
        c.outputStream.use { it.write(bytes) }
        val code = c.responseCode
        // A 3xx reply without a Location header fails as an IOException, which call reports as
        // unreachable.
        if (code in 300..399) {
            val next = c.getHeaderField("Location") ?: throw IOException("no redirect")
            c.disconnect()
            return get(next)
        }
        // For status 400 and above, the error body is read and then discarded by the throw below;
        // a missing stream reads as empty text.
        val text = (if (code >= 400) c.errorStream else c.inputStream)
            ?.bufferedReader()?.readText().orEmpty()
        c.disconnect()
        if (code >= 400) throw IOException("HTTP $code")
        return text
    }

    /**
     * Plain GET used for the web config and for post's redirect target; any status of 400 or above
     * throws IOException.
     */
    private fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 20000; c.readTimeout = 40000
        val code = c.responseCode
        val t = (if (code >= 400) c.errorStream else c.inputStream)?.bufferedReader()?.readText().orEmpty()
        c.disconnect(); if (code >= 400) throw IOException("HTTP $code")
        return t
    }
}
