package com.mivorio.dev603083.app924877;

/**
 * How audio is played. AudioService streams every track through MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
