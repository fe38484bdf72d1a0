package com.ralnetra.navu;

import com.ralnetra.cdb.CdbException;
import com.ralnetra.cdb.CdbSession;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfTagDefault;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas.CSCase;
import com.ralnetra.maapi.MaapiSchemas.CSChoice;
import com.ralnetra.maapi.MaapiSchemas.CSNode;
import com.ralnetra.maapi.MaapiSchemas.CSSchema;
import com.ralnetra.navu.NavuNodeInfo.NavuNodeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a choice in the schema and the case selected for it.
 * 
 * Note that choices can be nested.
 * 
 * A NavuChoice retrieves the selected case for the choice upon 
 * construction and update. 
 */
public class NavuChoice {

    /**
     * Log4j logger instance for navu choices.
     */
    private static Logger log = LogManager.getLogger(NavuChoice.class);
  
    /**
     * Holds only the nodes and choices directly under each case. Members of nested choices are not
     * in these maps, so containsNode is false for them.
     */
    private HashMap<CSNode, CSCase> node2Case = new HashMap<CSNode, CSCase>();
    private HashMap<CSChoice, CSCase>choice2Case = new HashMap<CSChoice, CSCase>();
    protected List<CSCase>cases = new ArrayList<CSCase>();
    
    private CSCase previousCase = null;
    private CSCase selectedCase = null;
    private CSChoice choice = null;
    private int handle;
    private Maapi m;
    private NavuContext context;
    private String fmt;
    private Object[] arguments;
    
    private Integer nodeFlags = null;
    
    /**
     * Constructs a new NavuChoice for the argument choice.
     * @param context the context in which this choice exists, never null
     * @param choice the CSChoice representing the actual choice,
     * never null
     * @param fmt a format string, never null
     * @param arguments any arguments to the format string, never null
     * @throws IOException
     * @throws ConfException
     */
    protected NavuChoice(NavuContext context, CSChoice choice, String fmt,
            Object ... arguments)
        throws IOException, ConfException {
        this.choice = choice;
        this.fmt = fmt;
        this.arguments = arguments;
        this.context = context;
        ConfTag tag = null;
        ConfPath path = null;
        
        String tmpFmt = fmt;
        // fmt must be non-empty, or charAt throws. A path made of only "/" and a namespace prefix,
        // such as "/ns:", is read as the root "/".
        if (((fmt.charAt(fmt.length()-1) == ':'))&&
            (fmt.charAt(0) == '/') &&
            (fmt.lastIndexOf('/') <= 0)) {
            
            // this code handles the "/namespace:"
            // type of paths.
            tmpFmt = "/";
        }
        
        if (context.isCdb() || context.isCdbSession()) {
            path = new ConfPath(context.getCdb(),
                                tmpFmt, arguments);
        } else {
            path = new ConfPath(context.getMaapi(),
                                context.getMaapiHandle(),
                                tmpFmt, arguments);
        }
        tag = context.getCase(this, getName(), path);
        
        // A default answer is turned into the tag of the schema default case, so it is matched
        // like an explicit selection.
        if (tag instanceof ConfTagDefault) {
            CSCase defcase = this.choice.getDefaultCase();
            tag = new ConfTag(defcase.getNSHash(), 
                              defcase.getTagHash());
        }
        
        if (choice.getCases() != null) {
            for (CSCase csCase: choice.getCases()) {
                cases.add(csCase);

                // Cases are matched on tag hash alone. With no tag, no case is selected.
                if (tag != null && tag.getTagHash() == csCase.getTagHash()) {
                    selectedCase = csCase;
                }
                
                if (csCase.getNodes() != null) {
                    for(CSNode node: csCase.getNodes()) {
                        if (log.isTraceEnabled()) {
                            log.trace(" node="+node.getTag());
                        }
                        node2Case.put(node, csCase);
                    }
                }
                if (csCase.getChoices() != null) {
                    for(CSChoice caseChoice: csCase.getChoices()) {
                        if (log.isTraceEnabled()) {
                            log.trace(" casechoice="+caseChoice.getTag());
                        }
                        choice2Case.put(caseChoice, csCase);
                    }
                }
            }
        }
    }    

    /**
     * returns true if this choice contains this node
     */
    public boolean containsNode(CSNode node) {
        return node2Case.containsKey(node);
    }

    /**
     * returns true if this choice contains this nested choice
     */
    public boolean containsChoice(CSChoice choice) {
        return choice2Case.containsKey(choice);
    }
    
    /**
     * returns true if this choice contains this case
     */
    public boolean containsCase(CSCase csCase) {
        return cases.contains(csCase);
    }
    
    /* (non-Javadoc)
     * @see java.util.HashMap#entrySet()
     */
    @Deprecated
    public Set<java.util.Map.Entry<CSNode, CSCase>> entrySet() {
        return node2Case.entrySet();
    }

    protected List<CSCase> getCSCases() {
        return cases;
    }
    
    /**
     * returns the nodes for the supplied casename
     */
    public List<CSNode> getCaseNodes(String casename) {
        List<CSNode> nodesInCase = new java.util.ArrayList<CSNode>();
        for (java.util.Map.Entry<CSNode, CSCase> entry:node2Case.entrySet()) {
            // Cases are matched on their tag string. The order follows HashMap iteration, not
            // schema order.
            if (entry.getValue().getTag().equals(casename)) {
                nodesInCase.add(entry.getKey());
            }
        }
        return nodesInCase;
    }
    
    /**
     * returns the nested choices for the supplied casename
     */
    public List<CSChoice> getCaseChoices(String casename) {
        List<CSChoice> choicesInCase = new java.util.ArrayList<CSChoice>();
        for (java.util.Map.Entry<CSChoice, CSCase> entry : choice2Case.entrySet()) {
            if (entry.getValue().getTag().equals(casename)) {
                choicesInCase.add(entry.getKey());
            }
        }
        return choicesInCase;
    }
    
    public CSCase getCase(CSNode node) {
        return node2Case.get(node);
    }

    public CSCase getCase(CSChoice choice) {
        return choice2Case.get(choice);
    }
    
    /**
     * perform the set_case for this choice.
     * @param caseStr the caseStr to set for this choice.
     * @throws NavuException
     */
    
    @Deprecated
    protected void setOperCase(String caseStr) throws NavuException {
        if (log.isDebugEnabled()) {
            log.debug(" setOperCase ("+caseStr+") =>");
        }
        // Only CDB-backed contexts may set a case.
        if (m != null || (context != null && context.isMaapi())) {
            throw new NavuException("Setting case for a choice in Maapi " +
            		"context is illegal", 
                new java.lang.IllegalArgumentException());
        }
        
        CdbSession sess = null;
        // Only choices without the write flag count as operational.
        if (isOper()) {
            sess = context.getWriteOperSession();
            try {
                sess.setCase(this.choice.getTag(),
                                   caseStr
                                   ,fmt, arguments);
                if (log.isDebugEnabled()) {
                    log.debug(" setOperCase ("+caseStr+") => ok");
                }

            } catch (CdbException e) {
                // The message is compared without regard to case. An exception thrown from this
                // catch is not caught by the Throwable catch below.
                if (e.getMessage().equalsIgnoreCase("No such case")) {
                    throw NoSuchNavuCaseException.mk(this, caseStr);
                } else {
                    throw new NavuException("Could not set case for choice", 
                                            e);
                }
            } catch (Throwable t) {
                throw new NavuException("Could not set case for choice", 
                                        t);
            }
        } else {
            throw new NavuException("Setting case for a choice that is" +
            		" not operational data is illegal", 
                new java.lang.IllegalArgumentException());
        }
    }
    
    /**
     * the name of this choice in its full context
     */
    public String getName() {
        // A top-level choice is named by its tag, prefixed when its namespace differs from its
        // parent node's.
        if (choice.getCaseParent() == null) {
            return prefixify(choice.getParentNode().getNSHash(), 
                             choice.getNSHash(),
                             choice.getTag());
        } else {
            String chotag = prefixify(choice.getCaseParent().getNSHash(), 
                                      choice.getNSHash(),
                                      choice.getTag());
            return getName(choice.getCaseParent(), chotag);
        }
    }
    
    private String getName(CSCase csCase, String name) {
        CSChoice parentChoice = csCase.getParentChoice();
        String castag = prefixify(parentChoice.getNSHash(), 
                                  csCase.getNSHash(),
                                  csCase.getTag());
        // Builds "choice/case/name" outward, one nesting level per call. A choice c2 in case k of
        // top-level choice c1, all in one namespace, is named "c1/k/c2".
        String qName = parentChoice.getTag() + "/" + castag + "/" + name;
        if (parentChoice.getCaseParent() == null) {
            // The colon check is off here because inner parts of qName may already carry a prefix,
            // and the outer choice still needs its own.
            return prefixify(parentChoice.getParentNode().getNSHash(),
                             parentChoice.getNSHash(),
                             qName,
                             false);
        } else {
            String chotag = prefixify(parentChoice.getCaseParent().getNSHash(),
                                      csCase.getNSHash(),
                                      qName);
            return getName(parentChoice.getCaseParent(), chotag);
        }

    }
        
    //===========================================================
    // Mirror relevant Map methods:
    /**
     * the previous case that was selected before the update
     * returns null if this choice was just constructed
     */
    public CSCase getPreviousCase() {
        return previousCase;
    }
    
    
    /**
     * the currently selected case
     * note that if this is null no case has been selected
     */
    public CSCase getSelectedCase() {
        return selectedCase;
    }
    
    /**
     * returns true if the given case is the selected case, false otherwise
     */
    public boolean isCurrentCase(CSCase csCase) {
        // Compares by identity, not equals.
        return selectedCase==null?false:(csCase==selectedCase);
    }

    
    public boolean isEmpty() {
        // Counts cases, not nodes, so put and putAll never change size or isEmpty.
        return cases.isEmpty();
    }

    public CSCase put(CSNode node, CSCase csCase) {
        // Entries added here are lost on the next update, which rebuilds node2Case.
        return node2Case.put(node, csCase);
    }

    public void putAll(Map<? extends CSNode, ? extends CSCase> m) {
        node2Case.putAll(m);
    }

    
    public int size() {
        return cases.size();
    }

    public Collection<CSCase> values() {
        // The live list is returned, so callers see and can change it. update does not rebuild it.
        return cases;
    }

    /**
     * updates the case selected for this choice
     * @return true if the choice selection changed, false otherwise
     */
    public boolean update() {
        boolean isChanged = false; 
        if (log.isDebugEnabled()) {
            log.debug("update() => ");
        }

        String tmpFmt = fmt;
        if ((fmt.charAt(this.fmt.length()-1) == ':')
            &&(fmt.charAt(0) == '/') 
            && fmt.lastIndexOf('/') <= 0) {
            
            // if this is of the kind "/namespace:"
            tmpFmt = "/";
        }
        
        ConfTag tag = null;
        try {
            ConfPath path = null;
            
            if (context.isCdb() || context.isCdbSession()) {
                path = new ConfPath(context.getCdb(), tmpFmt, arguments);
            } else {
                path = new ConfPath(context.getMaapi(),
                                    context.getMaapiHandle(),
                                    tmpFmt, arguments);
            }

            tag = context.getCase(this, getName(), path);
            if (tag instanceof ConfTagDefault) {
                CSCase defcase = this.choice.getDefaultCase();
                tag = new ConfTag(defcase.getNSHash(), defcase.getTagHash());
            }
            // previousCase changes only when the selection changes. It holds the case before the
            // last change, not before the last update call.
            if (tag == null && selectedCase != null) {
                previousCase = selectedCase;
                selectedCase = null;
                isChanged = true;
            }
            
            // Both maps are rebuilt from the schema on every update.
            node2Case.clear();
            choice2Case.clear();
            if (choice.getCases() != null) {
                for (CSCase csCase: choice.getCases()) {
                    if (tag != null && tag.getTagHash() == csCase.getTagHash() ) {
                        if(selectedCase != csCase) {
                            previousCase = selectedCase;
                            selectedCase = csCase;
                            isChanged = true;
                        }
                    }
                    if (csCase.getNodes() != null) {
                        for(CSNode node: csCase.getNodes()) {
                            if (log.isTraceEnabled()) {
                                log.trace(" node="+node);
                            }
                            node2Case.put(node, csCase);
                        }
                    }
                    
                    if (csCase.getChoices() != null) {
                        // This loop variable hides the field choice inside the loop.
                        for(CSChoice choice:csCase.getChoices()) {
                            if (log.isTraceEnabled()) {
                                log.trace(" caseChoice="+choice);
                            }
                            choice2Case.put(choice, csCase);
                        }
                    }
                    
                    if (log.isDebugEnabled()) {
                        log.debug("update() => ok");
                    }
                }
            }
        } catch (Throwable e) {
            log.error("", e);
            if (log.isDebugEnabled()) {
                log.debug("update() => ok");
            }
            return false;
        }
        if (log.isDebugEnabled()) {
            log.debug("update() => ok");
        }
        
        return isChanged;
    }
    
    /**
     * Is this choice operational
     * @return true if this choice is operational, false if its
     * written to the running state
     */
    public boolean isOper() {
        return !isWritable(); 
    }

    /**
     * Is this choice writable in the configuration?
     * @return true if the choice can change its value, false if it cannot
     */
    public boolean isWritable() {
        return isWritableFlagSet(NavuNodeType.CS_NODE_IS_WRITE);
    }

    /**
     * Is this choice writable in all databases?
     * @return true if the choice can change its value in all databases, 
     * false if it cannot
     */
    public boolean isWritableAll() {
        return isWritableFlagSet(NavuNodeType.CS_NODE_IS_WRITE_ALL);
    }

    /**
     * Checks if one of the nodes enclosed in the node has the flag
     * specified
     * @param nodeType the flag to be checked for in nodes enclosed by
     * this choice
     * @return true if the flag is set, false otherwise
     */
    private boolean isWritableFlagSet(NavuNodeType nodeType) {
        if (choice == null) {
            return false;
        }
        // The flags are cached on first use and never reset, even by update. Each recursive call
        // below ends at this check.
        if(nodeFlags != null) {
            return (nodeFlags & nodeType.getValue()) > 0;
        }
        // A nested choice takes the flags of the first node of its parent case. If that case has
        // no nodes, the steps below apply.
        if(choice.getCaseParent() != null) {
            CSCase parentCase = choice.getCaseParent();
            for(CSNode n : parentCase.getNodes()) {
                nodeFlags = n.getNodeInfo().getFlags();
                return isWritableFlagSet(nodeType);
            }
        }

        // Otherwise take the flags of the parent's child named as the
        // first case, or else of the parent node itself
        List<CSCase> cases = choice.getCases();
        if (cases != null && cases.size() > 0) {
            for (CSNode n : choice.getParentNode().getChildren()) {
                if (n.getTag().equals(cases.get(0).getTag())) {
                    nodeFlags = n.getNodeInfo().getFlags();
                    return isWritableFlagSet(nodeType);
                }           
            }
        }
        // A null choice returns false above, so isOper is true for it.
        nodeFlags = choice.getParentNode().getNodeInfo().getFlags();
        return isWritableFlagSet(nodeType);
    }

    protected static String prefixify(int nsOther, 
                                      int nsThis,
                                      String name) {
        return prefixify(nsOther, nsThis, name, true);
    }
    /**
     * user supplied prefix overrules any prefixing.
     */
    protected static String prefixify(int nsOther, 
                                      int nsThis,
                                      String name,
                                      boolean skip_if_colon) {
        // A colon after the first character means the name already has a prefix and is kept as is.
        if (skip_if_colon && name.indexOf(':') > 0) {
            return name;
        }
        // The prefix is that of the schema of nsThis. Differing namespaces with prefix "ex" turn
        // "c" into "ex:c". An unknown schema adds no prefix.
        if (nsOther != nsThis) {
            CSSchema css = Maapi.getSchemas().findCSSchema(nsThis);
            String prefix = "";
            if (css != null) {
                prefix = css.getPrefix() + ":";
            }
            return prefix + name;
        } else {
            return name;
        }
    }
    
}
