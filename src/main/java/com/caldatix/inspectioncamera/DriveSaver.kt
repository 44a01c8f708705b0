/*
 * Connects the app to a Google account's Drive and uploads inspection shots into it. Setup runs
 * pickAccount, then pickResult, then signIn, and signInResult when Google shows its own sheet;
 * every successful path ends in connected, which turns saving on in Prefs and looks up the account
 * email on a background thread. Uploads go from save to saveOnce, which gets a fresh token, finds
 * or creates the root folder and a per-inspection folder, and skips items whose pid is already
 * there. A photo is then sent as one multipart request, and a video as a resumable upload. The
 * shared state is the Prefs keys plus the checked set, and clearFolders resets both whenever the
 * account changes or a cached folder has vanished.
 */
package com.caldatix.inspectioncamera

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.TimeUnit

// Saves inspection photos and videos to the signed-in Google account's Drive.
object DriveSaver {
    // Top-level Drive folder that holds one folder per inspection.
    private const val ROOT_NAME = "Caldatix Inspect Photos"
    /**
     * Drive v3 base for metadata calls; file bytes go to the separate UPLOAD endpoint.
     */
    private const val API = "https://www.googleapis.com/drive/v3"
    private const val UPLOAD = "https://www.googleapis.com/upload/drive/v3/files"
    /**
     * MIME type that marks a Drive file as a folder, used both to query for folders and to create
     * them.
     */
    private const val FOLDER = "application/vnd.google-apps.folder"
    /**
     * drive.file only grants access to files this app created or was given, so the folder searches
     * below can only see folders the app made itself.
     */
    private const val SCOPE = "https://www.googleapis.com/auth/drive.file"

    /**
     * An empty stored name leaves the account choice to Google; otherwise the request is pinned to
     * that name as a "com.google" account.
     */
    private fun request(account: String): AuthorizationRequest {
        val builder = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(SCOPE)))
        if (account.isNotEmpty()) {
            builder.setAccount(android.accounts.Account(account, "com.google"))
        }
        return builder.build()
    }

    // The system account chooser is shown first; the chosen account is then
    // asked for Drive access.
    const val REQ_PICK = 42
    /**
     * Request code for Google's sign-in sheet; its answer is expected in signInResult, as
     * REQ_PICK's answer is expected in pickResult.
     */
    const val REQ_SIGN_IN = 41
    @JvmStatic
    fun pickAccount(activity: Activity) {
        // If the chooser can't be started, this falls straight to signIn, which uses whatever
        // account name is already stored.
        try {
            activity.startActivityForResult(
                AccountManager.newChooseAccountIntent(
                    null, null, arrayOf("com.google"), null, null, null, null),
                REQ_PICK)
        } catch (e: Exception) {
            // Chooser unavailable - let Google's own sign-in pick the account.
            signIn(activity) { (activity as? MainActivity)?.driveDone() }
        }
    }

    @JvmStatic
    fun pickResult(activity: Activity, data: Intent?, done: Runnable) {
        // A null intent or an empty name means the chooser was backed out of, so done runs with
        // nothing changed.
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (!name.isNullOrEmpty()) {
            // Stored first because signIn reads drive_account to pin its request to this account.
            Prefs.put(activity, "drive_account", name)
            signIn(activity, done)
        } else {
            done.run()
        }
    }

    /**
     * Saving counts as on only while drive_on is "1"; connected sets it and signOut blanks it.
     */
    @JvmStatic
    fun on(context: Context): Boolean = Prefs.get(context, "drive_on") == "1"

    @JvmStatic
    fun email(context: Context): String = Prefs.get(context, "drive_email")

    /**
     * token sets this to "1" when a background upload finds the grant needs the user; connected
     * clears it.
     */
    @JvmStatic
    fun needsSignIn(context: Context): Boolean = Prefs.get(context, "drive_relogin") == "1"

    // Asks Google for Drive access. Already granted, it answers at once;
    // otherwise Google opens its own sheet over the app.
    @JvmStatic
    fun signIn(activity: Activity, done: Runnable) {
        val client = Identity.getAuthorizationClient(activity)
        val account = Prefs.get(activity, "drive_account")
        client.authorize(request(account))
            .addOnSuccessListener { result ->
                if (result.hasResolution()) {
                    // A resolution means Google needs the user to act; its pending intent is
                    // launched, and the outcome arrives through REQ_SIGN_IN.
                    try {
                        activity.startIntentSenderForResult(
                            result.getPendingIntent()!!.intentSender, REQ_SIGN_IN, null, 0, 0, 0)
                    } catch (e: Exception) {
                        // Each failure path leaves its reason in drive_msg and still runs done, so
                        // the caller is never left waiting.
                        Prefs.put(activity, "drive_msg", "Couldn't open Google sign-in: ${e.message}")
                        done.run()
                    }
                } else {
                    connected(activity, result, done)
                }
            }
            .addOnFailureListener { e ->
                Prefs.put(activity, "drive_msg", "Google sign-in isn't working yet: ${e.message}")
                done.run()
            }
    }

    // Called when Google's sign-in sheet comes back.
    @JvmStatic
    fun signInResult(activity: Activity, resultCode: Int, data: Intent?, done: Runnable) {
        // Only RESULT_OK with an intent carries a grant; anything else is recorded as a cancel.
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                val result = Identity.getAuthorizationClient(activity)
                    .getAuthorizationResultFromIntent(data)
                connected(activity, result, done)
                // connected runs done itself, later and on the UI thread, so falling through here
                // would run done twice.
                return
            } catch (e: Exception) {
                Prefs.put(activity, "drive_msg", "Google sign-in didn't finish: ${e.message}")
            }
        } else {
            Prefs.put(activity, "drive_msg", "Google sign-in was cancelled.")
        }
        done.run()
    }

    private fun connected(activity: Activity, r: AuthorizationResult, done: Runnable) {
        // Without a token no Drive call can be made, so nothing is switched on.
        val token = r.getAccessToken()
        if (token.isNullOrEmpty()) {
            Prefs.put(activity, "drive_msg", "Google didn't give Drive access. Try again.")
            done.run()
            return
        }
        Prefs.put(activity, "drive_on", "1")
        Prefs.put(activity, "drive_relogin", "")
        Prefs.put(activity, "drive_msg", "")
        // Cached folder ids may belong to a previous account, so they are dropped before any
        // upload can use them.
        clearFolders(activity)
        // Network calls can't run on the main thread; the email lookup runs on its own thread and
        // hands done back to the UI thread whether or not the lookup worked.
        Thread {
            try {
                // With fields=user(emailAddress), Drive answers with only
                // {"user":{"emailAddress":...}}.
                val user = JSONObject(http("GET", "$API/about?fields=user(emailAddress)", token, null, null))
                    .optJSONObject("user")
                val mail = user?.optString("emailAddress") ?: ""
                Prefs.put(activity, "drive_email", mail)
                // The signed-in email becomes the account for later sign-ins.
                if (mail.isNotEmpty()) Prefs.put(activity, "drive_account", mail)
            } catch (e: Exception) { /* the email lookup is best effort */ }
            activity.runOnUiThread(done)
        }.start()
    }

    @JvmStatic
    fun signOut(context: Context) {
        // Folder ids remembered for this account are dropped too.
        Prefs.put(context, "drive_on", "")
        Prefs.put(context, "drive_email", "")
        // With the account blanked, the next request leaves the account choice to Google.
        Prefs.put(context, "drive_account", "")
        Prefs.put(context, "drive_relogin", "")
        clearFolders(context)
    }

    /**
     * Deletes drive_root and every drive_f_<iid> key in one editor and empties checked, so the
     * next upload looks up every folder again.
     */
    private fun clearFolders(context: Context) {
        val prefs = Prefs.sp(context)
        val ed = prefs.edit()
        for (key in prefs.getAll().keys) {
            if (key == "drive_root" || key.startsWith("drive_f_")) ed.remove(key)
        }
        ed.apply()
        checked.clear()
    }

    /**
     * Extends IOException, so callers that handle upload failures catch it too; its message holds
     * no "404", so save does not retry it.
     */
    class NeedsSignIn : IOException("Sign in to Google Drive again in Settings")

    /**
     * Tasks.await blocks for up to 30 seconds and must not be called on the main thread; a timeout
     * throws instead of returning.
     */
    private fun token(context: Context): String {
        val client = Identity.getAuthorizationClient(context)
        val account = Prefs.get(context, "drive_account")
        val r = Tasks.await(client.authorize(request(account)), 30, TimeUnit.SECONDS)
        val t = r.getAccessToken()
        /**
         * A background upload can't show Google's sheet, so it marks relogin and stops with
         * NeedsSignIn.
         */
        if (r.hasResolution() || t.isNullOrEmpty()) {
            Prefs.put(context, "drive_relogin", "1")
            throw NeedsSignIn()
        }
        return t
    }

    // Uploads one item, skipping it if a file with its pid is already there.
    @JvmStatic
    fun save(context: Context, item: JSONObject, photoJpeg: ByteArray?,
             videoUri: Uri?, videoMime: String, videoSize: Long) {
        // A 404 means a remembered folder is gone: forget the folders and
        // try once more.
        try {
            saveOnce(context, item, photoJpeg, videoUri, videoMime, videoSize)
        } catch (e: IOException) {
            // http reports any failed call as "Drive answer 404" when a folder was deleted.
            // Clearing the cache makes the second try find or recreate both folders. There is only
            // one retry, and a second failure propagates.
            if (e.message != null && e.message!!.contains("404")) {
                clearFolders(context)
                saveOnce(context, item, photoJpeg, videoUri, videoMime, videoSize)
            } else throw e
        }
    }

    private fun saveOnce(context: Context, item: JSONObject, photoJpeg: ByteArray?,
                         videoUri: Uri?, videoMime: String, videoSize: Long) {
        // Each attempt asks for a token again, so the retry runs on a current grant.
        val t = token(context)
        val folder = inspectionFolder(context, t, item)
        // seq 7 gives "007", seq 1234 stays "1234", and a missing seq gives "000".
        val seq = String.format(Locale.US, "%03d", item.optLong("seq"))
        // Backslash, slash, colon, star, question mark, double quote, angle brackets, pipe and
        // newline each become a space; the result is trimmed and cut to 80 characters.
        val note = item.optString("note").replace(Regex("[\\\\/:*?\"<>|\\n]"), " ").trim().take(80)
        // A photo is named .jpg; a video, uploaded only when no photo is given, takes its
        // extension from its MIME type.
        val ext = when {
            photoJpeg == null && videoUri != null -> when {
                videoMime.contains("quicktime") -> "mov"
                videoMime.contains("3gp") -> "3gp"
                else -> "mp4"
            }
            else -> "jpg"
        }
        // Example: seq 3 with note "Leak: under sink" gives "003 Leak  under sink.jpg", with two
        // spaces where the colon was.
        val name = if (note.isEmpty()) "$seq.$ext" else "$seq $note.$ext"
        // The description joins the non-empty note, section and type with " · ", leaving out the
        // values "auto" and "info"; pid goes into appProperties so alreadySaved can find it.
        val meta = JSONObject()
            .put("name", name)
            .put("parents", JSONArray().put(folder))
            .put("description", listOf(item.optString("note"), item.optString("section"),
                item.optString("type")).filter { it.isNotEmpty() && it != "auto" && it != "info" }.joinToString(" · "))
            .put("appProperties", JSONObject().put("pid", item.optString("pid")))

        // A retry whose first try actually landed must not leave a second copy.
        val pid = item.optString("pid")
        if (alreadySaved(t, folder, pid)) return

        // When both a photo and a video are given, only the photo is uploaded.
        if (photoJpeg != null) {
            multipart(t, meta, photoJpeg, "image/jpeg")
        } else if (videoUri != null) {
            val stream = context.contentResolver.openInputStream(videoUri)
                ?: throw IOException("This shot is no longer on the phone")
            stream.use { resumable(t, meta, it, videoMime, videoSize) }
        }
    }

    private fun alreadySaved(token: String, folder: String, pid: String): Boolean {
        if (pid.isEmpty()) return false
        // Matches only untrashed files inside this folder that carry this exact pid in their
        // appProperties.
        val query = "'$folder' in parents and trashed=false and appProperties has { key='pid' and value='$pid' }"
        val r = JSONObject(http("GET", "$API/files?fields=files(id)&q=${enc(query)}", token, null, null))
        val files = r.optJSONArray("files")
        // An answer without a files array counts as not saved.
        return (files?.length() ?: 0) > 0
    }

    // One folder per inspection, named from the id's first ten characters and
    // the address (or the id when there is no address).
    private fun inspectionFolder(context: Context, token: String, item: JSONObject): String {
        val iid = item.optString("iid")
        val key = "drive_f_$iid"
        val remembered = Prefs.get(context, key)
        if (remembered.isNotEmpty() && stillThere(token, remembered)) return remembered
        val root = rootFolder(context, token)
        // iid "abcdefghijkl" with addr "12 Main St" gives "abcdefghij 12 Main St"; iid "abc" with
        // no address gives the label "" and the name "abc".
        val label = item.optString("iid").let { id -> if (id.length >= 10) id.substring(0, 10) else "" }
        val name = "$label ${item.optString("addr").ifEmpty { iid }}".trim().replace("'", "")
        // A folder of the same name already under root is reused rather than duplicated; with
        // several matches, the first returned wins.
        val found = findFolder(token, name, root) ?: makeFolder(token, name, root)
        Prefs.put(context, key, found)
        return found
    }

    private fun rootFolder(context: Context, token: String): String {
        val remembered = Prefs.get(context, "drive_root")
        if (remembered.isNotEmpty() && stillThere(token, remembered)) return remembered
        // "root" is Drive's alias for the top of the user's My Drive.
        val found = findFolder(token, ROOT_NAME, "root") ?: makeFolder(token, ROOT_NAME, "root")
        Prefs.put(context, "drive_root", found)
        return found
    }

    // Checks that a remembered folder still exists and is not in the trash;
    // ids confirmed once are not asked again.
    private fun stillThere(token: String, id: String): Boolean {
        // A cached confirmation skips the network call; entries leave the set only through
        // clearFolders.
        if (checked.contains(id)) return true
        return try {
            val r = JSONObject(http("GET", "$API/files/$id?fields=trashed", token, null, null))
            // A trashed folder counts as gone, so the caller finds or makes a fresh one.
            if (r.optBoolean("trashed")) false else { checked.add(id); true }
        } catch (e: IOException) {
            // A 404 means the folder was deleted; any other error propagates.
            if (e.message != null && e.message!!.contains("404")) false else throw e
        }
    }

    // Folder ids already confirmed to exist.
    private val checked = Collections.synchronizedSet(HashSet<String>())

    private fun findFolder(token: String, name: String, parent: String): String? {
        // Apostrophes are escaped with a backslash, as Drive's query syntax needs inside quoted
        // values.
        val query = "name='${name.replace("'", "\\'")}' and mimeType='$FOLDER' " +
            "and '$parent' in parents and trashed=false"
        val r = JSONObject(http("GET", "$API/files?fields=files(id)&q=${enc(query)}", token, null, null))
        val files = r.optJSONArray("files") ?: return null
        return if (files.length() > 0) files.getJSONObject(0).getString("id") else null
    }

    /**
     * fields=id trims the reply to the new folder's id.
     */
    private fun makeFolder(token: String, name: String, parent: String): String {
        val meta = JSONObject().put("name", name).put("mimeType", FOLDER)
            .put("parents", JSONArray().put(parent))
        val r = http("POST", "$API/files?fields=id", token, "application/json; charset=UTF-8",
            meta.toString().toByteArray(Charsets.UTF_8))
        return JSONObject(r).getString("id")
    }

    private fun multipart(token: String, meta: JSONObject, bytes: ByteArray, mime: String) {
        // A nanoTime suffix makes the boundary unlikely to occur inside the JPEG bytes.
        val boundary = "caldatix" + System.nanoTime()
        val out = ByteArrayOutputStream()
        // The metadata JSON part comes first, then the media part, then the closing boundary with
        // its trailing "--".
        out.write(("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" +
            "$meta\r\n--$boundary\r\nContent-Type: $mime\r\n\r\n").toByteArray(Charsets.UTF_8))
        out.write(bytes)
        out.write(("\r\n--$boundary--\r\n").toByteArray(Charsets.UTF_8))
        // The whole body is built in memory, which is why only photos take this path.
        http("POST", "$UPLOAD?uploadType=multipart&fields=id", token,
            "multipart/related; boundary=$boundary", out.toByteArray())
    }

    /**
     * Two steps: POST the metadata to open a session, whose URL Drive returns in Location, then
     * PUT the bytes to that URL.
     */
    private fun resumable(token: String, meta: JSONObject, input: InputStream, mime: String, size: Long) {
        val start = URL("$UPLOAD?uploadType=resumable&fields=id").openConnection() as HttpURLConnection
        start.requestMethod = "POST"
        start.doOutput = true
        start.connectTimeout = 20000
        start.readTimeout = 60000
        start.setRequestProperty("Authorization", "Bearer $token")
        start.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        start.setRequestProperty("X-Upload-Content-Type", mime)
        // The declared length must equal the bytes the stream really yields, because the PUT below
        // runs in fixed-length mode.
        start.setRequestProperty("X-Upload-Content-Length", size.toString())
        start.outputStream.use { it.write(meta.toString().toByteArray(Charsets.UTF_8)) }
        val code = start.responseCode
        val location = start.getHeaderField("Location")
        start.disconnect()
        if (code == 401) throw IOException("Drive sign-in expired")
        if (code >= 300) throw IOException("Drive answer $code")
        if (location == null) throw IOException("Drive didn't start the upload")

        // The video is streamed from the file rather than held in memory.
        val put = URL(location).openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        put.connectTimeout = 20000
        put.readTimeout = 120000
        put.setRequestProperty("Content-Type", mime)
        // Fixed-length mode streams in 64 KiB copies without buffering the whole video; a stream
        // longer or shorter than size makes the connection throw.
        put.setFixedLengthStreamingMode(size)
        put.outputStream.use { input.copyTo(it, 65536) }
        val done = put.responseCode
        put.disconnect()
        // Failures use the same "Drive answer N" text that save checks for "404".
        if (done >= 300) throw IOException("Drive answer $done")
    }

    /**
     * Shared request helper: it sends the body only when one is given, reads the reply as a
     * string, and turns 4xx and 5xx answers into IOExceptions.
     */
    private fun http(method: String, url: String, token: String, type: String?, body: ByteArray?): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 20000
        c.readTimeout = 60000
        c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.setFixedLengthStreamingMode(body.size)
            c.outputStream.use { it.write(body) }
        }
        val code = c.responseCode
        // The error stream is read for 4xx and 5xx answers, because inputStream would throw before
        // the body could be read.
        val answer = Api.read(if (code >= 400) c.errorStream else c.inputStream)
        c.disconnect()
        // 401 gets its own message; other errors carry the code, which is the text save and
        // stillThere search for "404".
        if (code == 401) throw IOException("Drive sign-in expired")
        if (code >= 400) throw IOException("Drive answer $code")
        return answer
    }

    /**
     * Form-encoding turns the query's spaces into "+" and its quotes into percent escapes.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
}
