/* Stand-in for the phone's JSR-184 (M3G) implementation: a scene graph node. */
package javax.microedition.m3g;

public abstract class Node extends Transformable {

	/** Set and cleared by Group. */
	Node parent;
	private boolean renderingEnabled = true;
	private boolean pickingEnabled = true;

	Node() {
	}

	public Node getParent() {
		return parent;
	}

	/**
	 * Sets transform to the transformation from this node's coordinates to the target's. Returns
	 * false, leaving transform as it was, if the two nodes are not in the same scene graph.
	 */
	public boolean getTransformTo(Node target, Transform transform) {
		if (target == null || transform == null) {
			throw new NullPointerException("target or transform is null");
		}
		Node common = null;
		for (Node a = this; a != null && common == null; a = a.parent) {
			for (Node b = target; b != null; b = b.parent) {
				if (a == b) {
					common = a;
					break;
				}
			}
		}
		if (common == null) {
			return false;
		}
		float[] up = transformTo(common);
		if (target != common) {
			float[] targetUp = target.transformTo(common);
			Transform.invert(targetUp);
			Transform.multiply(targetUp, up, up);
		}
		System.arraycopy(up, 0, transform.m, 0, 16);
		return true;
	}

	/** C(parent_k)…C(parent_1)·C(this), for the nodes from this one up to the ancestor, which is left out. */
	private float[] transformTo(Node ancestor) {
		Transform result = new Transform();
		Transform composite = new Transform();
		for (Node n = this; n != ancestor; n = n.parent) {
			n.getCompositeTransform(composite);
			Transform.multiply(composite.m, result.m, result.m);
		}
		return result.m;
	}

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	public void setPickingEnable(boolean enable) {
		pickingEnabled = enable;
	}

	/** Copies the transformation and the flags; the copy keeps no parent. */
	void copyNodeTo(Node copy) {
		copyTransformTo(copy);
		copy.renderingEnabled = renderingEnabled;
		copy.pickingEnabled = pickingEnabled;
	}
}
