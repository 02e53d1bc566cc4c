package app.engine;

/**
 * A layer that holds resources of its own: the scene calls release() when it drops the layer for
 * good.
 */
public interface Releasable {

	abstract public void release();

}
