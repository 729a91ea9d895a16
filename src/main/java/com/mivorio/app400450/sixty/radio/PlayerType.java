/*
 * The only way pages play stations, kept in preferences by name.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * How a page plays its stations; this app streams them.
 */
public enum PlayerType {
    STREAM
}
