package com.ralnetra.dp;

import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is returned from the callback completion function.
 * To create the different supported variants use the newXyz methods of Completion.
 */
public class CompletionReply extends Completion {
    private boolean isCompletionInfoSet = false;
    private boolean isCompletionDescSet = false;
    /**
     * Insertion order is kept, so completions are sent in the order they were added. Adding the
     * same complStr again replaces its display string but keeps its first position.
     */
    private LinkedHashMap<String, String> comps = new LinkedHashMap<String, String>();
    
    private String compInfoStr;
    private String compDescStr;
    

    protected CompletionReply() {        
    }
  
    /**
     * Add a completion item to the reply. 
     * The display string is optional and will be shown to the user during completion.
     * @param complStr string to use during completion. This is the actual string inserted during completion. Cannot be null
     * @param displayStr extra information to print on screen during completion. Can be null
     */
    public void addCompletion(String complStr, String displayStr)  {
        String str;
        if (complStr == null) {
            throw new RuntimeException("completion value was null");
        }
        // A null display string is sent as empty, so every completion tuple has three elements.
        str = "";
        if (displayStr != null) {
            str = displayStr;
        }
        comps.put(complStr, str);
    }

    /**
     * Set the completion info <br/> 
     * Optional extra descriptive info string added to the completion output <br/>
     * @param info info to add to the completion list
     */
    public void setCompletionInfo(String info) {
        if (info == null) {
            throw new RuntimeException("completion info was null");
        }
        // The flag makes encode send the info. A later call replaces the earlier text.
        isCompletionInfoSet = true;
        compInfoStr = info;
    }
  
    /**
     * Set the completion description <br/>
     * Overrides any default description from schema (description statement from yang file) <br/>
     * @param desc description to show for a leaf/leafList when using '?' to get help of the element 
     */
    public void setCompletionDesc(String desc) {
        if (desc == null) {
            throw new RuntimeException("completion desc was null");
        }
        isCompletionDescSet = true;
        compDescStr = desc;
    }
  
    /**
     * The order is the info tuple {73, text} first, then the description tuple {68, text}, then
     * one {67, completion, display} per item. All strings are sent as binaries. A reply with
     * nothing set encodes to an empty list.
     */
    protected ConfEList encode() {
        int index;
        ArrayList<ConfEObject> eObjList = new ArrayList<ConfEObject>();
        
        if (isCompletionInfoSet)  {
            ConfEObject eObjArr[] = new ConfEObject[2];
            index = 0;
            eObjArr[index++] = new ConfEInt(73); // completion info tag
            eObjArr[index++] = new ConfEBinary(compInfoStr);
            eObjList.add(new ConfETuple(eObjArr));        
        }
        
        if (isCompletionDescSet)  {
            ConfEObject eObjArr[] = new ConfEObject[2];
            index = 0;
            eObjArr[index++] = new ConfEInt(68); // completion desc tag
            eObjArr[index++] = new ConfEBinary(compDescStr);
            eObjList.add(new ConfETuple(eObjArr));        
        }

        // loop over each completion values
        for (Map.Entry<String, String> ent : comps.entrySet()) {
            ConfEObject eObjArr[] = new ConfEObject[3];
            index = 0;
            eObjArr[index++] = new ConfEInt(67); // completion tag
            eObjArr[index++] = new ConfEBinary(ent.getKey());
            eObjArr[index++] = new ConfEBinary(ent.getValue());
            eObjList.add(new ConfETuple(eObjArr));        
        }

        return new ConfEList(eObjList.toArray(new ConfEObject[0]));        
    }
  
    /**
     * Nulls are already rejected by the setters, so no state can be invalid here.
     */
    void validate() throws DpCallbackException {
        // nothing to check here
    }
}
