/*
 * Maps typed characters to Android key codes and Android key codes to Windows scan codes.
 * getKeycode gives the code of the key that produces a character, ignoring case and Shift: 'A' and
 * 'a' both give KEYCODE_A, and '!' gives KEYCODE_1. getScancode turns a key code into one of the
 * SC_ constants through a switch, returning SC_UNKNOWN for any code without a case. The two can be
 * chained: '!' yields KEYCODE_1 and then SC_1, which is 2, so the result carries no shift state.
 */
package com.drarovex.rubato.client.util;

import android.view.KeyEvent;

/** To help port android keys to Windows scancodes, in android PCoIP.
 */
public class RubatoKeyboardMappingUtility {

	/**
	 * Returned by getScancode when no case matches; -1 lies below every real code, so a miss can
	 * be told apart from a key.
	 */
	public static final int SC_UNKNOWN = -1;
	/**
	 * Main-block codes follow physical keyboard rows: Escape 1, the digit row 2 to 14, Tab and the
	 * Q row 15 to 28, the A row 30 to 41, the Z row 44 to 54.
	 */
	public static final int SC_ESC = 1;
	public static final int SC_1 = 2;
	public static final int SC_2 = 3;
	public static final int SC_3 = 4;
	public static final int SC_4 = 5;
	public static final int SC_5 = 6;
	public static final int SC_6 = 7;
	public static final int SC_7 = 8;
	public static final int SC_8 = 9;
	public static final int SC_9 = 10;
	/**
	 * Zero follows nine here, at 11, while Android's KEYCODE_0 comes before KEYCODE_1, so digits
	 * cannot be converted by a shared offset and each has its own case.
	 */
	public static final int SC_0 = 11;
	public static final int SC_MINUS = 12;
	public static final int SC_EQUALS = 13;
	public static final int SC_BACKSPACE = 14;
	public static final int SC_TAB = 15;
	/**
	 * Letters are numbered in row order, not alphabetically, so there is no arithmetic from letter
	 * to code; getScancode lists every letter.
	 */
	public static final int SC_Q = 16;
	public static final int SC_W = 17;
	public static final int SC_E = 18;
	public static final int SC_R = 19;
	public static final int SC_T = 20;
	public static final int SC_Y = 21;
	public static final int SC_U = 22;
	public static final int SC_I = 23;
	public static final int SC_O = 24;
	public static final int SC_P = 25;
	public static final int SC_BRACE_LEFT = 26;
	public static final int SC_BRACE_RIGHT = 27;
	public static final int SC_ENTER = 28;
	public static final int SC_CTRL_LEFT = 29;
	public static final int SC_A = 30;
	public static final int SC_S = 31;
	public static final int SC_D = 32;
	public static final int SC_F = 33;
	public static final int SC_G = 34;
	public static final int SC_H = 35;
	public static final int SC_J = 36;
	public static final int SC_K = 37;
	public static final int SC_L = 38;
	public static final int SC_SEMICOLON = 39;
	public static final int SC_APOSTROPHE = 40;
	/**
	 * getScancode returns this for KEYCODE_GRAVE, which getKeycode gives for '`' and '~'.
	 */
	public static final int SC_APOS_BACK = 41;
	public static final int SC_SHIFT_LEFT = 42;
	/**
	 * getScancode returns this for KEYCODE_BACKSLASH, which getKeycode gives for '\\' and '|'.
	 */
	public static final int SC_SLASH_BACK = 43;
	public static final int SC_Z = 44;
	public static final int SC_X = 45;
	public static final int SC_C = 46;
	public static final int SC_V = 47;
	public static final int SC_B = 48;
	public static final int SC_N = 49;
	public static final int SC_M = 50;
	public static final int SC_COMMA = 51;
	public static final int SC_DOT = 52;
	public static final int SC_SLASH = 53;
	public static final int SC_SHIFT_RIGHT = 54;
	public static final int SC_NUMPAD_PLUS = 78;
	public static final int SC_NUMPAD_MINUS = 74;
	public static final int SC_ALT_LEFT = 56;
	public static final int SC_SPACE = 57;
	public static final int SC_CAPS_LOCK = 58;
	public static final int SC_F1 = 59;
	public static final int SC_F2 = 60;
	public static final int SC_F3 = 61;
	public static final int SC_F4 = 62;
	public static final int SC_F5 = 63;
	public static final int SC_F6 = 64;
	public static final int SC_F7 = 65;
	public static final int SC_F8 = 66;
	public static final int SC_F9 = 67;
	public static final int SC_F10 = 68;
	public static final int SC_NUM_LOCK = 69;
	public static final int SC_SCROLL_LOCK = 70;
	public static final int SC_F11 = 87;
	public static final int SC_F12 = 88;
	/**
	 * The right Ctrl and Alt, navigation, Delete and left Windows codes lie above 255, from 285 to
	 * 347, outside the 1 to 88 range of the rest; they are returned as plain ints like the others.
	 */
	public static final int SC_CTRL_RIGHT = 285;
	public static final int SC_ALT_RIGHT = 312;
	public static final int SC_HOME = 327;
	public static final int SC_UP = 328;
	public static final int SC_PAGE_UP = 329;
	public static final int SC_LEFT = 331;
	public static final int SC_RIGHT = 333;
	public static final int SC_END = 335;
	public static final int SC_DOWN = 336;
	public static final int SC_PAGE_DOWN = 337;
	public static final int SC_DEL = 339;
	public static final int SC_WINDOWS_LEFT = 347;

	/**
	 * Returns 0, Android's KEYCODE_UNKNOWN, for any character without a branch, such as a newline
	 * or an accented letter; getScancode then turns that 0 into SC_UNKNOWN.
	 */
	public static int getKeycode(final char c) {
		int keycode = 0;

		// Digits and letters use offsets, relying on KEYCODE_0 to KEYCODE_9 and KEYCODE_A to
		// KEYCODE_Z each being consecutive: '7' gives '7' minus '0', which is 7, plus KEYCODE_0,
		// landing on KEYCODE_7.
		if (c >= '0' && c <= '9') {
			keycode = (int)c - (int)'0' + KeyEvent.KEYCODE_0;
		}
		else if (c >= 'a' && c <= 'z') {
			keycode = (int)c - (int)'a' + KeyEvent.KEYCODE_A;
		}
		else if (c >= 'A' && c <= 'Z') {
			// Upper-case letters give the same key as lower-case ones; the Shift needed to type
			// them is not encoded.
			keycode = (int)c - (int)'A' + KeyEvent.KEYCODE_A;
		}
		else if (c == ',' || c == '<') {
			// Each pair tested from here on is the unshifted and shifted character of one
			// US-layout key, and both give that key's code.
			keycode = KeyEvent.KEYCODE_COMMA;
		}
		else if (c == '.' || c == '>') {
			keycode = KeyEvent.KEYCODE_PERIOD;
		}
		else if (c == ' ') {
			keycode = KeyEvent.KEYCODE_SPACE;
		}
		else if (c == '{' || c == '[') {
			keycode = KeyEvent.KEYCODE_LEFT_BRACKET;
		}
		else if (c == '}' || c == ']') {
			keycode = KeyEvent.KEYCODE_RIGHT_BRACKET;
		}
		else if (c == '|' || c == '\\') {
			keycode = KeyEvent.KEYCODE_BACKSLASH;
		}
		else if (c == ':' || c == ';') {
			keycode = KeyEvent.KEYCODE_SEMICOLON;
		}
		else if (c == '"' || c == '\'') {
			keycode = KeyEvent.KEYCODE_APOSTROPHE;
		}
		else if (c == '?' || c == '/') {
			keycode = KeyEvent.KEYCODE_SLASH;
		}
		else if (c == '-' || c == '_') {
			keycode = KeyEvent.KEYCODE_MINUS;
		}
		else if (c == '=' || c == '+') {
			keycode = KeyEvent.KEYCODE_EQUALS;
		}
		else if (c == '\t') {
			keycode = KeyEvent.KEYCODE_TAB;
		}
		else if (c == '~' || c == '`') {
			keycode = KeyEvent.KEYCODE_GRAVE;
		}
		/// XXX - This is going to be horrible. But there is not a countable sequence here.
		else if (c == '!') {
			// Shifted digit-row symbols have no order that matches their digits, so each gets its
			// own branch, ending with ')' on the 0 key.
			keycode = KeyEvent.KEYCODE_1;
		}
		else if (c == '@') {
			keycode = KeyEvent.KEYCODE_2;
		}
		else if (c == '#') {
			keycode = KeyEvent.KEYCODE_3;
		}
		else if (c == '$') {
			keycode = KeyEvent.KEYCODE_4;
		}
		else if (c == '%') {
			keycode = KeyEvent.KEYCODE_5;
		}
		else if (c == '^') {
			keycode = KeyEvent.KEYCODE_6;
		}
		else if (c == '&') {
			keycode = KeyEvent.KEYCODE_7;
		}
		else if (c == '*') {
			keycode = KeyEvent.KEYCODE_8;
		}
		else if (c == '(') {
			keycode = KeyEvent.KEYCODE_9;
		}
		else if (c == ')') {
			keycode = KeyEvent.KEYCODE_0;
		}

		return keycode;
	}

	public static int getScancode(final int keycode) {
		int scancode = SC_UNKNOWN;

		// Keys with no case fall through to default and keep SC_UNKNOWN; examples are the numeric
		// keypad keys and the 0 that getKeycode returns.
		switch (keycode) {
		case KeyEvent.KEYCODE_1:
			scancode = SC_1;
			break;
		case KeyEvent.KEYCODE_2:
			scancode = SC_2;
			break;
		case KeyEvent.KEYCODE_3:
			scancode = SC_3;
			break;
		case KeyEvent.KEYCODE_4:
			scancode = SC_4;
			break;
		case KeyEvent.KEYCODE_5:
			scancode = SC_5;
			break;
		case KeyEvent.KEYCODE_6:
			scancode = SC_6;
			break;
		case KeyEvent.KEYCODE_7:
			scancode = SC_7;
			break;
		case KeyEvent.KEYCODE_8:
			scancode = SC_8;
			break;
		case KeyEvent.KEYCODE_9:
			scancode = SC_9;
			break;
		case KeyEvent.KEYCODE_0:
			scancode = SC_0;
			break;
		case KeyEvent.KEYCODE_MINUS:
			scancode = SC_MINUS;
			break;
		case KeyEvent.KEYCODE_EQUALS:
			scancode = SC_EQUALS;
			break;
		// KEYCODE_DEL is Android's backspace, so it maps to SC_BACKSPACE; forward delete is
		// handled separately as KEYCODE_FORWARD_DEL.
		case KeyEvent.KEYCODE_DEL:
			scancode = SC_BACKSPACE;
			break;
		case KeyEvent.KEYCODE_TAB:
			scancode = SC_TAB;
			break;
		case KeyEvent.KEYCODE_Q:
			scancode = SC_Q;
			break;
		case KeyEvent.KEYCODE_W:
			scancode = SC_W;
			break;
		case KeyEvent.KEYCODE_E:
			scancode = SC_E;
			break;
		case KeyEvent.KEYCODE_R:
			scancode = SC_R;
			break;
		case KeyEvent.KEYCODE_T:
			scancode = SC_T;
			break;
		case KeyEvent.KEYCODE_Y:
			scancode = SC_Y;
			break;
		case KeyEvent.KEYCODE_U:
			scancode = SC_U;
			break;
		case KeyEvent.KEYCODE_I:
			scancode = SC_I;
			break;
		case KeyEvent.KEYCODE_O:
			scancode = SC_O;
			break;
		case KeyEvent.KEYCODE_P:
			scancode = SC_P;
			break;
		case KeyEvent.KEYCODE_LEFT_BRACKET:
			scancode = SC_BRACE_LEFT;
			break;
		case KeyEvent.KEYCODE_RIGHT_BRACKET:
			scancode = SC_BRACE_RIGHT;
			break;
		// Enter has a scan code here, but getKeycode has no branch for a newline, so only a
		// KEYCODE_ENTER key code, not a character, reaches this case.
		case KeyEvent.KEYCODE_ENTER:
			scancode = SC_ENTER;
			break;
		case KeyEvent.KEYCODE_CTRL_LEFT:
			scancode = SC_CTRL_LEFT;
			break;
		case KeyEvent.KEYCODE_A:
			scancode = SC_A;
			break;
		case KeyEvent.KEYCODE_S:
			scancode = SC_S;
			break;
		case KeyEvent.KEYCODE_D:
			scancode = SC_D;
			break;
		case KeyEvent.KEYCODE_F:
			scancode = SC_F;
			break;
		case KeyEvent.KEYCODE_G:
			scancode = SC_G;
			break;
		case KeyEvent.KEYCODE_H:
			scancode = SC_H;
			break;
		case KeyEvent.KEYCODE_J:
			scancode = SC_J;
			break;
		case KeyEvent.KEYCODE_K:
			scancode = SC_K;
			break;
		case KeyEvent.KEYCODE_L:
			scancode = SC_L;
			break;
		case KeyEvent.KEYCODE_SEMICOLON:
			scancode = SC_SEMICOLON;
			break;
		case KeyEvent.KEYCODE_APOSTROPHE:
			scancode = SC_APOSTROPHE;
			break;
		case KeyEvent.KEYCODE_GRAVE:
			scancode = SC_APOS_BACK;
			break;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
			scancode = SC_SHIFT_LEFT;
			break;
		case KeyEvent.KEYCODE_BACKSLASH:
			scancode = SC_SLASH_BACK;
			break;
		case KeyEvent.KEYCODE_Z:
			scancode = SC_Z;
			break;
		case KeyEvent.KEYCODE_X:
			scancode = SC_X;
			break;
		case KeyEvent.KEYCODE_C:
			scancode = SC_C;
			break;
		case KeyEvent.KEYCODE_V:
			scancode = SC_V;
			break;
		case KeyEvent.KEYCODE_B:
			scancode = SC_B;
			break;
		case KeyEvent.KEYCODE_N:
			scancode = SC_N;
			break;
		case KeyEvent.KEYCODE_M:
			scancode = SC_M;
			break;
		case KeyEvent.KEYCODE_COMMA:
			scancode = SC_COMMA;
			break;
		case KeyEvent.KEYCODE_PERIOD:
			scancode = SC_DOT;
			break;
		case KeyEvent.KEYCODE_SLASH:
			scancode = SC_SLASH;
			break;
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			scancode = SC_SHIFT_RIGHT;
			break;
		case KeyEvent.KEYCODE_ALT_LEFT:
			scancode = SC_ALT_LEFT;
			break;
		case KeyEvent.KEYCODE_SPACE:
			scancode = SC_SPACE;
			break;
		case KeyEvent.KEYCODE_ESCAPE:
			scancode = SC_ESC;
			break;
		case KeyEvent.KEYCODE_F1:
			scancode = SC_F1;
			break;
		case KeyEvent.KEYCODE_F2:
			scancode = SC_F2;
			break;
		case KeyEvent.KEYCODE_F3:
			scancode = SC_F3;
			break;
		case KeyEvent.KEYCODE_F4:
			scancode = SC_F4;
			break;
		case KeyEvent.KEYCODE_F5:
			scancode = SC_F5;
			break;
		case KeyEvent.KEYCODE_F6:
			scancode = SC_F6;
			break;
		case KeyEvent.KEYCODE_F7:
			scancode = SC_F7;
			break;
		case KeyEvent.KEYCODE_F8:
			scancode = SC_F8;
			break;
		case KeyEvent.KEYCODE_F9:
			scancode = SC_F9;
			break;
		case KeyEvent.KEYCODE_F10:
			scancode = SC_F10;
			break;
		case KeyEvent.KEYCODE_F11:
			scancode = SC_F11;
			break;
		case KeyEvent.KEYCODE_F12:
			scancode = SC_F12;
			break;
		// The D-pad directions are mapped to the arrow-key scan codes.
		case KeyEvent.KEYCODE_DPAD_UP:
			scancode = SC_UP;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			scancode = SC_DOWN;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			scancode = SC_LEFT;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			scancode = SC_RIGHT;
			break;
		case KeyEvent.KEYCODE_CTRL_RIGHT:
			scancode = SC_CTRL_RIGHT;
			break;
		case KeyEvent.KEYCODE_ALT_RIGHT:
			scancode = SC_ALT_RIGHT;
			break;
		// Both the meta key and KEYCODE_WINDOW give the left Windows code; no case produces a
		// right-hand counterpart.
		case KeyEvent.KEYCODE_META_LEFT:
		case KeyEvent.KEYCODE_WINDOW:
			scancode = SC_WINDOWS_LEFT;
			break;
		case KeyEvent.KEYCODE_CAPS_LOCK:
			scancode = SC_CAPS_LOCK;
			break;
		// Forward delete gets SC_DEL, which is distinct from the SC_BACKSPACE used for
		// KEYCODE_DEL.
		case KeyEvent.KEYCODE_FORWARD_DEL:
			scancode = SC_DEL;
			break;
		case KeyEvent.KEYCODE_PAGE_UP:
			scancode = SC_PAGE_UP;
			break;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			scancode = SC_PAGE_DOWN;
			break;
		case KeyEvent.KEYCODE_MOVE_HOME:
			scancode = SC_HOME;
			break;
		case KeyEvent.KEYCODE_MOVE_END:
			scancode = SC_END;
			break;
		// The empty default leaves scancode at its SC_UNKNOWN starting value.
		default:
		}

		return scancode;
	}
}
