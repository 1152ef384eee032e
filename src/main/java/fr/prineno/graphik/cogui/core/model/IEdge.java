/*
 * An edge given by the ids of its two ends.
 */
package fr.prineno.graphik.cogui.core.model;

public interface IEdge {

	String getSource();

	String getTarget();
}
