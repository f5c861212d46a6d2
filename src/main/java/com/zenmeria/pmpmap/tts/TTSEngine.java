package com.zenmeria.pmpmap.tts;

/**
 * The voice-guidance (TTS) engine's switch, as TTSControlPanelView flips it: while disabled is
 * true no step message is spoken.
 */
public class TTSEngine {
    public boolean disabled;
}
