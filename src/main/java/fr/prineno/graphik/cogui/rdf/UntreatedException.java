/*
 * Checked exception carrying only a message; adds nothing to Exception.
 */
package fr.prineno.graphik.cogui.rdf;

public class UntreatedException extends Exception {
	private static final long serialVersionUID = 1L;
	public UntreatedException(String message) {
        super(message);
    }
}
