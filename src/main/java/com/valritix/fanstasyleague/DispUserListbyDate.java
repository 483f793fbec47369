package com.valritix.fanstasyleague;

/**
 * Lists one date's standings rows, given in the String[] extra "string-array".
 */
public class DispUserListbyDate extends DisplaySelectedPlayers {
}
