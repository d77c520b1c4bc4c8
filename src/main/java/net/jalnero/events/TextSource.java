package net.jalnero.events;

/**
 * 
 * Interface for objects which have text
 * that can be handled by the ResultHandler interface's
 * handle method.
 * 
 */
public interface TextSource {
	/**
	 * The buffer is mutable, so changes made by a handler can be seen by the source.
	 */
	StringBuffer getText();
}
