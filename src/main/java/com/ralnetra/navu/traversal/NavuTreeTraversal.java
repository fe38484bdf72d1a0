package com.ralnetra.navu.traversal;

import com.ralnetra.conf.ConfException;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.navu.NavuContainer;
import com.ralnetra.navu.NavuContext;
import com.ralnetra.navu.NavuException;
import com.ralnetra.navu.NavuNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to traverse trough the tree(s) of the data model. The class will find all
 * entrance points (top nodes) and call the traversal-mean for each of them.
 * 
 */
public class NavuTreeTraversal {
    private static Logger LOGGER = LogManager.getLogger(
            NavuTreeTraversal.class);


    private List<NavuNode> roots;
    private NavuContext ctx;

    private NavuTraversalMean travmeth;
    private List<TraversalFilter> filters = new ArrayList<>();

    /**
     * Constructor of the class. It should not be instantated, instead call
     * {@link #createInstance(NavuContext, NavuTraversalMean)}.
     * 
     * @param roots
     *            a list of nodes that service as roots of the trees to be
     *            traversed
     * @param ctx
     *            the NavuContext
     * @param travmeth
     *            the traversal mean to use while searching trough the tree(s)
     */
    private NavuTreeTraversal(final List<NavuNode> roots, final NavuContext ctx,
            final NavuTraversalMean travmeth) {
        this.roots = roots;
        this.ctx = ctx;
        this.travmeth = travmeth;
    }

    /**
     * Iterator That traverses the model starting from a specified node.
     * For enumeration see {@link #iterator(NavuContext)}.
     * 
     * @param startNode 
     *      The node to start enumeration from.
     * @return Iterator<NavuNode>
     */
    public static Iterator<NavuNode> iterator(final NavuNode startNode) {
        return new TreeIterator(startNode);
    }
    
    /**
     * Iterator that traverses the data model.
     * Node iteration is pre-order.
     * 
     * @param ctx the context to iterate over.
     * @return An iterator starting from all entry points of the tree,
     *         or null if the entry points could not be obtained.
     */
    public static Iterator<NavuNode> iterator(final NavuContext ctx) {
        // Unlike createInstance, this does not load schemas first. Any NavuException is logged and
        // null is returned, so callers must check for null.
        TreeIterator iterator = null;
        try {
            iterator = new TreeIterator(getRootNodes(ctx));
        } catch (NavuException e) {
            LOGGER.error("", e);
        }
        return iterator;
    }

    /**
     * Create a instance of this class using the specified search mean to
     * traverse the tree(s) of the data model.
     * 
     * @param ctx
     *            the NavuContext
     * @param travmeth
     *            the traversal mean to use while searching trough the tree(s)
     *            of the data model
     * @return New instance of a NavuTreeTraversal-object
     * @throws NavuException
     *             if something goes wrong when obtaining all the entrance
     *             points to the data model
     */
    public static NavuTreeTraversal createInstance(final NavuContext ctx,
            final NavuTraversalMean travmeth) throws NavuException {
        try {
            // Schemas are loaded only for a Maapi context, and only when none are loaded yet.
            // getRootNodes dereferences Maapi.getSchemas(), so for other contexts they must
            // already be loaded.
            if (ctx.isMaapi() && null == Maapi.getSchemas()) {
                ctx.getMaapi().loadSchemas();
            }
        } catch (ConfException e) {
            // A ConfException from loading is rethrown as a NavuException, so callers handle a
            // single exception type.
            throw new NavuException(e);
        }
        List<NavuNode> roots = getRootNodes(ctx);
        return new NavuTreeTraversal(roots, ctx, travmeth);
    }

    /**
     * Add a filter which is to be done for each node visited.
     * 
     * @param filter the {@link TraversalFilter} to add
     */
    public void addFilter(final TraversalFilter filter) {
        filters.add(filter);
    }

    /**
     * Start the tree traversal, invoke the {@link NavuTraversalMean} provided
     * in the constructor for each child of every top node.
     * 
     * @return A {@link Set} of the key paths found during the traversal
     * 
     * @throws NavuException
     *             if something goes wrong when traversing trough the tree(s) of
     *             the data model
     */
    public Set<String> traverse() throws NavuException {
        Set<String> visited = new HashSet<>();

        // The travmeth is given each child of a root, never the root container itself. Results are
        // merged into one set, so a key path found from several starts appears once.
        for (NavuNode root : roots) {
            Collection<NavuNode> childs = root.children();
            for (NavuNode node : childs) {
                Set<String> vis = travmeth.traverse(node, filters);

                visited.addAll(vis);
            }
        }

        return visited;
    }

    /**
     * Get all the top of the tree nodes from the data model.
     * 
     * @param ctx
     *            the context
     * @return the list of top nodes in the Data Model
     * @throws NavuException
     */
    private static List<NavuNode> getRootNodes(final NavuContext ctx)
            throws NavuException {
        // Each loaded schema that has a root node gives one root container, looked up by its
        // namespace hash. Schemas without a root node are skipped, so the list can be empty.
        Iterator<MaapiSchemas.CSSchema> iter = 
                Maapi.getSchemas().getLoadedSchemas().iterator();
        List<NavuNode> rootNodes = new ArrayList<>();

        while (iter.hasNext()) {
            MaapiSchemas.CSSchema currSchema = iter.next();
            int hash = currSchema.getNSHash();
            
            if (currSchema.getRootNode() != null) {
                // A fresh NavuContainer is made per schema on the same ctx.
                NavuContainer nc = new NavuContainer(ctx);
                NavuContainer rootContainer = 
                        nc.container(Integer.valueOf(hash));
                rootNodes.add(rootContainer);
            }
        }
        return rootNodes;
    }

    /**
     * Method for printing the chain of node and each parent.
     * 
     * @param node the node to print
     */
    public void printChain(NavuNode node) {
        // A null node prints a message and returns instead of walking parents.
        if (node == null) {
            System.out.println("No found.");
            return;
        }

        String s = "-";

        // Switch all nodes around, so root will be first
        Stack<NavuNode> stack = new Stack<>();

        // The node and then each parent up to the one whose getParent() is null are pushed, so
        // popping prints the root first. Each level adds one dash: root "-", its child "--".
        stack.push(node);

        NavuNode parent;
        while ((parent = node.getParent()) != null) {
            stack.push(parent);
            node = parent;
        }

        while (!stack.empty()) {
            System.out.println(s + stack.pop());
            s += "-";
        }
    }
}
