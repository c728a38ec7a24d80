/*
 * Turns a JSON document, read from a URL, a file or given text, into a metadata node tree and can
 * merge that tree into an existing node. The IExecute entry point and the four-argument reverse
 * both lead to the five-argument reverse. That method resolves the source from the root's
 * reverseURLPath and reverseFilePath attributes and its encoding, opens a stream and passes it to
 * the stream-based reverse. The stream-based reverse parses with JSONReverser and, for an
 * incremental reverse, gives the result the original's name, position and missing attributes. It
 * then runs IncrementalReverser with by-name matching and aligns the original's def type.
 */
package com.zenriza.addons.json.actions;

import com.zenriza.addons.Messages;
import com.zenriza.addons.json.JSONReverser;
import com.zenriza.addons.json.JSONReverserUtils;
import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.exception.ExecuteException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.transaction.util.TransactionUtil;

public class ReverseJsonAction
  implements IExecute
{
  /**
   * Parses the stream with original as parent node; when forIncrementalReverse is false the parsed
   * tree is returned at once and original is not touched here. The five-argument caller closes the
   * stream in its finally block.
   */
  public static MdNode reverse(MdNode original, InputStream stream, String encoding, boolean forIncrementalReverse, MdNode rootReferenceNode)
    throws Exception
  {
    JSONReverser reverser = new JSONReverser();
    reverser.setParentNode(original);
    MdNode result = reverser.reverse(stream, encoding);
    if (!forIncrementalReverse) {
      return result;
    }
    // Carry the original's name, and its position when it has one, over to the parsed tree before
    // merging.
    result.setName(original.getName());
    if (original.getPosition() != null) {
      result.setPosition(original.getPosition());
    }
    // The attribute list is snapshotted in a new ArrayList, so adding to result.getAttribute()
    // cannot disturb the loop. An attribute is added only when result has none whose full code
    // equals its def type, so values produced by the parse take precedence.
    for (Attribute attribute : new ArrayList<Attribute>(original.copy(0).getAttribute())) {
      if (result.getAttributeByFullCode(attribute.getDefType()) == null) {
        result.getAttribute().add(attribute);
      }
    }
    // Pairs the new root with the node it stands for, so IncrementalReverser merges against
    // original under rootReferenceNode.
    Map<MdNode, MdNode> map = new HashMap<MdNode, MdNode>();
    map.put(result, original);
    
    IncrementalReverser incrementalReverser = new IncrementalReverser(rootReferenceNode, map, 
      new ArrayList<MdNode>(), 
      false, null, null, IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, true);
    
    incrementalReverser.reverse();
    if ((original != null) && (result != null)) {
      // If the parse produced a different def type, original is switched to it through a
      // transaction when it sits in an EMF editing domain, and directly otherwise.
      if (!original.getDefType().equals(result.getDefType())) {
        if (TransactionUtil.getEditingDomain(original) != null) {
          original.setDefTypeWithTransaction(result.getDefType());
        } else {
          original.setDefType(result.getDefType());
        }
      }
    }
    return result;
  }
  
  /**
   * Expects object to be an MdNode and reverses with type 0 (URL, else file), merging into that
   * same node; it always returns null.
   */
  public Object run(Object object, String configuration, Map<String, String> params)
    throws ExecuteException
  {
    MdNode root = (MdNode)object;
    reverse(root, 0, null, true);
    return null;
  }
  
  /**
   * Uses root as its own reference node for the incremental merge.
   */
  public static MdNode reverse(MdNode root, int reverseType, String jsonSchema, boolean performIncrementalReverse)
    throws ExecuteException
  {
    return reverse(root, reverseType, jsonSchema, performIncrementalReverse, root);
  }
  
  /**
   * reverseType: 0 = URL path or else file path, 1 = URL path, 2 = file path, 3 = the given JSON text.
   */
  public static MdNode reverse(MdNode root, int reverseType, String jsonSchema, boolean performIncrementalReverse, MdNode rootReferenceNode)
    throws ExecuteException
  {
    try
    {
      String path = null;
      // Both paths are read whatever the type; type 3 ignores them and uses jsonSchema instead.
      String urlPath = root.evaluate("@reverseURLPath");
      String filePath = root.evaluate("@reverseFilePath");
      if (reverseType == 0)
      {
        // A non-empty URL path always wins: urlPath "" with filePath "/tmp/a.json" resolves to the
        // file path.
        path = (urlPath != null) && (!urlPath.isEmpty()) ? urlPath : filePath;
        if ((path == null) || (path.isEmpty())) {
          throw new ExecuteException(Messages.ReverseJsonAction_2);
        }
      }
      else if (reverseType == 1)
      {
        path = urlPath;
        if ((path == null) || (path.isEmpty())) {
          throw new ExecuteException(Messages.ReverseJsonAction_3);
        }
      }
      else if (reverseType == 2)
      {
        path = filePath;
        if ((path == null) || (path.isEmpty())) {
          throw new ExecuteException(Messages.ReverseJsonAction_4);
        }
      }
      // Rejects any reverseType outside 0 to 3, since path is still null for those.
      if ((reverseType != 3) && ((path == null) || (path.isEmpty()))) {
        throw new ExecuteException(Messages.ReverseJsonAction_5);
      }
      if ((reverseType == 3) && ((jsonSchema == null) || (jsonSchema.isEmpty()))) {
        throw new ExecuteException(Messages.ReverseJsonAction_6);
      }
      // The encoding falls back to UTF-8 and serves both to turn type-3 text into bytes and to
      // tell the parser how to decode the stream.
      String encoding = root.evaluateMdString("@encoding");
      if ((encoding == null) || (encoding.isEmpty())) {
        encoding = "UTF-8";
      }
      InputStream stream = null;
      try
      {
        if (reverseType == 3) {
          stream = new ByteArrayInputStream(jsonSchema.getBytes(encoding));
        } else {
          // The finally below closes the stream whether parsing succeeds or throws.
          stream = JSONReverserUtils.getInputStreamWithPath(path);
        }
        return reverse(root, stream, encoding, performIncrementalReverse, rootReferenceNode);
      }
      finally
      {
        if (stream != null) {
          stream.close();
        }
      }
    }
    catch (Exception e)
    {
      // ExecuteException, including the validation errors raised above, passes through unchanged;
      // any other exception is wrapped.
      if ((e instanceof ExecuteException)) {
        throw ((ExecuteException)e);
      }
      throw new ExecuteException(e);
    }
  }
}
