// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

public class IOHandler {
	public enum ConfigPropertyBool { AUTOCREATEINDIVIDUALS, KEEPGRAPHOBJECTIDENTIFIERS }
	public enum Format { COGXML }
}
