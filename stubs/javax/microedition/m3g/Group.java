/* Stand-in for the phone's JSR-184 (M3G) implementation: a node holding child nodes. */
package javax.microedition.m3g;

import java.util.ArrayList;

public class Group extends Node {

	private final ArrayList<Node> children = new ArrayList<Node>();

	public Group() {
	}

	/**
	 * Throws IllegalArgumentException if the child is this group, a World, already has a parent
	 * or is an ancestor of this group.
	 */
	public void addChild(Node child) {
		if (child == null) {
			throw new NullPointerException("child is null");
		}
		if (child instanceof World) {
			throw new IllegalArgumentException("a World cannot be a child");
		}
		if (child.parent != null) {
			throw new IllegalArgumentException("the child already has a parent");
		}
		for (Node n = this; n != null; n = n.parent) {
			if (n == child) {
				throw new IllegalArgumentException("the child is this group or one of its ancestors");
			}
		}
		children.add(child);
		child.parent = this;
	}

	/** Does nothing for null or for a node that is not a child of this group. */
	public void removeChild(Node child) {
		if (child != null && child.parent == this) {
			children.remove(child);
			child.parent = null;
		}
	}

	public int getChildCount() {
		return children.size();
	}

	public Node getChild(int index) {
		if (index < 0 || index >= children.size()) {
			throw new IndexOutOfBoundsException("no child " + index);
		}
		return children.get(index);
	}

	Object3D findReachable(int userID) {
		for (Node child : children) {
			Object3D found = child.find(userID);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Copies the node values and adds a duplicate of each child. */
	Object3D copy() {
		Group copy = new Group();
		copyNodeTo(copy);
		for (Node child : children) {
			copy.addChild((Node) child.duplicate());
		}
		return copy;
	}
}
