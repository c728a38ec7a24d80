/*
 * Builds a reversal request from an editor control and runs it against a connection. createNode
 * copies the control's selection, type and default code feature, takes the input when the control
 * is a Viewer, and stores the reverse engine, connection, target node and incremental options.
 * performReverse and doReverse both set the progress monitor first. They then resolve the
 * selection through getUserSelectedNodeArray, which may prune the viewer's input tree in place,
 * and hand the nodes to ReverseUtil. ReverseJob instances stay in the shared static MANAGER from
 * startJob to stopJob, so its isEmpty tells whether any job is still registered.
 */
package com.zenriza.jdbc;

import com.zenriza.addons.Messages;
import com.zenriza.md.ui.editor.ui.MdControl;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.ReverseUtil;
import com.stambia.md.custom.exception.ReverseException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.Viewer;

public class MdReverserNode {
	
	/**
	 * The job name is the message prefix followed by the node name, or by an empty string when the
	 * node or its name is null. Calls to startJob must be paired with stopJob, or MANAGER stays
	 * non-empty.
	 */
	public static abstract class ReverseJob extends Job{
		public ReverseJob(MdNode nodeToReverse) {
			super(Messages.MdReverserNode_0+(nodeToReverse!=null && nodeToReverse.getName()!=null ? nodeToReverse.getName():"")); //$NON-NLS-1$
		}
		public void startJob(){
			MANAGER.add(this);
		}
		
		protected void stopJob(){
			MANAGER.remove(this);
		}
	}
	
	public static class ReverseJobManager{
		
		/**
		 * Synchronized so jobs on different threads can add and remove concurrently; remove drops
		 * one matching entry, so a job added twice must be removed twice.
		 */
		private List<ReverseJob> runnings = Collections.synchronizedList(new ArrayList<ReverseJob>());
		public void add(ReverseJob j){
			runnings.add(j);
		}
		public void remove(ReverseJob j){
			runnings.remove(j);
		}
		
		public boolean isEmpty(){
			return runnings.isEmpty();
		}
	}
	
	public final static ReverseJobManager MANAGER = new ReverseJobManager();
	
	
	public final static int STRING_COMBO_TYPE = 1;
	public final static int REF_COMBO_TYPE = 2;
	public final static int REF_TREE_TYPE = 3;
	public final static int STRING_TYPE = 4;

	private Object selection;
	private int type;
	private String codeFeature;
	private Object input;
	private MdReverse reverse;
	private Connection connection;
	private MdNode node;
	private Map<String,Boolean> incrementalDelete;
	private Map<String,IncrementalReverser.IReverseMatchingStrategy> reverseMode;

	/**
	 * The input is read only when the control wraps a Viewer; otherwise it stays null, and a list
	 * selection then resolves to null, so neither reverse path calls ReverseUtil.
	 */
	public static MdReverserNode createNode(MdControl control, MdReverse reverse,
			Connection connection, MdNode mdNode, Map<String,Boolean> incrementalDelete, Map<String,IncrementalReverser.IReverseMatchingStrategy> reverseMode) {
		Object input = null;
		if (control.getControl() instanceof Viewer){
			input = ((Viewer)control.getControl()).getInput();
		}
		MdReverserNode reverserNode = new MdReverserNode(control.getSelection(), control.getType(), control.getDefCodeFeature(),input);
		reverserNode.reverse = reverse;
		reverserNode.connection = connection;
		reverserNode.node = mdNode;
		reverserNode.incrementalDelete = incrementalDelete;
		reverserNode.reverseMode= reverseMode;
		return reverserNode;
	}

	private MdReverserNode(Object selection, int type, String codeFeature, Object input) {
		this.selection = selection;
		this.type = type;
		this.codeFeature = codeFeature;
		this.input = input;
	}
	
	protected Object getSelection() {
		return selection;
	}
	
	protected Object getInput(){
		return input;
	}
	
	protected int getType() {
		return type;
	}
	
	protected String getCodeFeature() {
		return codeFeature;
	}
		
	/**
	 * The overloads pass null for the incremental-delete and reverse-mode maps they are not given.
	 */
	protected void reverse(MdReverse reverse,  Object connection, MdNode parent) throws ReverseException {
		reverse(reverse, connection, parent, null);
	}
	
	protected void reverse(MdReverse reverse,  Object connection, MdNode parent, Map<String,Boolean> incrementalDelete) throws ReverseException {
		reverse(reverse, connection, parent, incrementalDelete, null);
	}
	/**
	 * Sets the monitor before reversing into the stored node; a null reverse fails here with a
	 * NullPointerException.
	 */
	public void performReverse(IProgressMonitor monitor) throws ReverseException{
		reverse.setProgressMonitor(monitor);
		reverse(reverse, connection, node,incrementalDelete,reverseMode);
	}
	
	/**
	 * Returns null when the selection resolves to null, and otherwise the list that
	 * ReverseUtil.doReverse produces.
	 */
	public List<MdNode> doReverse(IProgressMonitor monitor) throws ReverseException{
		reverse.setProgressMonitor(monitor);
		List<MdNode> list = null;
		Object [] selectedNodes = getUserSelectedNodeArray();
		if (selectedNodes != null){
			list = ReverseUtil.doReverse(reverse, connection, selectedNodes);
		}
		return list;
	}
	

	
	protected void reverse(MdReverse reverse,  Object connection, MdNode parent, Map<String,Boolean> incrementalDelete, Map<String,IncrementalReverser.IReverseMatchingStrategy> reverseMode) throws ReverseException {
		Object [] selectedNodes = getUserSelectedNodeArray();
		if (selectedNodes != null){
			ReverseUtil.incrementalReverse(parent, reverse, connection, selectedNodes,incrementalDelete,reverseMode);
		}
	}

	/**
	 * Example: input roots [A, C], where A holds B1 and B2, and selection [A, B1]. A is selected,
	 * so B2, which is not selected, is marked; C is marked as an unselected root. Removal drops C
	 * from the roots and B2 from A's node list, leaving [A] with only B1 below it. The viewer
	 * input and model tree themselves are changed. A non-list selection is wrapped as a single
	 * element.
	 */
	private Object[] getUserSelectedNodeArray() {
		Object [] selectedNodes = new Object[]{};
		Object object = getSelection();
		if (object instanceof List){
			// Nodes are collected first and removed after the walk, so the eAllContents iterator
			// is not modified while it iterates.
			List<MdNode> toRemove = new ArrayList<MdNode>();
			List<MdNode> roots = (List)getInput();
			if (roots != null){
				for (MdNode root:roots){
					if (((List)object).contains(root)){
						// keep the area and clean childs
						TreeIterator iterator = root.eAllContents();
						while (iterator.hasNext()){
							EObject child = (EObject)iterator.next();
							if (child instanceof MdNode){
								if (!((List)object).contains(child)){
									toRemove.add((MdNode)child);
								}
							}
							
						}
					} else {
						toRemove.add(root);
					}
				}
				for (MdNode node:toRemove){
					// remove returns false for nested nodes, which are then detached from their
					// container's node list instead.
					if (!roots.remove(node)){
						((MdNode) node.eContainer()).getNode().remove(node);
					}
				}
				selectedNodes = roots.toArray();
			} else {
				selectedNodes = null;
			}
		}else{
			selectedNodes = new Object[1];
			selectedNodes[0] = getSelection();
		}
		return selectedNodes;
	}


	public MdReverse getReverse() {
		return reverse;
	}

}
