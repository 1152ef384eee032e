package fr.prineno.graphik.cogui.core.model;

import java.awt.Point;

/**
 * Base of every identified object: an id, a list of types and a drawing position. A negative
 * coordinate means the object has no position.
 */
public class CgObject {

	protected String id;

	/**
	 * Never null: setType turns null into an empty array.
	 */
	protected String[] type = new String[0];

	protected Point position = new Point(-1, -1);

	public CgObject(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return id;
	}

	/**
	 * Returns the array itself, so writing into it changes this object.
	 */
	public String[] getType() {
		return type;
	}

	public void setType(String type) {
		this.type = new String[] { type };
	}

	public void setType(String[] type) {
		this.type = (type == null) ? new String[0] : type;
	}

	/**
	 * A type already present is ignored; new types go at the end, keeping their order.
	 */
	public void addType(String t) {
		for (String s : type)
			if (s.equals(t))
				return;
		String[] types = new String[type.length + 1];
		System.arraycopy(type, 0, types, 0, type.length);
		types[type.length] = t;
		type = types;
	}

	public Point getPosition() {
		return position;
	}

	public void setPosition(Point p) {
		// null means no position, stored as (-1, -1).
		this.position = (p == null) ? new Point(-1, -1) : p;
	}

	public void setPosition(int x, int y) {
		this.position = new Point(x, y);
	}
}
