// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.jni;

public class Environment extends cogitant.base.Environment {
}
