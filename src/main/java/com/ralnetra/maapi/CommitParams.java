package com.ralnetra.maapi;

import com.ralnetra.conf.ConfBool;
import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfEnumeration;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfList;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfUInt32;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ConfXMLParamLeaf;
import com.ralnetra.conf.ConfXMLParamStart;
import com.ralnetra.conf.ConfXMLParamStop;
import com.ralnetra.conf.ConfXMLParamValue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Encapsulates parameters for a ncs:commit() invocation.
 *
 * Convenience methods certain common combinations of values and
 * options.
 * This class manages the actual encoding/decoding of parameters into
 * XML form that is transmitted to ncs commit().
 */
public class CommitParams {
    /**
     * Root of the option tree. Its name is null and it is never encoded itself; its children are
     * the top-level options.
     */
    private Node tree = new Node(null);
    private static Logger LOGGER = LogManager.getLogger(CommitParams.class);

    /**
     * These fields are static, yet every constructor sets them again. The namespace classes are
     * loaded by name at run time.
     */
    private static Class netconfNcsCls = null;
    private static Constructor netconfNcsCons = null;
    private static ConfNamespace netconfNcs = null;

    /**
     * Used only to read the integer constants for the enums below.
     */
    private static Class ncsCls = null;
    private static Constructor ncsCons = null;
    private static ConfNamespace ncs = null;

    /**
     * Creates a new empty {@link CommitParams} instance.
     */
    public CommitParams() {
        this(null);
    }

    /**
     * Creates a new {@link CommitParams} instance with specified
     * response.
     *
     * @param result response to create the params from; may be null
     */
    public CommitParams(ConfResponse result) {
        try {
            // Every construction loads both namespace classes. If either class is missing,
            // construction fails with a RuntimeException.
            netconfNcsCls = Class.forName("com.ralnetra.ncs.ns.NetconfNcs");
            netconfNcsCons = netconfNcsCls.getConstructor();
            netconfNcs = (ConfNamespace)netconfNcsCons.newInstance();

            ncsCls = Class.forName("com.ralnetra.ncs.ns.Ncs");
            ncsCons = ncsCls.getConstructor();
            ncs = (ConfNamespace)ncsCons.newInstance();
        } catch(ClassNotFoundException cnfe) {
            LOGGER.error("Class not found", cnfe);
            throw new RuntimeException("Class not found", cnfe);
        } catch(NoSuchMethodException nsme) {
            LOGGER.error("Method not found", nsme);
            throw new RuntimeException("Method not found", nsme);
        } catch(InstantiationException ie) {
            LOGGER.error("Failed to instantiate", ie);
            throw new RuntimeException("Failed to instantiate", ie);
        } catch(IllegalAccessException iae) {
            LOGGER.error("Can't access field", iae);
            throw new RuntimeException("Can't access field", iae);
        } catch(InvocationTargetException ite) {
            LOGGER.error("Failed to invoke", ite);
            throw new RuntimeException("Failed to invoke", ite);
        }

        // A null response gives an empty tree. Otherwise the reply's parameters are decoded into
        // the tree so the getters below can read them.
        if (result != null) {
            try {
                tree.setConfXMLParam(ConfXMLParam.decodeParams(result.term));
            } catch (ConfException e) {
                LOGGER.error("Failed to parse respone", e);
                throw new RuntimeException("Failed to parse response", e);
            }
        }
    }

    /**
     * Sets commit queue in asynchronous mode.
     */
    public void setCommitQueueAsync() {
        // A bare node with no value and no children, so it encodes as an empty leaf.
        tree.node("commit-queue").node("async");
    }

    /**
     * Checks if commit queue in asynchronous mode is used.
     *
     * @return true, if commit queue in asynchronous mode is used,
     * otherwise false
     */
    public boolean isCommitQueueAsync() {
        return haveCommitQueueOption("async");
    }

    /**
     * Sets commit queue in synchronous mode.
     */
    public void setCommitQueueSync() {
        // setContainer makes an empty sync encode as a start/stop pair rather than as a leaf.
        tree.node("commit-queue").node("sync").setContainer();
    }

    /**
     * Checks if commit queue in synchronous mode is used.
     *
     * @return true, if commit queue in synchronous mode is used,
     * otherwise false
     */
    public boolean isCommitQueueSync() {
        return haveCommitQueueOption("sync");
    }

    /**
     * Sets commit queue in synchronous mode, with timeout (in
     * seconds).
     *
     * A negative timeout (such as -1) means infinite timeout.
     */
    public void setCommitQueueSync(int timeout) {
        Node sync = tree.node("commit-queue").node("sync");
        // A timeout of 0 is kept as a real timeout; any negative value becomes the infinity leaf.
        // A later call adds to sync without clearing it, so both can end up present, and the
        // getter then reports -1.
        if (timeout > -1) {
            sync.node("timeout").setValue(new ConfUInt32(timeout));
        }
        else {
            sync.node("infinity");
        }
    }

    /**
     * Gets synchronous mode timeout, see {@link #setCommitQueueSync(int)}.
     *
     * @return synchronous mode timeout, -1 for infinite timeout, or
     * null, if not used
     */
    public Long getCommitQueueSyncTimeout() {
        Node sync = getCommitQueueOption("sync");
        if (sync == null)
            return null;

        if (sync.childExists("infinity"))
            return Long.valueOf(-1);

        Node timeout = sync.getChild("timeout");
        // A sync set without a timeout, as by setCommitQueueSync(), reads as null.
        if (timeout == null)
            return null;

        return ((ConfUInt32)timeout.getValue()).longValue();
    }

    /**
     * Sets the "bypass" option of the commit queue.
     */
    public void setCommitQueueBypass() {
        tree.node("commit-queue").node("bypass");
    }

    /**
     * Checks if the "bypass" option of the commit queue is used.
     *
     * @return true, if the "bypass" option is used, otherwise false
     */
    public boolean isCommitQueueBypass() {
        return haveCommitQueueOption("bypass");
    }

    /**
     * Sets the tag string for this commit.
     *
     * Tags can be used for searching the commit queue.
     */
    public void setCommitQueueTag(String tag) {
        tree.node("commit-queue").node("tag").setValue(new ConfBuf(tag));
    }

    /**
     * Gets the tag string for this commit.
     *
     * Tags can be used for searching the commit queue.
     *
     * @return the tag of the commit or null, if not used
     *
     */
    public String getCommitQueueTag() {
        Node tag = getCommitQueueOption("tag");
        if (tag == null)
            return null;
        // Assumes the value is a ConfBuf, as setCommitQueueTag stores it.
        return ((ConfBuf)tag.getValue()).toString();
    }

    /**
     * Sets the "lock" option, will lock the commit entry in the
     * commit queue.
     */
    public void setCommitQueueLock() {
        tree.node("commit-queue").node("lock");
    }

    /**
     * Checks if "lock" option is used.
     *
     * @return true, if the "lock" option is used, otherwise false
     */
    public boolean isCommitQueueLock() {
        return haveCommitQueueOption("lock");
    }

    /**
     * Sets the "block-others" option, which will block others from
     * pushing to the device.
     */
    public void setCommitQueueBlockOthers() {
        tree.node("commit-queue").node("block-others");
    }

    /**
     * Checks if "block-others" option is used.
     *
     * @return true, if the "block-others" option is used, otherwise false
     */
    public boolean isCommitQueueBlockOthers() {
        return haveCommitQueueOption("block-others");
    }

    /**
     * Activates the "atomic" option - all devices must succeed or none.
     */
    public void setCommitQueueAtomic() {
        // Atomic and non-atomic share one node, so whichever setter runs last wins.
        tree.node("commit-queue").node("atomic").setValue(new ConfBool(true));
    }

    /**
     * Checks if "atomic" option is set.
     *
     * @return true, if the "atomic" option is used, otherwise false
     */
    public boolean isCommitQueueAtomic() {
        Node atomic = getCommitQueueOption("atomic");
        // A missing node, or one without a value, counts as neither atomic nor non-atomic.
        if (atomic == null || atomic.getValue() == null)
            return false;

        return ((ConfBool)atomic.getValue()).booleanValue();
    }

    /**
     * Sets the "atomic" option of the commit queue to false, so that
     * the entry is not atomic.
     *
     * Also, see {@link #setCommitQueueAtomic()}.
     */
    public void setCommitQueueNonAtomic() {
        tree.node("commit-queue").node("atomic").setValue(new ConfBool(false));
    }

    /**
     * Checks if commit queue is set to non-atomic.
     *
     * @return true, if the commit queue is set to non-atomic,
     * otherwise false
     */
    public boolean isCommitQueueNonAtomic() {
        Node atomic = getCommitQueueOption("atomic");
        if (atomic == null || atomic.getValue() == null)
            return false;

        return !((ConfBool)atomic.getValue()).booleanValue();
    }

    /**
     * Sets error option (continue-on-error/rollback-on-error/stop-on-error)
     * for the commit entry.
     */
    public void setCommitQueueErrorOption(CommitQueueErrorOption errorOption) {
        try {
            // The node chain is built before the ConfEnumeration. If that constructor throws, an
            // empty error-option node is left in the tree, and the exception is only logged.
            tree.node("commit-queue").node("error-option")
                .setValue(new ConfEnumeration(errorOption.getValue()));
        } catch (ConfException e) {
            LOGGER.error("Failed to set commit queue error option", e);
        }
    }

    /**
     * Gets the set error option
     * (continue-on-error/rollback-on-error/stop-on-error)
     * for the commit entry.
     *
     * @return error option set, or null, if not set
     *
     */
    public CommitQueueErrorOption getCommitQueueErrorOption() {
        Node errorOption = getCommitQueueOption("error-option");
        if (errorOption == null)
            return null;

        // Returns null if the ordinal matches no constant.
        return CommitQueueErrorOption.fromValue(
                ((ConfEnumeration)errorOption.getValue()).getOrdinalValue());
    }

    /**
     * Sets the "no-revision-drop" option
     */
    public void setNoRevisionDrop() {
        tree.node("no-revision-drop");
    }

    /**
     * Checks if "no-revision-drop" option is set
     *
     * @see #setNoRevisionDrop()
     * @return true, if the "no-revision-drop" option is used, otherwise false
     */
    public boolean isNoRevisionDrop() {
        // Top-level flags are present or absent and carry no value.
        return tree.childExists("no-revision-drop");
    }

    /**
     * Sets the "no-networking" option
     */
    public void setNoNetworking() {
        tree.node("no-networking");
    }

    /**
     * Checks if "no-networking" option is set
     *
     * @see #setNoNetworking()
     * @return true, if the "no-networking" option is used, otherwise false
     */
    public boolean isNoNetworking() {
        return tree.childExists("no-networking");
    }

    /**
     * Sets the "no-overwrite" option
     */
    public void setNoOverwrite() {
        tree.node("no-overwrite");
    }

    /**
     * Checks if "no-overwrite" option is set
     *
     * @see #setNoOverwrite()
     * @return true, if the "no-overwrite" option is used, otherwise false
     */
    public boolean isNoOverwrite() {
        return tree.childExists("no-overwrite");
    }

    /**
     * Sets the "no-out-of-sync-check" option
     */
    public void setNoOutOfSyncCheck() {
        tree.node("no-out-of-sync-check");
    }

    /**
     * Checks if "no-out-of-sync-check" option is set
     *
     * @see #setNoOutOfSyncCheck()
     * @return true, if the "no-out-of-sync-check" option is used, otherwise false
     */
    public boolean isNoOutOfSyncCheck() {
        return tree.childExists("no-out-of-sync-check");
    }

    /**
     * Sets the "no-lsa" option
     */
    public void setNoLsa() {
        tree.node("no-lsa");
    }

    /**
     * Checks if "no-lsa" option is set
     *
     * @see #setNoLsa()
     * @return true, if the "no-lsa" option is used, otherwise false
     */
    public boolean isNoLsa() {
        return tree.childExists("no-lsa");
    }

    /**
     * Sets the "use-lsa" option
     */
    public void setUseLsa() {
        tree.node("use-lsa");
    }

    /**
     * Checks if "use-lsa" option is set
     *
     * @see #setUseLsa()
     * @return true, if the "use-lsa" option is used, otherwise false
     */
    public boolean isUseLsa() {
        return tree.childExists("use-lsa");
    }

    /**
     * Sets the "no-deploy" option
     */
    public void setNoDeploy() {
        tree.node("no-deploy");
    }

    /**
     * Checks if "no-deploy" option is set
     *
     * @see #setNoDeploy()
     * @return true, if the "no-deploy" option is used, otherwise false
     */
    public boolean isNoDeploy() {
        return tree.childExists("no-deploy");
    }

    /**
     * Sets the "reconcile keep-non-service-config" option
     */
    public void setReconcileKeepNonServiceConfig() {
        // Keep and discard are separate children of reconcile; setting one does not remove the
        // other.
        tree.node("reconcile").node("keep-non-service-config");
    }

    /**
     * Checks if "reconcile keep-non-service-config" option is set
     *
     * @see #setReconcileKeepNonServiceConfig()
     * @return true, if the "reconcile keep-non-service-config" option is used, otherwise false
     */
    public boolean isReconcileKeepNonServiceConfig() {
        Node reconcile = tree.getChild("reconcile");

        if (reconcile == null)
            return false;

        return reconcile.childExists("keep-non-service-config");
    }

    /**
     * Sets the "reconcile discard-non-service-config" option
     */
    public void setReconcileDiscardNonServiceConfig() {
        tree.node("reconcile").node("discard-non-service-config");
    }

    /**
     * Checks if "reconcile discard-non-service-config" option is set
     *
     * @see #setReconcileDiscardNonServiceConfig()
     * @return true, if the "reconcile discard-non-service-config" option is used, otherwise false
     */
    public boolean isReconcileDiscardNonServiceConfig() {
        Node reconcile = tree.getChild("reconcile");

        if (reconcile == null)
            return false;

        return reconcile.childExists("discard-non-service-config");
    }


    /**
     * Enumeration of available outformats for dry-run.
     */
    public enum DryRunOutformat {
        /**
         * The constants are fixed once, when the enum is first used. If no CommitParams has been
         * constructed by then, ncsCls is still null and every constant gets 0.
         */
        XML(getOnErrorFieldVal("_outformat_xml")),
        CLI(getOnErrorFieldVal("_outformat_cli")),
        NATIVE(getOnErrorFieldVal("_outformat_native")),
        CLI_C(getOnErrorFieldVal("_outformat_cli_c"));

        private int value;

        private DryRunOutformat(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Linear search that returns null for an unknown value. If two constants share a value,
         * the first one declared wins.
         */
        public static DryRunOutformat fromValue(int value) {
            for (DryRunOutformat o : DryRunOutformat.values()) {
                if (o.getValue() == value) {
                    return o;
                }
            }
            return null;
        }

        /**
         * Prints the numeric value, not the constant name.
         */
        public String toString() {
            return String.valueOf(value);
        }
    }

    public enum CommitQueueErrorOption {
        /**
         * The values come from fields of the Ncs namespace class, and the same first-use rule as
         * for DryRunOutformat applies.
         */
        CONTINUE_ON_ERROR(getOnErrorFieldVal("_continue_on_error")),
        ROLLBACK_ON_ERROR(getOnErrorFieldVal("_rollback_on_error")),
        STOP_ON_ERROR(getOnErrorFieldVal("_stop_on_error"));

        private int value;
        private CommitQueueErrorOption(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Returns null for an unknown value, and the first one declared if values repeat.
         */
        public static CommitQueueErrorOption fromValue(int value) {
            for (CommitQueueErrorOption o : CommitQueueErrorOption.values()) {
                if (o.getValue() == value) {
                    return o;
                }
            }
            return null;
        }

        public String toString() {
            return String.valueOf(value);
        }
    }

    /**
     * Checks if "dry-run" option is set
     *
     * @return true, if the "dry-run" option is used, otherwise false
     */
    public boolean isDryRun() {
        // True as soon as any dry-run setter has run, since each of them creates this node.
        return tree.childExists("dry-run");
    }

    /**
     * Sets the "dry-run" type of output
     */
    public void setDryRunOutformat
        (DryRunOutformat outformat) {
        try {
            // As with the error option, the node exists before the value is built, and a
            // ConfException is only logged.
            tree.node("dry-run").node("outformat")
                .setValue(new ConfEnumeration(outformat.getValue()));
        } catch (ConfException e) {
            LOGGER.error("Failed to set dry-run outformat", e);
        }
    }

    /**
     * Gets the "dry-run" type of output
     *
     * @return the type of dry-run used, or null, if not set
     */
    public DryRunOutformat getDryRunOutformat() {
        Node dryRun = tree.getChild("dry-run");
        if (dryRun == null)
            return null;
        Node outformat = dryRun.getChild("outformat");
        if (outformat == null)
            return null;
        // Assumes the value is a ConfEnumeration, as setDryRunOutformat stores it.
        ConfEnumeration value = (ConfEnumeration)outformat.getValue();
        return DryRunOutformat.fromValue(value.getOrdinalValue());
    }

    /**
     * Sets the "reverse" option for "dry-run"
     */
    public void setDryRunReverse() {
        // Only adds reverse; the output format is left as it is.
        tree.node("dry-run").node("reverse");
    }

    /**
     * Checks if "reverse" option is set
     *
     * @see #setDryRunReverse()
     * @return true, if the "reverse" option is used, otherwise false
     */
    public boolean isDryRunReverse() {
        Node dryRun = tree.getChild("dry-run");
        if (dryRun == null)
            return false;
        return dryRun.childExists("reverse");
    }

    /**
     * Sets the "dry-run" to output in XML format
     */
    public void setDryRunXml() {
        setDryRunOutformat(DryRunOutformat.XML);
    }

    /**
     * Sets the "dry-run" to output in CLI format
     */
    public void setDryRunCli() {
        setDryRunOutformat(DryRunOutformat.CLI);
    }

    /**
     * Sets the "dry-run" to output in native format
     */
    public void setDryRunNative() {
        setDryRunOutformat(DryRunOutformat.NATIVE);
    }

    /**
     * Sets the "dry-run" to output in CLI-C format
     */
    public void setDryRunCliC() {
        setDryRunOutformat(DryRunOutformat.CLI_C);
    }

    /**
     * Sets the "dry-run" to output using native format, with reverse
     * set.
     */
    public void setDryRunNativeReverse() {
        // The order of these two calls does not matter, since both only add children under
        // dry-run.
        setDryRunOutformat(DryRunOutformat.NATIVE);
        setDryRunReverse();
    }

    /**
     * Sets the "dry-run" to output using CLI-C format, with reverse
     * set.
     */
    public void setDryRunCliCReverse() {
        setDryRunOutformat(DryRunOutformat.CLI_C);
        setDryRunReverse();
    }

    /**
     * Sets the "wait-device" option with the given device names.
     */
    public void setWaitDevice(String[] devices) {
        // A null array throws NullPointerException; an empty array stores an empty list.
        ConfBuf[] devList = new ConfBuf[devices.length];
        for (int i = 0; i < devices.length; i++)
            devList[i] = new ConfBuf(devices[i]);
        // setValue replaces any earlier device list.
        tree.node("wait-device").setValue(new ConfList(devList));
    }

    /**
     * Gets the "wait-device" option
     *
     * @see #setWaitDevice(String[])
     * @return set devices, an empty array if no devices are set
     */
    public String[] getWaitDevice() {
        Node waitDevice = tree.getChild("wait-device");
        if (waitDevice == null)
            return new String[0];

        // Assumes a ConfList of ConfBuf, as setWaitDevice stores it.
        ConfList confDevs = (ConfList)waitDevice.getValue();
        String[] devs = new String[confDevs.length()];
        for (int i = 0; i < confDevs.length(); i++)
            devs[i] = ((ConfBuf)confDevs.get(i)).toString();
        return devs;
    }

    /**
     * Gets the trace identifier used for this commit.
     *
     * @return trace identifier, or null, if not set
     */
    public String getTraceId() {
        Node traceId = tree.getChild("trace-id");
        if (traceId == null)
            return null;
        return ((ConfBuf)traceId.getValue()).toString();
    }

    /**
     * Sets the trace identifier used for this commit.
     */
    public void setTraceId(String traceId) {
        tree.node("trace-id").setValue(new ConfBuf(traceId));
    }

    /**
     * Gets a list of {@link ConfXMLParam} objects with the current
     * settings.
     *
     * @return encoded {@link CommitParams}, or null, if the NCS
     * namespace class was not loaded
     */
    public List<ConfXMLParam> getConfXMLParam() {
        List<ConfXMLParam> paramList = null;
        if(netconfNcsCls != null) {
            // Options are encoded in the netconfNcs namespace, not in ncs.
            paramList = tree.getConfXMLParam(netconfNcs);
        }
        return paramList;
    }

    @Override
    public String toString() {
        return tree.toString();
    }

    private boolean haveCommitQueueOption(String name) {
        return getCommitQueueOption(name) != null;
    }

    private Node getCommitQueueOption(String name) {
        // Every commit-queue getter goes through here, so a missing commit-queue node reads as not
        // set.
        Node commitQueue = tree.getChild("commit-queue");
        if (commitQueue == null)
            return null;

        return commitQueue.getChild(name);
    }

    private static int getOnErrorFieldVal(String fieldName) {
        // Stays 0 when ncsCls has not been loaded.
        int fieldValue = 0;
        try {
            if(ncsCls != null) {
                Field field = ncsCls.getDeclaredField(fieldName);
                fieldValue = field.getInt(ncs);
            }
            return fieldValue;
        } catch(NoSuchFieldException nsfe) {
            // Thrown during enum initialisation, this surfaces as ExceptionInInitializerError and
            // leaves the enum unusable afterwards.
            LOGGER.error("Field not found", nsfe);
            throw new RuntimeException("Field not found", nsfe);
        } catch(IllegalAccessException iae) {
            LOGGER.error("Can't access field", iae);
            throw new RuntimeException("Can't access field", iae);
        }
    }
    /**
     * One option: a name plus either children or a value. type selects the encoding: Leaf for no
     * value and no children, Value for a value, Start for children, which also gets a matching
     * Stop.
     */
    private class Node  {
        private String name = null;
        private ConfValue value = null;
        private List<Node> children;
        private Class type;

        private Node(String name) {
            this.name = name;
            this.children = new ArrayList<Node>();
            this.type = ConfXMLParamLeaf.class;
        }

        public ConfValue getValue() {
            return this.value;
        }

        public void setValue(ConfValue value) {
            this.value = value;
            // A node with a value is encoded as a value rather than as an empty leaf.
            this.type = ConfXMLParamValue.class;
        }

        public void setContainer() {
            this.type = ConfXMLParamStart.class;
        }

        public Class getType() {
            return this.type;
        }

        public String getName() {
            return this.name;
        }

        public boolean childExists(String name) {
            return getChild(name) != null;
        }

        /**
         * Returns the first child with this name, or null.
         */
        public Node getChild(String name) {
            for (Node child : children) {
                if (child.getName().equals(name)) {
                    return child;
                }
            }
            return null;
        }

        /**
         * Get or create. The setters use this so that calling a setter again adds no duplicate
         * node.
         */
        public Node node(String name) {
            Node node = getChild(name);
            if (node == null)
                node = addChild(name);
            return node;
        }

        public Node addChild(String name) {
            Node node = new Node(name);
            children.add(node);
            // Any node that gains a child becomes a start/stop container. A value it already had
            // is kept but is not encoded.
            setContainer();
            return node;
        }

        public List<ConfXMLParam> getConfXMLParam(ConfNamespace ns) {
            List<ConfXMLParam> params = new ArrayList<>();
            for (Node child : children) {
                // Emitted depth-first: a container's start, then its children, then its stop. For
                // example, commit-queue/sync/timeout gives Start commit-queue, Start sync, Value
                // timeout, Stop sync, Stop commit-queue.
                params.add(child.getConfXMLNode(ns));
                if (child.getType() == ConfXMLParamStart.class) {
                    params.addAll(child.getConfXMLParam(ns));
                    params.add(child.getStopConfXMLNode(ns));
                }
            }
            return params;
        }

        public void setConfXMLParam(ConfXMLParam[] params) {
            setConfXMLParam(Arrays.asList(params));
        }

        public void setConfXMLParam(List<ConfXMLParam> params) {
            for (int i = 0; i < params.size(); i++) {
                ConfXMLParam param = params.get(i);
                // Decoded params merge into existing nodes by tag; their namespace is not kept.
                Node node = this.node(param.getTag());
                Class clazz = param.getClass();
                // A ConfXMLParamLeaf needs no further step, because node() has already created it.
                if (ConfXMLParamValue.class.equals(clazz)) {
                    node.setValue((ConfValue)param.getValue());
                } else if (ConfXMLParamStart.class.equals(clazz)) {
                    List<ConfXMLParam> ps = new ArrayList<>();
                    // This loop shares i with the outer loop. After break, i points at the
                    // matching stop, and the outer i++ moves past it. Without a matching stop, the
                    // rest of the list becomes children.
                    for (i = i + 1; i < params.size(); i++) {
                        ConfXMLParam iParam = params.get(i);
                        // The matching stop has the same namespace hash and tag as the start.
                        if (ConfXMLParamStop.class.equals(iParam.getClass()) &&
                            param.getNSHash().equals(iParam.getNSHash()) &&
                            param.getTag().equals(iParam.getTag())) {
                            break; // </param>
                        } else {
                            ps.add(iParam);
                        }
                    }
                    node.setConfXMLParam(ps);
                }
            }
        }

        public String toString() {
            return this.toString(new StringBuilder(), "").toString();
        }

        protected StringBuilder toString(StringBuilder res, String prefix) {
            // Leaves and childless containers print as their path, plus =value when set;
            // containers only extend the prefix. For example, setCommitQueueAsync then setNoDeploy
            // prints "commit-queue/async no-deploy".
            if (name != null && children.isEmpty()) {
                res.append(prefix).append(name);
                if (value != null)
                    res.append("=").append(value.toString());
                return res;
            } else if (name != null) {
                prefix = prefix + name + "/";
            }

            for (int i = 0; i < children.size(); i++) {
                Node child = children.get(i);
                if (i != 0)
                    res.append(" ");

                child.toString(res, prefix);
            }
            return res;
        }

        protected ConfXMLParam getConfXMLNode(ConfNamespace ns) {
            if (this.type == ConfXMLParamStart.class) {
                return new ConfXMLParamStart(ns, name);
            } else if (this.type == ConfXMLParamLeaf.class) {
                return new ConfXMLParamLeaf(ns, name);
            } else if (this.type == ConfXMLParamValue.class) {
                return new ConfXMLParamValue(ns, name, value);
            } else {
                return null;
            }
        }

        protected ConfXMLParam getStopConfXMLNode(ConfNamespace ns) {
            return new ConfXMLParamStop(ns, name);
        }
    }
}
