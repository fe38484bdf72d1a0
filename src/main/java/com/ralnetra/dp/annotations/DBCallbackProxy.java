/*
 * Routes each call on the DpDbCallback interface to a matching method on a user object by
 * reflection. getDBCallbackProxys scans the object's public methods for @DBCallback, finds the
 * interface methods tagged with the same DBCBType, and checks the signatures with
 * ProxyUtils.compareMethods. Each match records the interface method name against the user method,
 * and the type as a capability. Each dispatch method then looks up its own name, invokes the
 * stored method on the user object, and turns reflection failures into DpCallbackException with
 * ERR_INTERNAL. mask() folds the registered types into one int.
 */
package com.ralnetra.dp.annotations;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.DpDbCallback;
import com.ralnetra.dp.DpDbContext;
import com.ralnetra.dp.proto.DBCBType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * A proxy object for implementing @DBCallbacks.
 * 
 * Proxy DB callbacks here have been registered using the @{@link DBCallback} annotation.
 * Actual DB callback methods are in the users main DP class.
 */
public class DBCallbackProxy implements DpDbCallback {
    
    /**
     * Target of every reflective invoke in the dispatch methods; the same object is scanned by
     * getDBCallbackProxys.
     */
    private Object backupObject; // Instance of the user DP 
    /**
     * Keyed by the interface method name (the template's getName()), not the user method's name,
     * because each dispatch method looks itself up by a fixed string literal. A later put for the
     * same key replaces the earlier method.
     */
    private Hashtable<String,Method> actionTable; // Maps callback method name to user method. 
    /**
     * Stays null until the first capability is added, and mask() reads null as 0. It is built
     * lazily because EnumSet.of needs an element to know the enum type.
     */
    private EnumSet<DBCBType> actionSet; // Holds all types registered.
    
    /**
     * The proxy starts with no methods and no capabilities, so every dispatch method throws until
     * addActionMethod has been called for its name.
     */
    public DBCallbackProxy(Object obj) {
        this.actionTable = new Hashtable<String,Method>();
        this.actionSet   = null;
        this.backupObject = obj;
    }
    
    public Object getBackupObject() {
        return this.backupObject;
    }
    
    /**
     * Hashtable rejects a null name or a null method with NullPointerException. Registering a name
     * twice keeps only the last method.
     */
    public void addActionMethod(String metName, Method met) {
        this.actionTable.put(metName, met);
    }
    
    /**
     * Adding a type that is already present changes nothing, since the set holds each type at most
     * once.
     */
    public void addActionCapability(DBCBType optType) {
        if (this.actionSet == null) {
            this.actionSet = EnumSet.of(optType);
        } else {
            this.actionSet.add(optType);
        }
    }

    /**
     * Returns the capability mask of this DBCallbackProxy.
     */
    public int mask() {
        // The result is the bitwise OR of getValue() over the registered types. For example, types
        // with values 1 and 4 give 5, and a type registered twice still counts once.
        int mInt = 0;
        if (this.actionSet == null)
            return 0;
        
        Iterator<DBCBType> iter = this.actionSet.iterator();
        while (iter.hasNext()) {
            mInt |= iter.next().getValue();
        }
        return mInt;
    }

    /**
     * The dispatch methods below all follow one pattern: check the table, invoke with the same
     * arguments, and map reflection errors. They differ only in the key and the argument list.
     */
    public void activateCheckpointRunning(DpDbContext dbx) throws DpCallbackException {
        Method met;
        // Without this check a missing entry would give a null Method and a NullPointerException.
        // Instead the caller gets an internal-error DpCallbackException whose cause is a
        // NoSuchMethodException.
        if (!this.actionTable.containsKey("activateCheckpointRunning"))
            throw new DpCallbackException("activateCheckpointRunning() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        // This is reached only when the key exists, and Hashtable holds no null values, so met is
        // non-null here.
        met = this.actionTable.get("activateCheckpointRunning");
        try {
            // The user method must accept exactly the one DpDbContext argument. compareMethods at
            // registration is what is relied on to make this hold.
            met.invoke(this.backupObject, dbx);
        } catch (IllegalArgumentException iae) {
            // Method.invoke throws this when the arguments do not fit the user method's
            // parameters.
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            // Method.invoke throws this when Java access control blocks the call.
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            // An exception thrown by the user method itself arrives wrapped in
            // InvocationTargetException. ProxyUtils.invocationTargetCheck builds the exception
            // that is thrown here instead.
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void addCheckpointRunning(DpDbContext dbx) throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("addCheckpointRunning"))
            throw new DpCallbackException("addCheckpointRunning() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("addCheckpointRunning");
        try {
            met.invoke(this.backupObject, dbx);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void candidateChkNotModified(DpDbContext dbx) throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("candidateChkNotModified"))
            throw new DpCallbackException("candidateChkNotModified() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("candidateChkNotModified");
        try {
            met.invoke(this.backupObject, dbx);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void candidateCommit(DpDbContext dbx, int timeoutSecs) throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("candidateCommit"))
            throw new DpCallbackException("candidateCommit() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("candidateCommit");
        try {
            // timeoutSecs is boxed to Integer for invoke and unboxed again into the user method's
            // parameter.
            met.invoke(this.backupObject, dbx, timeoutSecs);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void candidateConfirmingCommit(DpDbContext dbx) throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("candidateConfirmingCommit"))
            throw new DpCallbackException("candidateConfirmingCommit() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("candidateConfirmingCommit");
        try {
            met.invoke(this.backupObject, dbx);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void candidateReset(DpDbContext dbx) throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("candidateReset"))
            throw new DpCallbackException("candidateReset() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("candidateReset");
        try {
            met.invoke(this.backupObject, dbx);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void candidateRollbackRunning(DpDbContext dbx) throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("candidateRollbackRunning"))
            throw new DpCallbackException("candidateRollbackRunning() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("candidateRollbackRunning");
        try {
            met.invoke(this.backupObject, dbx);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void candidateValidate(DpDbContext dbx) throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("candidateValidate"))
            throw new DpCallbackException("candidateValidate() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("candidateValidate");
        try {
            met.invoke(this.backupObject, dbx);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void copyRunningToStartup(DpDbContext dbx) throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("copyRunningToStartup"))
            throw new DpCallbackException("copyRunningToStartup() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("copyRunningToStartup");
        try {
            met.invoke(this.backupObject, dbx);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void delCheckpointRunning(DpDbContext dbx) throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("delCheckpointRunning"))
            throw new DpCallbackException("delCheckpointRunning() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("delCheckpointRunning");
        try {
            met.invoke(this.backupObject, dbx);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void deleteConfig(DpDbContext dbx, int db) throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("deleteConfig"))
            throw new DpCallbackException("deleteConfig() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("deleteConfig");
        try {
            // db is boxed to Integer and passed after dbx, so the user method's parameter order
            // must be (context, db).
            met.invoke(this.backupObject, dbx,db);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void lock(DpDbContext dbx, int db) throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("lock"))
            throw new DpCallbackException("lock() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("lock");
        try {
            // Same argument shape as deleteConfig: the context followed by the boxed db number.
            met.invoke(this.backupObject, dbx, db);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void lockPartial(DpDbContext dbx, int db, int lockId,
            ConfObject[][] path) throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("lockPartial"))
            throw new DpCallbackException("lockPartial() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("lockPartial");
        try {
            // path is passed as one argument, the whole ConfObject[][], rather than being spread
            // out, because three other arguments come before it in the varargs call.
            met.invoke(this.backupObject, dbx, db, lockId, path);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void unlock(DpDbContext dbx, int db) throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("unlock"))
            throw new DpCallbackException("unlock() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("unlock");
        try {
            met.invoke(this.backupObject, dbx,db);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void unlockPartial(DpDbContext dbx, int db, int lockId)
            throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("unlockPartial"))
            throw new DpCallbackException("unlockPartial() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("unlockPartial");
        try {
            // lockId is passed after db, matching the interface order. This gives three arguments
            // in all.
            met.invoke(this.backupObject, dbx, db, lockId);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }

    public void runningChkNotModified(DpDbContext dbx)
            throws DpCallbackException {
        Method met;
        if (!this.actionTable.containsKey("runningChkNotModified"))
            throw new DpCallbackException("runningChkNotModified() not implemented", 
                       ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        
        met = this.actionTable.get("runningChkNotModified");
        try {
            // A check that takes only the context and returns nothing. Any failure has to surface
            // as an exception from the user method.
            met.invoke(this.backupObject, dbx);
        } catch (IllegalArgumentException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (IllegalAccessException iae) {
            throw new DpCallbackException(iae.getMessage(), 
                      ErrorCode.ERR_INTERNAL, iae);
        } catch (InvocationTargetException ite) {
            throw ProxyUtils.invocationTargetCheck(ite);
        }
    }
    
    private static Method[] getMethodsWithAnnotation(Class<DpDbCallback> c, 
                                                     DBCBType typ) {
        
        ArrayList<Method> metArr = new ArrayList<Method>();
        for (Method met: c.getDeclaredMethods()) {
            if (met.isAnnotationPresent(DBCallback.class)) {
                DBCallback dbCB = met.getAnnotation(DBCallback.class);
                // A method is added once for each matching entry in callType, so a template that
                // lists the same type twice appears twice in the result.
                for (DBCBType t: dbCB.callType()) {
                    if (t.equals(typ)) 
                        metArr.add(met);
                }
            }
        }
        // The sized array argument lets toArray fill it directly instead of allocating a new one.
        return metArr.toArray(new Method[metArr.size()]);
    }
    
    /**
     * Constructs a DBCallbackProxy object to implement DB callbacks, 
     * registered using the @{@link DBCallback} annotation.
     * @param obj  - The user object implementing DB callbacks.
     * @return an array holding the proxy, or an empty array if no
     *         DB callbacks are annotated.
     */
    public static DBCallbackProxy[] getDBCallbackProxys(Object obj) throws DpCallbackException {
        // One proxy collects every annotated method of the object. It is created only once some
        // annotation type has at least one template, so an object with no usable annotation gives
        // no proxy.
        DBCallbackProxy proxy = null;
        // getMethods returns only public methods, inherited ones included. An annotated non-public
        // method is never seen and is ignored without error.
        for (Method method: obj.getClass().getMethods()) {
            DBCallback dbCB = method.getAnnotation(DBCallback.class);
            if (dbCB != null) {
                // Each type in callType is matched on its own, so one user method can register
                // under several types and template names.
                DBCBType[] cbTypeArr = dbCB.callType();
                for (DBCBType atype: cbTypeArr) {
                    // Get all template calls matching the @DBCallback type
                    Method[] templateMethods = getMethodsWithAnnotation(DpDbCallback.class,
                                                                        atype);
                    // Skip types without any template method
                    if (templateMethods == null || templateMethods.length == 0) {
                        // A type with no template method is skipped without error, so that
                        // annotation has no effect for that type.
                        continue;
                    }

                    if (proxy == null)
                        proxy = new DBCallbackProxy(obj);

                    // Tracks whether this type found a template with a matching signature. If none
                    // did, the annotation is treated as a misuse below.
                    boolean registered = false;
                    for (Method imet: templateMethods) {
                        // The first template that compareMethods accepts wins, and the loop stops
                        // there.
                        if (ProxyUtils.compareMethods(imet, method)) {
                            //matching method and datatype
                            proxy.addActionCapability(atype);
                            // The key is the template's name, which the dispatch methods look up.
                            // If two user methods match the same template, whichever getMethods
                            // returns last replaces the other.
                            proxy.addActionMethod(imet.getName(), method);
                            registered = true;
                            break;
                        }
                    }
                    // Reached when templates exist for the type but none has a compatible
                    // signature. Construction fails at once instead of leaving a callback that
                    // could never dispatch.
                    if (!registered)
                        throw new DpCallbackException("annotation " + atype + 
                                " in class " + obj.getClass().getSimpleName() +
                                " not applicable for " + method.toGenericString(),
                                ErrorCode.ERR_INTERNAL, 
                                new IllegalArgumentException());
                }
            }
        }
        // The array form allows either no proxy or exactly one: zero length when nothing was
        // registered, otherwise one element.
        if (proxy == null) {
            return new DBCallbackProxy[0];
        } else {
            return new DBCallbackProxy[] {proxy};
        }
    }
}
