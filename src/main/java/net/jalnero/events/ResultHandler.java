package net.jalnero.events;

/**
 * 
 * Definition for handling text results.
 * 
 */
public interface ResultHandler extends org.c.a.a.b {
	/**
	 * The handler receives the source object itself, not a copy of its text.
	 */
	void handle(TextSource heldText);
}
