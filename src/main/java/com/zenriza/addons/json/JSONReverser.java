/*
 * Reverses a JSON document into a metadata tree: reverse gives JSONReverserUtils a handler whose
 * callbacks create object, array and value nodes and descend into them, while handleEndElement
 * climbs back to the container. Children with the same name and kind are merged, so array items of
 * one kind share a single item node and the tree describes the shape of all items rather than each
 * instance. Null values become placeholder nodes that a later non-null value of another kind
 * replaces in place. setParentNode must be called before reverse, because the first node is
 * attached through the parent.
 */
package com.zenriza.addons.json;

import com.stambia.md.Attribute;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.util.MdFactoryHelper;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashSet;

/**
 * Builds an MdNode tree from JSON events. current, root and openNodes carry state between handler
 * callbacks, and openNodes counts open nodes.
 */
public class JSONReverser {
	MdNode current = null;
	MdNode root = null;
	MdNode parent = null;
	int openNodes=0;

	public MdNode reverse(InputStream is , String encoding) throws Exception {
		
		JSONReverserUtils.ReverseHandler handler = new JSONReverserUtils.ReverseHandler() {
			HashSet<MdNode> nullNodes = new HashSet<MdNode>();
			// Attaches node under current, or makes it the root when there is no current node,
			// then descends into the resulting node and returns whether an existing slot was
			// reused; a second top-level node is rejected once a root exists.
			private boolean addNode(MdNode node, String name, boolean nullValue)
					throws Exception {
				node.setName(name);
				if (current == null) {
					if (root != null) {
						throw new Exception("Error root already exists");
					} else {
						openNodes++;
						// The root gets the parent as substitute container, or the parent's own
						// container when the parent has one.
						if (parent.eContainer() == null) {
							node.setSubstituteContainer(parent);
						} else {
							node.setSubstituteContainer(parent.eContainer());
						}
						current = node;
						root = current;
						return false;
					}
				}
				boolean exists = false;
				MdNode nullChildToReplace = null;
				// Among children with the same name, a null value reuses the first one whatever
				// its kind, otherwise a child of the same defType is reused, and a child of
				// another kind is replaced only if it is a recorded null placeholder; with no such
				// child a new sibling is added.
				for (MdNode child : current.getNode()) {
					// Check if node already exists
					if (child.getName().equals(name)) {
						if (nullValue) {
							exists = true;
							node = child;
							break;
						}
						if (node.getDefType().equals(child.getDefType())) {
							exists = true;
							node = child;
							break;
						} else {
							if (nullNodes.contains(child)) {
								exists = true;
								nullChildToReplace = child;
								break;
							}
						}
					}
				}
				if (!exists) {
					// Positions are 1-based: a node added to a parent with two children gets
					// position 3.
					node.setPosition(BigInteger.valueOf(current.getNode()
							.size() + 1));
					current.getNode().add(node);
					if (nullValue)
						nullNodes.add(node);
				} else {
					// For [null, {}] the first item is a null placeholder; the object item has
					// another defType, so it takes the placeholder's position and list slot and
					// the placeholder leaves nullNodes.
					if(!nullValue && nullChildToReplace!=null){
						node.setPosition(nullChildToReplace.getPosition());
						int index = current.getNode().indexOf(nullChildToReplace);
						current.getNode().set(index, node);
						nullNodes.remove(nullChildToReplace);
					}
				}
				current = node;
				openNodes++;
				return exists;
			}

			@Override
			public boolean handleStartValue(String name, String type,
					int position) throws Exception {
				MdNode node = null;
				if (current == null) {
					node = MdFactoryHelper
							.createMdNode("com.stambia.json.rootValue");

				} else {
					node = MdFactoryHelper
							.createMdNode("com.stambia.json.value");

				}
				boolean reused = addNode(node, name, false);
				// After addNode, current is the node just entered, either the new one or the
				// reused child.
				Attribute att = current.getAttributeByShortCode("type");
				// Equivalent to !reused || att == null. New nodes always get the type, while a reused
				// node keeps the type it first received.
				if ((reused && att == null) || !reused) {
					if (att == null) {
						att = MdFactory.eINSTANCE.createAttribute();
						att.setDefType(node.getDefType() + ".type");
						node.getAttribute().add(att);
					}
					att.setValue(type);
				}
				return reused;
			}
			
			@Override
			public boolean handleNullValue(String name, String type,
					int position) throws Exception {
				MdNode node = null;
				if (current == null) {
					node = MdFactoryHelper
							.createMdNode("com.stambia.json.rootValue");

				} else {
					node = MdFactoryHelper
							.createMdNode("com.stambia.json.value");

				}
				// Null values reach only this handler, not handleStartValue, and a reused node
				// keeps the type it already has.
				boolean reused = addNode(node, name, true);
				Attribute att = current.getAttributeByShortCode("type");
				if ((reused && att == null) || !reused) {
					if (att == null) {
						att = MdFactory.eINSTANCE.createAttribute();
						att.setDefType(node.getDefType() + ".type");
						node.getAttribute().add(att);
					}
					att.setValue(type);
				}
				return reused;
			}

			@Override
			public boolean handleStartObject(String name, int position)
					throws Exception {
				MdNode node = null;
				if (current == null) {
					node = MdFactoryHelper
							.createMdNode("com.stambia.json.rootObject");

				} else {
					node = MdFactoryHelper
							.createMdNode("com.stambia.json.object");

				}
				return addNode(node, name, false);
			}

			@Override
			public boolean handleStartArray(String name, int position)
					throws Exception {
				MdNode node = null;
				if (current == null) {
					node = MdFactoryHelper
							.createMdNode("com.stambia.json.rootArray");

				} else {
					node = MdFactoryHelper
							.createMdNode("com.stambia.json.array");
				}
				return addNode(node, name, false);
			}

			@Override
			public void handleEndElement(String name) throws Exception {
				if (current != null) {
					if (current.getName().equals(name)) {
						openNodes--;
						// Moving to the container means the next sibling is added to the same
						// parent.
						current = (MdNode)current.eContainer();
					} else {
						// The name must match the node being closed, which catches unbalanced
						// events.
						throw new Exception("close element: " + name
								+ " doesn't match to current: "
								+ current.getName());
					}
				} else {
					throw new Exception("There is no node to close");
				}
			}
		};

		JSONReverserUtils.reverseWithData(is, encoding, handler);
		return root;
	}

	/**
	 * Must be set before reverse; addNode dereferences it when attaching the root.
	 */
	public void setParentNode(MdNode node) {
		parent = node;

	}

}
