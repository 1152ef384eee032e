package fr.prineno.graphik.cogui.core.model;

/**
 * A BeanShell script of the knowledge base; set may be null.
 */
public class Script {

	protected String id;
	protected String name;
	protected String set;
	protected String text;

	/**
	 * Stores the four values as given; none of them is checked for null or empty.
	 */
	public Script(String id, String name, String set, String text) {
		this.id = id;
		this.name = name;
		this.set = set;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSet() {
		return set;
	}

	public String getText() {
		return text;
	}
}
