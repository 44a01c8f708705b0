/*
 * Turns a free-form voice note into one canonical room label, or null when no room word survives.
 * The note is lowercased, punctuation is turned into spaces, spoken variants such as "master" are
 * rewritten to "primary", and equipment phrases are cut out. Fixed patterns are then tried in
 * order, and the first hit is returned. Counting forms ("next bedroom") come first, then qualified
 * and numbered bedrooms and bathrooms, then the bare words, and last a table of other rooms.
 * Because bedrooms and bathrooms are checked first, "kitchen bath" gives "Bathroom".
 */
package com.caldatix.inspectioncamera

import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Turns a voice note into a room name. Most notes carry the room: "crack along the header,
 * primary bedroom" names the bedroom.
 */
object RoomVoice {

    /** Equipment and component words, stripped before looking for a room so that names like
     *  "attic hatch" or "roof vent" do not count as a room. */
    private val EQUIPMENT = Regex("""\b(attic (access|hatch|door|stairs?|ladder|scuttle|opening|fan)|roof (leak|leaks|leaking|stain|stains|damage|vent|vents|jack|boot)|(electrical |electric |breaker |sub ?)?panels?|breakers?|water heaters?|tankless|air handlers?|condensers?|furnaces?|(a ?c|ac|hvac) (unit|handler|filter)|thermostats?|smoke (alarm|detector)s?|outlets?|gfcis?|switch(es)?|ceiling fans?|dishwashers?|disposals?|garbage disposals?|ranges?|ovens?|microwaves?|refrigerators?|fridges?|washers?|dryers?|dryer vents?|toilets?|faucets?|sinks?|tubs?|showers?|shower (head|valve)|garage door (opener|sensor|spring)s?|sprinklers?|irrigation|pool pump|shut ?off|main valve|meter)\b""")

    /**
     * Cardinals and ordinals map to the same number, so "second bedroom" and "bedroom two" both
     * give 2; spoken numbers only go up to six.
     */
    private val NUM = mapOf(
        "one" to 1, "two" to 2, "three" to 3, "four" to 4, "five" to 5, "six" to 6,
        "first" to 1, "second" to 2, "third" to 3, "fourth" to 4, "fifth" to 5, "sixth" to 6,
    )

    /** A canonical room name, or null when the note does not place itself anywhere.
     *  [last] is the room before this one, used to count "next bedroom". */
    @JvmStatic
    fun find(note: String?, last: String?): String? {
        // Null, empty or whitespace-only notes return null before any regex runs.
        if (note.isNullOrBlank()) return null
        val bare = note.lowercase(Locale.US)
            .replace(Regex("[^a-z0-9 ]+"), " ").replace(Regex("\\s+"), " ")
        var text = " $bare "
        text = text.replace(Regex("\\bbed room\\b"), "bedroom")
            .replace(Regex("\\bbath room\\b"), "bathroom")
            .replace(Regex("\\bmaster\\b|\\bowner s\\b|\\bowners\\b"), "primary")
            .replace(Regex("\\b(kid|children) s\\b"), "$1s")
        // Removing equipment first keeps "attic hatch" from yielding "Attic" and "roof vent" from
        // yielding "Roof".
        text = EQUIPMENT.replace(text, " ")

        // "next bedroom" after "Bedroom 1" is Bedroom 2.
        val nxt = Regex("\\b(next|another|other) (bedroom|bathroom|bath)\\b").find(text)
        if (nxt != null) {
            val typ = if (nxt.groupValues[2] == "bedroom") "Bedroom" else "Bathroom"
            // Counting only works when last is exactly "Bedroom N" or "Bathroom N" of the same
            // type. Otherwise n falls back to 1. For example, last "Bedroom 3" gives "Bedroom 4",
            // while last "Kitchen" gives "Bedroom 2".
            val n = Regex("^$typ (\\d+)$").find(last ?: "")?.groupValues?.get(1)?.toIntOrNull() ?: 1
            return "$typ ${n + 1}"
        }
        // "primary closet" must outrank the bare word below, so this comes first.
        Regex("\\bprimary (bedroom|suite|bathroom|bath|closet)\\b").find(text)?.let {
            // "suite" counts as the bedroom; "bath" and "bathroom" both give "Primary bathroom".
            return when (it.groupValues[1]) {
                "closet" -> "Primary closet"
                "bedroom", "suite" -> "Primary bedroom"
                else -> "Primary bathroom"
            }
        }
        Regex("\\b(guest|kids|childrens) (bedroom|bathroom|bath)\\b").find(text)?.let {
            // Only the first letter is capitalised, so "kids bath" becomes "Kids bathroom".
            val modifier = it.groupValues[1].replaceFirstChar { c -> c.uppercase() }
            val typ = if (it.groupValues[2] == "bedroom") "bedroom" else "bathroom"
            return "$modifier $typ"
        }
        // "powder room" counts as a half bath even without the word "bath".
        if (Regex("\\b(half|powder) (bath|bathroom|room)\\b").find(text) != null) return "Half bath"
        // "second bedroom", "2 bath".
        Regex("\\b(\\d|one|two|three|four|five|six|first|second|third|fourth|fifth|sixth) (bedroom|bathroom|bath)\\b")
            .find(text)?.let {
                val n = it.groupValues[1].toIntOrNull() ?: NUM[it.groupValues[1]] ?: 1
                val word = if (it.groupValues[2] == "bedroom") "Bedroom" else "Bathroom"
                return "$word $n"
            }
        // "bedroom 2", "bath number three".
        Regex("\\b(bedroom|bathroom|bath)( number)? (\\d|one|two|three|four|five|six|first|second|third|fourth|fifth|sixth)\\b")
            .find(text)?.let {
                // The optional "number" lets "bath number three" give "Bathroom 3".
                val n = it.groupValues[3].toIntOrNull() ?: NUM[it.groupValues[3]] ?: 1
                val word = if (it.groupValues[1] == "bedroom") "Bedroom" else "Bathroom"
                return "$word $n"
            }
        // Bare words are reached only after every qualified or numbered form has failed.
        if (Regex("\\bbedroom\\b").containsMatchIn(text)) return "Bedroom"
        if (Regex("\\b(bathroom|bath)\\b").containsMatchIn(text)) return "Bathroom"

        // The first entry that matches wins.
        val table = listOf(
            "\\bkitchen\\b" to "Kitchen",
            "\\b(living|family|great|bonus|game|media) room\\b|\\bden\\b" to "Living room",
            "\\bdining( room)?\\b" to "Dining",
            "\\b(laundry|utility)( room)?\\b" to "Laundry",
            "\\b(hallway|hall|foyer|entry|entryway)\\b" to "Hallway",
            "\\b(office|study)\\b" to "Office",
            "\\bgarage\\b" to "Garage",
            "\\b(attic|crawl ?space)\\b" to "Attic",
            "\\b(roof|roofing)\\b" to "Roof",
            "\\b(lanai|porch|patio|sunroom|screen room|pool deck)\\b" to "Lanai and porch",
            "\\b(exterior|outside|front of (the )?house|back of (the )?house|backyard|back yard|front yard|side yard|driveway)\\b" to "Exterior",
        )
        // List order decides, not position in the note. "hallway outside the kitchen" gives
        // "Kitchen", and "attic and roof" gives "Attic".
        for ((rx, name) in table) if (Regex(rx).containsMatchIn(text)) return name
        return null
    }
}
