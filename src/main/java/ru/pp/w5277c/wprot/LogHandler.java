/*
 * Writes log lines to standard output with a PANIC or ERROR prefix; for an exception, the stack
 * trace follows the prefix.
 */
package ru.pp.w5277c.wprot;

/**
 * The log that links write to: each line is printed tagged with its level. A caller passes null
 * instead of a LogHandler for no log.
 */
public class LogHandler {
	public void panic(String _text) {
		System.out.println("PANIC "+_text);
	}
	
	public void error(String _text) {
		System.out.println("ERROR "+_text);
	}
	
	public void error(Exception _ex) {
		System.out.print("ERROR ");
		_ex.printStackTrace(System.out);
	}
}
