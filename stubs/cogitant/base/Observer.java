// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

public interface Observer {
	void message(ObserverMessage msg);
	boolean wantsMessage(ObserverMessage.Type type);
	void messageAttached();
	void messageDetached();
}
