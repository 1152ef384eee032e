/*
 * Checked exception carrying only a message, with no other behaviour.
 */
package fr.prineno.graphik.cogui.rdf;

public class WarningException extends Exception {
	private static final long serialVersionUID = 1L;
	public WarningException(String message) {
        super(message);
    }
}
