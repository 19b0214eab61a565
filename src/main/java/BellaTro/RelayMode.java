/*
 * Relay counts as int constants; a board's kind is its number of relays.
 */
package BellaTro;

/**
 * The kinds of relay board that main and RelayBoard tell apart.
 */
final class RelayMode {
    public static final int FOUR_RELAY = 4;
    public static final int EIGHT_RELAY = 8;
    public static final int SIXTEEN_RELAY = 16;
}
