/*
 * Holds the fixed data for a home-inspection checklist: an ITEMS table of things to watch for,
 * each tied to a checklist section and a range of years built, and a LEAVE list of closing checks.
 * Items whose range runs from 0 to 9999 cover any real build year. The last LEAVE entry is the
 * shared PITCH string. isPitchNote matches free-text notes against that topic. Everything here is
 * static, so it is read directly, with no setup and no order of calls.
 */
package com.caldatix.inspectioncamera;

import java.util.Locale;

/**
 * Fixed data and helpers for the Watch For tips. No Android types, only strings and numbers.
 */
final class Watch {
    /**
     * Plain value holder for one Watch For entry. Every field is final and set once in the
     * constructor, so an Item never changes after ITEMS is built.
     */
    static final class Item {
        /**
         * Each entry in ITEMS has a distinct id, so the id can serve as a stable key for one item.
         */
        final String id;          // "polyb" etc.
        /**
         * Values used in ITEMS are plumbing, electrical, interior, windmit, waterheater, hvac and
         * roof; entries of the same section sit next to each other in the table.
         */
        final String sec;         // checklist section, e.g. "plumbing"
        /**
         * Example: polyb runs 1975 to 1997. A from of 0 or a to of 9999 leaves that side open in
         * practice. Neighbouring items can share an endpoint year, as galv ending at 1975 and
         * polyb starting at 1975.
         */
        final int from, to;       // year built range where this matters
        final String title;       // title shown on the checklist
        final String hint;        // one-line friendly explanation
        /**
         * True for exactly four items (orangeburg, asbestos, lead, drywall), whose hint text
         * admits the condition may not be visible or confirmable on site.
         */
        final boolean cant;       // confidence language: maybe you can't see this, say so
        /**
         * Takes arguments in field order with no checks, so a from greater than to, or a null
         * string, is stored as given.
         */
        Item(String id, String sec, int from, int to, String title, String hint, boolean cant) {
            this.id = id; this.sec = sec; this.from = from; this.to = to;
            this.title = title; this.hint = hint; this.cant = cant;
        }
    }

    // Watch For items, grouped by section, each with the year-built range it applies to.
    static final Item[] ITEMS = {
        new Item("polyb", "plumbing", 1975, 1997, "Polybutylene supply pipe", "Gray (sometimes blue/black) flexible pipe, often stamped PB2110; check at water heater, under sinks, main line. Most insurers won't write it.", false),
        new Item("kitec", "plumbing", 1995, 2008, "Kitec / PEX-AL-PEX supply", "Orange (hot) and blue (cold) pipe with brass fittings; look near water heater and manifold.", false),
        new Item("galv", "plumbing", 0, 1975, "Galvanized steel supply pipe", "Gray threaded steel pipe; check at water heater, hose bibs, under sinks. Note rust or low pressure.", false),
        new Item("castiron", "plumbing", 0, 1980, "Cast iron drain lines", "Heavy black drain pipe; look for cracks, scaling, rust stains, wet spots.", false),
        new Item("orangeburg", "plumbing", 1945, 1972, "Orangeburg (fiber) sewer line", "Black tar-paper pipe at cleanout. Usually can't be seen; say if a sewer scope is worth recommending.", true),

        new Item("alum", "electrical", 1963, 1975, "Single-strand aluminum branch wiring", "Silver wire at breakers and outlets, cable jacket marked AL. Note any COPALUM or AlumiConn repairs.", false),
        new Item("cloth", "electrical", 0, 1965, "Cloth-jacketed wiring", "Fabric-wrapped cable in panel, attic or basement.", false),
        new Item("knob", "electrical", 0, 1950, "Knob and tube wiring", "Porcelain knobs and tubes in attic or walls; check if still active.", false),
        new Item("fuse", "electrical", 0, 1965, "Fuse box instead of breakers", "Screw-in or cartridge fuses; note amperage.", false),
        new Item("lowamp", "electrical", 0, 1975, "Undersized service (under 100 amps)", "Check main breaker or meter rating.", false),
        new Item("fpe", "electrical", 1950, 1990, "Federal Pacific Stab-Lok panel", "Label says Federal Pacific or FPE, Stab-Lok breakers with red tabs.", false),
        new Item("zinsco", "electrical", 1950, 1985, "Zinsco or Sylvania-Zinsco panel", "Thin colorful breakers; check for melted or loose breakers.", false),
        new Item("challenger", "electrical", 1975, 1995, "Challenger panel", "Some Challenger breakers were recalled; note brand and any heat damage.", false),
        new Item("pushmatic", "electrical", 0, 1975, "Pushmatic or Bulldog panel", "Push-button style breakers; insurers often ask about them.", false),
        new Item("twoprong", "electrical", 0, 1965, "Ungrounded 2-prong outlets", "Check bedrooms and living areas; test any 3-prong outlets for ground.", false),

        new Item("asbestos", "interior", 0, 1980, "Possible asbestos materials", "Popcorn ceilings, 9x9 floor tile, pipe or duct wrap, siding. Note only; don't disturb.", true),
        new Item("lead", "interior", 0, 1978, "Lead paint era", "Note peeling or chipping paint inside and out.", true),
        new Item("drywall", "interior", 2001, 2009, "Chinese drywall signs", "Black or corroded copper at AC coils and ground wires, sulfur smell; look for markings in attic.", true),

        new Item("windcode", "windmit", 0, 2001, "Built before the 2002 Florida Building Code", "Shoot roof-to-wall attachment, deck nailing and openings closely for the wind mit.", false),

        new Item("wh", "waterheater", 0, 9999, "Water heater age, TPR valve and discharge line", "Data plate photo; TPR valve with a full-size discharge pipe; pan and leaks.", false),
        new Item("hvacage", "hvac", 0, 9999, "HVAC data plates and condensate", "Both units' plates; drain pan, float switch and line for blockage or leaks.", false),
        new Item("roofage", "roof", 0, 9999, "Roof age and wear vs. last roof permit", "Every slope; curling, granule loss, soft decking, lifted tabs; attic for leaks.", false),
    };

    /** The roof pitch photo entry, also the last item of LEAVE. */
    static final String PITCH = "Roof pitch photo";

    /** True if the note mentions "pitch", case-insensitively. */
    static boolean isPitchNote(String note) {
        // A null note gives false instead of throwing. Lowercasing with Locale.US keeps the match
        // stable on devices with other default locales, whose case rules can change letters like
        // I. This is a substring test, so "Roof Pitch 6/12" matches, PITCH itself matches, and so
        // does any word that contains "pitch".
        return note != null && note.toLowerCase(Locale.US).contains("pitch");
    }

    /** Fixed list of things to check before leaving the house. */
    static final String[] LEAVE = {
        "Oven, stove and microwave off",
        "Thermostat set back to how you found it",
        "Water heater back on (breaker or gas)",
        "Panel covers back on, breakers as found",
        "Faucets, showers and tubs off",
        "Toilets stopped running, no leaks",
        "Dishwasher, washer and dryer off",
        "Garbage disposal off",
        "Lights and fans off",
        "Attic hatch closed, ladder up",
        "Windows closed and locked",
        "Doors closed and locked",
        "Garage door closed",
        "Pool and spa equipment as found",
        "Nothing left behind (ladder, flashlight, tools)",
        "Keys back in the lockbox, lockbox closed",
        PITCH,
    };
}
