/*
 * Edits a function library node in a one-page wizard, where the user sets the library prefix and
 * keeps a list of signatures such as f($a,$b), and on finish merges a rebuilt copy of the node
 * back into the model. addPages builds the page and then calls init, which fills the shared
 * signatures list from the node's function children. The page's listeners validate the prefix and
 * signature text and report through the shared State, which sets the page error message, enables
 * the add button and refreshes the wizard buttons. performFinish matches signatures to existing
 * functions by name and parameter count, copies or creates nodes, and hands the result to
 * IncrementalReverser.
 */
package com.zenriza.addons.udf;

import com.zenriza.addons.Messages;
import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.zenriza.ui.custom.out.Activator;
import com.semarchy.xdi.designer.core.models.IndyXMLResource;
import com.semarchy.xdi.designer.core.services.IRegistryService;
import com.semarchy.xdi.designer.core.services.registry.UDF;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.Attribute;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.util.MdFactoryHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.statushandlers.StatusManager;

public class UDFCreationWizard extends MdWizard {

	/**
	 * Created once when the class loads and shared by every instance of this wizard.
	 */
	public static Image delIcon = Activator.imageDescriptorFromPlugin(
			"org.eclipse.ui", "/icons/full/obj16/delete_obj.png").createImage();
	
	public static Image addIcon = Activator.imageDescriptorFromPlugin(
			"org.eclipse.ui", "/icons/full/obj16/add_obj.png").createImage();
	
	
	/**
	 * Shared validation state for the page; errorSignature alone gates the add button, while the
	 * two message fields only decide which error text is shown.
	 */
	private class State {
		String prefixError = null;
		String signatureError = null;
		/**
		 * Starts true so the add button stays disabled until a signature passes both checks.
		 */
		boolean errorSignature = true;
		
		void updateError() {
			// validatePrefix already calls this from createControl before the add tool item
			// exists, so add can still be null here.
			if ( add != null ) {
				add.setEnabled(!errorSignature);
			}

			// A prefix error outranks a signature error, so only one message shows at a time.
			if (prefixError != null) {
				((WizardPage) getPages()[0]).setErrorMessage( prefixError );
			} else if ( signatureError!=null) {
				((WizardPage) getPages()[0]).setErrorMessage( signatureError );
			} else {
				((WizardPage) getPages()[0]).setErrorMessage( null );
			}
			// Makes the container ask isPageComplete again, so Finish follows prefixError.
			getContainer().updateButtons();
		}

		
	}
	State state = new State();
	Text signatureText;
	Text prefix;
	TableViewer viewer;
	ToolItem add, del;
	/**
	 * Assigned by init before the page control is built; the viewer uses this same list as input,
	 * so every add or remove must be followed by a refresh.
	 */
	List<String> signatures;
	
	@Override
	public void addPages() {
		super.addPages();
		
		WizardPage page = new WizardPage( Messages.UDFCreationWizard_4, Messages.UDFCreationWizard_5,null ) 
		{
			// Requires an identifier followed by a parenthesised part, and then each
			// comma-separated part between the first "(" and first ")" must be blank or a
			// $-prefixed identifier: "f($a, $b)" and "f()" pass, "f(a)" and "1f($a)" fail.
			final boolean validateSyntax( String text ) {
				if ( text.matches("[_A-Za-z][_A-Za-z0-9]*\\(.*\\)") ) {
					String s = text.substring(text.indexOf("(")+1, text.indexOf(")"));

					for (String p : s.split(",")) {
						if ( !p.trim().isEmpty() && !p.trim().matches( "\\$[_A-Za-z][_A-Za-z0-9]*")) {
							return false;
						}
					}
					
					return true;
				}
				
				return false;
			}
			
			// A blank prefix returns before any registry lookup; otherwise the UDF registry is
			// searched for keys whose prefix equals the text as typed.
			final void validatePrefix() {
				String p = prefix.getText();
				
				if (  p.trim().isEmpty() ) {
					state.prefixError = Messages.UDFCreationWizard_11;
					state.updateError();
					return;
				}
				state.prefixError = null;
				
				IRegistryService.IRegistry<UDF> reg = E4InjectorHelper.getService(IRegistryService.class).getRegistry(UDF.class);
				
				List<UDF> l = reg.find(new IRegistryService.IRegistryMatcher() {
					
					@Override
					public boolean match(Object o) {
						if ( o instanceof UDF.UDFKey ) {
							return  ((UDF.UDFKey)o).getPrefix().equals(p);
						}
						return false;
					}
				});
				
				MdNode node = getNode();
				String fileId = ((IndyXMLResource) node.eResource()).getId();
				// Registry entries from this node's own resource file are allowed, so reopening a
				// library keeps its prefix; any entry from another file marks the prefix as in
				// use.
				for ( UDF u : l ) {
					if ( !u.getRegistrationKey().getProviderFileID().equals(fileId) ) {
						state.prefixError = Messages.UDFCreationWizard_12;
					}
				}
				
				state.updateError();
			}
			
			// Only the prefix blocks Finish; signature errors merely disable add.
			@Override
			public boolean isPageComplete() {
				if ( state.prefixError == null ) {
					return true;
				}
				return false;
			}
			
			@Override
			public void createControl(Composite parent) {
				ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
				
				Composite main = new Composite ( scrolled, SWT.NONE);
				main.setLayout( new GridLayout() );
				
				ScrolledCompositeWizardHelper.adaptToContent(scrolled, main);
				
				setControl(scrolled);
				
				Composite prefixC = new Composite ( main, SWT.NONE);
				prefixC.setLayout( new GridLayout( 2, false ) );
				prefixC.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false ) );
				
				Label label = new Label ( prefixC, SWT.NONE);
				label.setText( Messages.UDFCreationWizard_13 );
				
				prefix = new Text ( prefixC, SWT.BORDER);
				prefix.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false ) );
				prefix.addModifyListener( new ModifyListener() {
					
					@Override
					public void modifyText(ModifyEvent e) {
						
						//Do not allow prefix to be empty or already in use in another repository library
						validatePrefix();
					}
				});
				

				MdNode node = getNode();
				// A saved prefix is set after the modify listener is registered, so it is
				// validated at once; a library without one is validated here.
				String savedPrefix = node.getAttributeValueByShortCode("prefix");
				if ( savedPrefix != null ) {
					prefix.setText( savedPrefix );
				}
				validatePrefix();
				
				GridData gd = null;
				
				Group helper = new Group ( main, SWT.NONE);
				helper.setText( Messages.UDFCreationWizard_15 );
				helper.setLayout( new GridLayout(2,false) );
				helper.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 2, 1 )  );
				((GridLayout)helper.getLayout()).marginWidth=0;
				((GridLayout)helper.getLayout()).marginHeight=0;
				
				Composite left = new Composite ( helper, SWT.NONE); 
				left.setLayout( new GridLayout( 2, false ) );
				left.setLayoutData( gd = new GridData ( SWT.FILL, SWT.FILL, true, true ) );
				gd.widthHint = 150;
				

				label = new Label ( left,SWT.NONE);
				label.setText( Messages.UDFCreationWizard_16 );
				label.setLayoutData( new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2,1) );
				
				signatureText = new Text ( left, SWT.BORDER | SWT.WRAP );
				// Enter and line feed are swallowed so the wrapped signature field never holds a
				// line break.
				signatureText.addKeyListener(new KeyListener() {
					
					@Override
					public void keyReleased(KeyEvent e) {
					}
					
					@Override
					public void keyPressed(KeyEvent e) {
						if ( e.keyCode == SWT.CR || e.keyCode == SWT.LF ) {
							e.doit = false;
						}
					}
				});
				signatureText.setLayoutData( new GridData(SWT.FILL, SWT.BEGINNING, true, false) );
				signatureText.addModifyListener( new ModifyListener() {
					
					@Override
					public void modifyText(ModifyEvent e) {
						// Blank text shows no message but still disables add.
						if ( signatureText.getText().trim().isEmpty() ) {
							state.signatureError = null;
							state.errorSignature = true;
							state.updateError();
						} else {
						
							if ( !validateSyntax(signatureText.getText() ) ) {
								state.errorSignature = true;
								state.signatureError = Messages.UDFCreationWizard_17;
							} else {
								state.errorSignature = false;
							}
							
							// The duplicate check runs even when the syntax is invalid. It may
							// replace the syntax message; a duplicate disables add too, and
							// errorSignature alone decides whether add is enabled.
							if ( signatureText.getText().indexOf("(") !=-1 && signatureText.getText().indexOf(")") > signatureText.getText().indexOf("(")) {

								// Function name is the trimmed text before the first "(".
								String fName = signatureText.getText().substring(0,signatureText.getText().indexOf("(")).trim();
								int paramCount = 0;
								
								String pList = signatureText.getText().substring(signatureText.getText().indexOf("(") + 1, signatureText.getText().indexOf(")") );
								
								StringTokenizer pt = new StringTokenizer(pList, ",");
								
								while ( pt.hasMoreTokens() ) {
									if ( !pt.nextToken().trim().isEmpty() ) {
										paramCount++;
									}
								}
								
								// Signatures clash on function name and parameter count only, so
								// "f($a)" and "f($b)" are duplicates. Empty and blank parts are not
								// counted, so "f( )" counts 0 and "f($a,,$b)" counts 2.
								for ( String s : signatures ) {
									
									// Each stored signature has both parentheses, since init
									// builds them that way and add is enabled only after
									// validateSyntax has passed.
									String existingName = s.substring(0,s.indexOf("(")).trim();
									
									if ( fName.equals(existingName) ) {
										String paramList = s.substring ( s.indexOf("(") + 1 , s.indexOf(")") );
										
										StringTokenizer t = new StringTokenizer (paramList, "," );
										
										List<String> p = new ArrayList<String>();
										while ( t.hasMoreTokens() ) {
											String token = t.nextToken();
											if ( !token.trim().isEmpty() ) {
												p.add(token.replace("$", ""));
											}
										}
										
										// Only the size of p is compared here; removing "$" does
										// not change the count.
										if ( p.size() == paramCount) {
											state.errorSignature = true;
											state.signatureError = Messages.UDFCreationWizard_31;
											state.updateError();
											// Returning skips the updateError at the end, since it
											// has just run.
											return;
										}	
									}
								}
								
								// With no duplicate, the message falls back to the syntax result:
								// the syntax error if validateSyntax failed, otherwise none.
								state.signatureError = state.errorSignature ? Messages.UDFCreationWizard_17 : null;
								
							} else {
								// No ")" after the first "(" also fails validateSyntax, so
								// errorSignature is already true here.
								state.signatureError = Messages.UDFCreationWizard_20;
							}
						}
						
						state.updateError();
					}
				} );
				
				
				ToolBar tb = new ToolBar( left, SWT.VERTICAL );
				tb.setLayoutData( new GridData( GridData.END, SWT.FILL, false, true ));

				
				// Disabled and read-only, it only shows sample signature text.
				Text sample = new Text ( left, SWT.WRAP | SWT.MULTI );
				sample.setEnabled(false);
				sample.setEditable(false);
				sample.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 2,1 ) );
				sample.setText( Messages.UDFCreationWizard_32+Messages.UDFCreationWizard_33+Messages.UDFCreationWizard_34 );
				
				add = new ToolItem ( tb, SWT.PUSH );
				add.setToolTipText( Messages.UDFCreationWizard_35 );
				add.setImage( addIcon );
				add.setEnabled(false);
				add.addSelectionListener( new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						// The text is stored untrimmed; performFinish trims names when it builds
						// nodes.
						signatures.add( signatureText.getText() );
						signatureText.setText("");
						
						//Trigger update error to disable the add button
						Event ev = new Event();
						ev.type = SWT.Modify;
						ev.widget = signatureText;
						signatureText.notifyListeners(SWT.Modify, ev);
						
						viewer.refresh();
					}	
				});
				
				
				del = new ToolItem ( tb, SWT.PUSH );
				del.setToolTipText( Messages.UDFCreationWizard_37 );
				del.setEnabled(false);
				del.setImage( delIcon );
				del.addSelectionListener( new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						// del is enabled only while the table has a selection, so a selected
						// element is present here.
						String s = (String) ((IStructuredSelection)viewer.getSelection()).getFirstElement();
						signatures.remove( s );
						viewer.refresh();
						// The signature moves back into the field for editing; because it was
						// removed from the list first, the re-run check no longer flags it as its
						// own duplicate.
						signatureText.setText(s);
						
						//Re-validate the restored signature text
						Event ev = new Event();
						ev.type = SWT.Modify;
						ev.widget = signatureText;
						signatureText.notifyListeners(SWT.Modify, ev);
					}
				});
				
				
				Composite right = new Composite ( helper, SWT.NONE); 
				
				right.setLayout( new GridLayout() );
				right.setLayoutData( gd = new GridData ( SWT.FILL , SWT.FILL, true, true ));
				
				label = new Label ( right, SWT.NONE );
				label.setText( Messages.UDFCreationWizard_38 );
				label.setLayoutData( new GridData(  ) );
				
				viewer = new TableViewer( right, SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER );
				viewer.getControl().setLayoutData( new GridData (SWT.FILL, SWT.FILL, true, true ) );
				
				viewer.setContentProvider( new ArrayContentProvider () );
				viewer.setLabelProvider ( new LabelProvider() );
				
				viewer.addSelectionChangedListener( new ISelectionChangedListener() {
					
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						del.setEnabled(!event.getSelection().isEmpty());
					}
				});
				
				// Double-click does the same as the delete button: it pulls the signature out of
				// the list and into the field.
				viewer.addDoubleClickListener( new IDoubleClickListener() {
					
					@Override
					public void doubleClick(DoubleClickEvent event) {
						String s = (String) ((IStructuredSelection)viewer.getSelection()).getFirstElement();
						signatures.remove( s );
						viewer.refresh();
						signatureText.setText(s);
						
						//Re-validate the restored signature text
						Event ev = new Event();
						ev.type = SWT.Modify;
						ev.widget = signatureText;
						signatureText.notifyListeners(SWT.Modify, ev);
					}
				});
												
				// The table shows the signatures list object itself, which is why the add and
				// remove handlers only need refresh.
				viewer.setInput( signatures );
			}
		};
		
		page.setDescription( Messages.UDFCreationWizard_39 );

		addPage( page );
		
		init();
	}

	/**
	 * Runs at the end of addPages, after addPage, so getPages()[0] is the signature page.
	 */
	private void init() {

		MdNode node = getNode();
		String prefixValue = node.getAttributeValueByShortCode( "prefix" );
		
		if ( prefixValue == null ) {
			prefixValue = "";
		}
		
		String prefix = prefixValue.trim();
		
		// validatePrefix replaces this message once the page control is created.
		if ( prefix.isEmpty() ) {
			((WizardPage)getPages()[0]).setErrorMessage( "Empty prefix" );
		}
		
		signatures = new ArrayList<String>();
		
		// A function child with parameters a and b becomes "f($a,$b)" and one with none becomes
		// "f()"; parameters are taken in child order, and exact duplicate strings are kept only
		// once.
		for ( MdNode f : node.getNode() ) {
			if ( f.getDefType().equals( Messages.UDFCreationWizard_43  ) ){
				
				StringBuffer buf = new StringBuffer ();
				
				buf.append( f.getName() );
				buf.append( "(" );
				
				boolean hasP=false;
				for ( MdNode p : f.getNode() ) {
					if ( p.getDefType().equals( "com.stambia.function.parameter" ) ) {
						if ( hasP ) {
							buf.append(",");
						}
						buf.append( "$"+p.getName());
						hasP=true;
					}
				}
				buf.append( ")" );
				
				if ( !signatures.contains( buf.toString()) ){
					signatures.add( buf.toString() );
				}
			}
		}
	}

	/**
	 * Builds a new library node from the prefix and signature list, then lets IncrementalReverser
	 * apply it to the original node, with reversedMap pairing the new node with the old one.
	 */
	@Override
	public boolean performFinish() {
		/*
		 * Create a copy of the selected node to hold the UDF definition
		 */
		MdNode libNode = getNode().copy(1);

		Attribute attribute = MdFactory.eINSTANCE.createAttribute();
		// The attribute type is the node level's code plus ".prefix", and the value is the trimmed
		// prefix text.
		attribute.setDefType(getNode().getLevel().getCode() + ".prefix");
		attribute.setValue( prefix.getText().trim() );
		libNode.getAttribute().add( attribute );
		
		libNode.setSubstituteContainer( getNode().eContainer() );
		
		/*
		 * Init the reverse map :
		 * 
		 * Each new lib node is mapped to an old one with the same name
		 * (the container is the same)
		 */
		Map<MdNode, MdNode> reversedMap = new HashMap<MdNode, MdNode>();
		reversedMap.put( libNode, getNode() );
		
		
		// Keyed by the full signature string; "f($a, $b)" maps to ["a", " b"], with "$" removed
		// and blank parts dropped but names not yet trimmed.
		HashMap<String, List<String>> paramByFunction = new HashMap<String, List<String>>();
		
		for ( String s : signatures ) {
			String paramList = s.substring(  s.indexOf("(")+1, s.indexOf(")"));
			
			StringTokenizer t = new StringTokenizer(paramList, ",");
			List<String> p = new ArrayList<String>();
			
			while ( t.hasMoreTokens() ) {
				String token = t.nextToken().replace("$","");
				if ( !token.trim().isEmpty() ) {
					p.add( token );
				}
			}
			
			paramByFunction.put( s,p );									
		}

		/*
		 * Create the new sub nodes
		 * 
		 * 1-Copy the function nodes that match
		 * 2-Create missing function nodes
		 */
		Set<String> matched = new HashSet<String>();
		// Each existing function child takes the first signature that starts with its name plus
		// "(" and has the same parameter count; matched records the signatures used so they are
		// not created again below.
		for ( MdNode c : getNode().getNode() ) {
			String match = null;
			for ( String s : signatures) {
				if ( s.startsWith(c.getName() + "(") && ( c.getNodeByCode("com.stambia.function.parameter").size() == paramByFunction.get(s).size() ) ) {
					//we consider the match
					match = s;
					matched.add( s );
					break;
				}
			}
			if ( match!=null ) {
				
				// The copied function gets its parameters renamed by position from the signature,
				// so editing f($a) to f($x) renames the parameter instead of replacing the
				// function.
				MdNode child = c.copy( 1 );
								
				libNode.getNode().add( child );
				
				/*
				 * Copy the parameters, named after the signature
				 */				
				int count = 0;
				for ( MdNode pNode : c.getNodeByCode("com.stambia.function.parameter") ) {
					MdNode p = pNode.copy( 1 );
					// count++ runs before setPosition, so positions start at 1; equal counts keep
					// the index inside the signature's list.
					p.setName( paramByFunction.get(match).get(count++).trim() );
					p.setPosition( BigInteger.valueOf(count) );
					child.getNode().add( p );
				}
			}
		}
		
		// A signature left unmatched becomes a new function node, with its parameters numbered
		// from 1 in signature order.
		for ( String s : signatures ) {
			if (!matched.contains(s)) {
				/*
				 * Build the node
				 */
				MdNode n = MdFactoryHelper.createMdNode("com.stambia.function.function");
				libNode.getNode().add( n );
				
				n.setName( s.substring(0,s.indexOf("(")).trim() );
				
				int count = 0;
				for ( String p : paramByFunction.get(s) ) {
					MdNode pNode = MdFactoryHelper.createMdNode("com.stambia.function.parameter");
					pNode.setName( p.trim() );
					count++;
					pNode.setPosition( BigInteger.valueOf(count) );
					n.getNode().add( pNode );
				}
				
			}
		}
		
		
		try {
			List<String> excludeAttributeToUpdate = new ArrayList<String> ();
						
			HashMap<String, Boolean> deleteOptions = new HashMap<String, Boolean> ();
			// deleteOptions holds true for both the parameter and function types; it is passed to
			// IncrementalReverser together with the by-name matching strategy.
			deleteOptions.put("com.stambia.function.parameter", true);
			deleteOptions.put("com.stambia.function.function", true);

			IncrementalReverser ir = new IncrementalReverser( getNode().eContainer(), reversedMap, excludeAttributeToUpdate, true, null, deleteOptions, IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, true );
			ir.reverse();
		}
		catch (Exception ex) {
			// Any failure is reported through the status manager, and returning false keeps the
			// wizard open.
			StatusManager.getManager().handle( new Status( Status.ERROR, "com.zenriza.addons",Messages.UDFCreationWizard_64,ex));
			return false;
		}
			
		return true;
	}
}
