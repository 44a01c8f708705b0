package com.caldatix.inspectioncamera;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Test helper: the HTTPS stand-in runs outside Robolectric's sandbox, so its paid switch is
 * reached through the JVM's own class loader.
 */
final class StandIn {
    private StandIn() { }

    static final String LINK = "https://script.google.com/macros/s/AKfycbStandInAccountService01/exec";

    static void paid(boolean on) throws Exception {
        Class.forName("standin.AccountService", true, ClassLoader.getSystemClassLoader()).getField("paid").setBoolean(null, on);
    }

    /** The last email the stand-in sent to this address. */
    static String mail(String email) throws Exception {
        return new String(Files.readAllBytes(Paths.get("target/stand-in/mail", email + ".txt")), StandardCharsets.UTF_8);
    }
}
