package app.engine;

import java.util.Vector;

/**
 * The layers of a scene, kept and drawn in ascending id order.
 */
public class SceneManager {

	private final Vector layers = new Vector();

	public synchronized void addLayer(Sprite layer) {
		int i = 0;
		while (i < layers.size() && ((Sprite) layers.elementAt(i)).id <= layer.id) {
			i++;
		}
		layers.insertElementAt(layer, i);
	}

	/**
	 * Drops the layer with this id; with release, a layer that holds resources frees them.
	 */
	public synchronized void removeLayer(int id, boolean release) {
		Sprite layer = getLayer(id, true);
		if (layer != null) {
			layers.removeElement(layer);
			if (release && layer instanceof Releasable) {
				((Releasable) layer).release();
			}
		}
	}

	/**
	 * The layer with id i, or the i-th layer in drawing order; null when there is none, as when a
	 * layer goes while the scene is drawn.
	 */
	public synchronized Sprite getLayer(int i, boolean byId) {
		if (!byId) {
			return i < layers.size() ? (Sprite) layers.elementAt(i) : null;
		}
		for (int j = 0; j < layers.size(); j++) {
			if (((Sprite) layers.elementAt(j)).id == i) {
				return (Sprite) layers.elementAt(j);
			}
		}
		return null;
	}

	public synchronized int getLayerCount() {
		return layers.size();
	}

	/** Gives a layer a new id and moves it to its place in the order. */
	public synchronized void setDepth(int id, int newId) {
		Sprite layer = getLayer(id, true);
		if (layer != null) {
			layers.removeElement(layer);
			layer.id = newId;
			addLayer(layer);
		}
	}

	/**
	 * Ends a frame. Layers spend their draws as they are drawn, so no frame state is left to
	 * advance.
	 */
	public void update() {
	}

	public synchronized void clear() {
		layers.removeAllElements();
	}

	/** Drops every layer for good. */
	public synchronized void destroy() {
		for (int i = 0; i < layers.size(); i++) {
			if (layers.elementAt(i) instanceof Releasable) {
				((Releasable) layers.elementAt(i)).release();
			}
		}
		clear();
	}
}
