// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

/** A concept type, relation type or individual marker of the support. */
public class SupportObject {
	final String id;
	private final String label;

	SupportObject(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public String identifier() {
		return id;
	}

	public String label() {
		return label;
	}
}
