package com.caldatix.inspectioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @After public void unpaid() throws Exception { StandIn.paid(false); }

    private MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    private void paste(MainActivity a, String link) {
        ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", link));
        Screen.tap(a, "Paste sign-in link");
    }

    private void signIn(MainActivity a, String email, String password) {
        Screen.type(a, "Email", email);
        Screen.type(a, "Password", password);
        Screen.tap(a, "Sign in");
    }

    /** Signs a new account in on the stand-in, so that it has a password, and back out. */
    private void register(MainActivity a, String email, String password) throws InterruptedException {
        signIn(a, email, password);
        Screen.waitFor(a, "See plans");
        Screen.tap(a, "Sign out");
    }

    @Test public void newUserPastesTheLinkSignsInAndMeetsTheGate() throws Exception {
        MainActivity a = start();
        paste(a, "https://script.google.com/macros/s/short/exec");
        Screen.waitFor(a, "That isn't a sign-in link.");
        paste(a, StandIn.LINK);
        Screen.waitFor(a, "Sign-in link saved.");
        signIn(a, "pat@acme.example", "first");
        Screen.waitFor(a, "has no Caldatix Inspect plan yet");
        assertTrue(Account.signedIn(c));
        assertEquals("pat@acme.example", Account.email(c));
        assertFalse(Screen.text(a).contains("Today's inspections"));
        Screen.tap(a, "See plans");
        Intent plans = shadowOf(a).getNextStartedActivity();
        assertEquals("https://acme.example/inspect/pricing.html", plans.getDataString());
        Screen.tap(a, "Sign out");
        Screen.waitFor(a, "Sign in with the account");
        assertFalse(Account.signedIn(c));
    }

    @Test public void wrongPasswordAndEmptyFieldsShowTheServicesWords() throws Exception {
        MainActivity a = start();
        signIn(a, "lee@acme.example", "");
        Screen.waitFor(a, "Enter your email and password.");
        register(a, "lee@acme.example", "right");
        signIn(a, "lee@acme.example", "wrong");
        Screen.waitFor(a, "Wrong email or password.");
        assertFalse(Account.signedIn(c));
    }

    @Test public void forgotPasswordThenResetWithTheEmailedCode() throws Exception {
        MainActivity a = start();
        register(a, "kim@acme.example", "old");
        Screen.type(a, "Email", "kim@acme.example");
        Screen.tap(a, "Forgot password");
        Screen.waitFor(a, "We emailed a 6-digit code to kim@acme.example.");
        String code = StandIn.mail("kim@acme.example").replaceAll("\\D", "");
        Screen.type(a, "Code from the email", "000000".equals(code) ? "111111" : "000000");
        Screen.type(a, "Password", "new");
        Screen.tap(a, "Set new password");
        Screen.waitFor(a, "That code is wrong or has expired.");
        Screen.type(a, "Code from the email", code);
        Screen.type(a, "Password", "new");
        Screen.tap(a, "Set new password");
        Screen.waitFor(a, "See plans");
        Account.signOut(c);
        Account.login(c, "kim@acme.example", "new");
        assertTrue(Account.signedIn(c));
    }

    @Test public void paidAccountShowsTodaysScheduleAndKeepsTheBackend() throws Exception {
        StandIn.paid(true);
        MainActivity a = start();
        signIn(a, "sam@acme.example", "pw");
        Screen.waitFor(a, "12 Birch Lane, Springfield");
        assertTrue(Screen.text(a).contains("13:30  48 Harbor Road, Springfield"));
        assertTrue(Prefs.backendUrl(c).startsWith("https://script.google.com/macros/s/"));
        assertTrue(Prefs.ready(c));
    }

    @Test public void offlineWeekLocksUntilACheckAndSignedOutServerForgetsTheSession() throws Exception {
        StandIn.paid(true);
        Account.login(c, "ann@acme.example", "pw");
        assertTrue(Account.canUse(c));
        Prefs.putLong(c, "acct_checked", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        assertFalse(Account.canUse(c));
        assertTrue(Account.needsInternet(c));
        assertTrue(Account.checkDue(c));
        assertTrue(Account.check(c));
        assertTrue(Account.canUse(c));
        Prefs.put(c, "acct_session", "ended-by-the-server");
        assertFalse(Account.check(c));
        assertFalse(Account.signedIn(c));
        assertEquals("You were signed out. Please sign in again.", Account.message(c));
        assertEquals("", Prefs.token(c));
    }

    @Test public void webConfigGivesTheLinkAndAPastedUnknownLinkCannotBeReached() throws Exception {
        Account.login(c, "bo@acme.example", "pw");
        assertEquals(StandIn.LINK, Prefs.get(c, "acct_url"));
        assertTrue(Account.setService(c, "https://script.google.com/macros/s/AKfycbSomeOtherCompany000/exec"));
        try {
            Account.login(c, "bo@acme.example", "pw");
            throw new AssertionError("an unknown link answered");
        } catch (Exception p) {
            assertTrue(p instanceof Account.Problem);
            assertEquals("Can't reach Acme. Check your internet and try again.", p.getMessage());
        }
    }
}
