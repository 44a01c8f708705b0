package com.caldatix.inspectioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RoomVoiceTest {
    @Test public void countsOnFromTheLastRoomOfTheSameKind() {
        assertEquals("Bedroom 4", RoomVoice.find("next bedroom, cracked sill", "Bedroom 3"));
        assertEquals("Bedroom 2", RoomVoice.find("another bedroom", "Kitchen"));
    }

    @Test public void equipmentWordsDoNotNameARoom() {
        assertNull(RoomVoice.find("attic hatch missing insulation", null));
        assertEquals("Kitchen", RoomVoice.find("GFCI outlet in the kitchen", null));
    }

    @Test public void qualifiedAndNumberedFormsOutrankBareWords() {
        assertEquals("Primary bathroom", RoomVoice.find("master bath, slow drain", null));
        assertEquals("Bathroom 3", RoomVoice.find("bath number three", null));
        assertEquals("Half bath", RoomVoice.find("powder room", null));
    }

    @Test public void blankNotesGiveNoRoom() {
        assertNull(RoomVoice.find("   ", "Bedroom 1"));
    }
}
