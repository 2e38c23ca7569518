/*
 * An empty marker interface that each of the other ICore interfaces here extends, so all of them
 * share one base type.
 */
package general;

public interface ICoreModule {
}
