package com.drarovex.rubato.client.insession;

/**
 * Use this to communicate an exception when connecting to or working within a session.
 *
 */
@SuppressWarnings("serial")
public class RubatoInSessionException extends Exception {
}
