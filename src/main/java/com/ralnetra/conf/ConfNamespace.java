package com.ralnetra.conf;

import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a namespace, identified by its hash, id, URI and
 * prefix.
 */
public abstract class ConfNamespace {

    /**
     * Shared across all threads and callers. Every lookup below falls back to this list only after
     * its primary search finds nothing. The list is stored as given by reinstallRemovedNs, and
     * null disables the fallback.
     */
    private static List<ConfNamespace> removedNsList = null;

    @Override
    public String toString() {
        // A namespace prints as its URI.
        return uri();
    }

    /**
     * @return hash for this namespace
     */
    public abstract int hash();

    /**
     * @return identifier for this namespace
     */
    public abstract String id();

    /**
     * @return namespace URI
     */
    public abstract String uri();

    /**
     * @return XML namespace URI
     */
    public abstract String xmlUri();

    /**
     * @return prefix for the namespace
     */
    public abstract String prefix();

    /**
     * 
     * @deprecated
     * */
    @Deprecated
    public int toHash(String str) {
        return stringToHash(str);
    }

    /**
     * 
     * @deprecated
     * */
    @Deprecated
    public String toString(int hash) {
        return hashToString(hash);
    }

    /**
     * @param hash
     *            a hash for a namespace
     * @param ns_list
     *            an array of namespaces
     * @return namespace
     */
    public static ConfNamespace findNamespace(int hash,
                                              ArrayList<ConfNamespace> ns_list) {
        ConfNamespace ns;
        ArrayList<ConfNamespace> nsl = Maapi.getAutoNsList(ns_list);

        // The first namespace in list order with a matching hash wins.
        ns = findNsFromHash(hash, nsl);

        if (ns == null && removedNsList != null) {
            ns = findNsFromHash(hash, removedNsList);
        }
        return ns;
    }

    private static ConfNamespace findNsFromHash(int hash,
                                                List<ConfNamespace> nsl) {
        if (nsl != null) {
            for (int i = 0; i < nsl.size(); i++) {
                ConfNamespace ns0 = nsl.get(i);
                if (ns0.hash() == hash) {
                    return ns0;
                }
            }
        }
        return null;
    }

    /**
     * @param id
     *            identifier of a namespace
     * @return namespace
     */
    public static ConfNamespace findNamespace(String id) {
        ArrayList<ConfNamespace> nsl = Maapi.getAutoNsList();
        return findNamespace(id, nsl);
    }

    /**
     * @param id
     *            identifier of a namespace
     * @param ns_list
     *            the array to search in
     * @return namespace
     */
    public static ConfNamespace findNamespace(String id,
                                              ArrayList<ConfNamespace> ns_list) {
        ConfNamespace ns;
        ArrayList<ConfNamespace> nsl = Maapi.getAutoNsList(ns_list);

        ns = findNsFromId(id, nsl);
        if (ns == null && removedNsList != null) {
            ns = findNsFromId(id, removedNsList);
        }
        return ns;
    }

    private static ConfNamespace findNsFromId(String id,
                                              List<ConfNamespace> nsl) {
        // A null list simply yields no match.
        if (nsl != null) {
            for (int i = 0; i < nsl.size(); i++) {
                ConfNamespace ns = nsl.get(i);
                // An argument matches either the namespace id or its URI; the first match in list
                // order wins.
                if (ns.id().equals(id)) {
                    return ns;
                }
                if (ns.uri().equals(id)) {
                    return ns;
                }
            }
        }
        return null;
    }

    /**
     * @param prefix
     *            the prefix
     * @return namespace
     */
    public static ConfNamespace findNamespaceFromPrefix(String prefix) {
        return lookupNamespaceFromPrefix(prefix);
    }

    /**
     * @param prefix
     *            the prefix
     * @param ns_list
     *            an array of namespaces
     * @return namespace
     */
    public static ConfNamespace
        findNamespaceFromPrefix(String prefix,
                                ArrayList<ConfNamespace> ns_list) {
        ConfNamespace ns;
        ArrayList<ConfNamespace> nsl = Maapi.getAutoNsList(ns_list);

        ns = findNsFromPrefix(prefix, nsl);
        if (ns == null && removedNsList != null) {
            ns = findNsFromPrefix(prefix, removedNsList);
        }
        return ns;
    }

    /**
     * 
     * @param prefix
     *      the prefix
     * @return namespace
     *      
     */
    public static ConfNamespace findNamespaceFromPrefix(ConfPath path,
                                                    MountIdInterface mountIdGetter, String prefix) {
        ConfNamespace    ns;
        ArrayList<ConfNamespace>  nsl = Maapi.getAutoNsList();
        
        try {
            // The mount id getter is installed only while the path still defers parsing. Any
            // failure here returns null rather than propagating.
            if (path.isParsingDeferred())   //LazyParsing             
                path.setMountIdGetter(mountIdGetter);     
        } catch (Exception e) {     
            return null;
        }
                    
        MaapiSchemas sch = Maapi.getSchemas();
        // Unlike findNamespaceFromRootTag, a missing schema here throws instead of returning null.
        if (sch == null) 
            throw new RuntimeException("Maapi.loadSchemas() need to be performed.");
        MaapiSchemas.CSMNsMap mnsMap = sch.findCSMNsMap(path.getLatestMountId());
        
        if (mnsMap == null) {
            throw new RuntimeException("no namespace map for mountid " + path.getLatestMountId());
        }
                
        // Only the prefix map of the path's latest mount id is consulted, and there is no fallback
        // to removed namespaces here. lookupNamespaceFromPrefix with a path adds that fallback.
        String ns_str = mnsMap.getNSByPrefix(prefix);
        ns = findNsFromId(ns_str, nsl);            
        
        return ns;
    }   
    
    /**
     * 
     * @param path
     * @param namespaceName
     *              xml namespace name      
     * @return namespace
     * @throws IOException 
     * @throws ConfException 
     */
    public static ConfNamespace findNamespaceFromNsName(ConfPath path,                                                    
                                                    MountIdInterface mountIdGetter, String namespaceName) throws ConfException, IOException {
        ConfNamespace ns;
        ArrayList<ConfNamespace>  nsl = Maapi.getAutoNsList();
        
        try {
            if (path.isParsingDeferred())   //LazyParsing             
                path.setMountIdGetter(mountIdGetter);                                     
        } catch (Exception e) {     
            return null;
        }
        
        MaapiSchemas sch = Maapi.getSchemas();
        if (sch == null) {
            throw new RuntimeException("Maapi.loadSchemas() need to be performed.");
        }
            
        // The mount id comes from the getter, not from the path's latest mount id, although the
        // error message below reports the latter.
        List<String> mountId = mountIdGetter.getMountId(path);            
        MaapiSchemas.CSMNsMap mnsMap = sch.findCSMNsMap(mountId);
        
        if (mnsMap == null) {
            throw new RuntimeException("no namespace map for mountid " + path.getLatestMountId());
        }
                
        String ns_str = mnsMap.getNSByXmlNs(namespaceName);
        ns = findNsFromId(ns_str, nsl);            
        
        return ns;
    }
             

    private static ConfNamespace findNsFromPrefix(String prefix,
                                                  List<ConfNamespace> nsl) {
        ConfNamespace ns;
        ConfNamespace retNs = null;
        if (nsl != null) {
            for (int i = 0; i < nsl.size(); i++) {
                ns = nsl.get(i);
                // The whole list is scanned, so a prefix shared by two namespaces in the same list
                // always throws AmbiguousNamespaceException instead of picking one.
                if (ns.prefix().equals(prefix)) {
                    if (retNs != null) {
                        throw new AmbiguousNamespaceException(
                                                              "Ambiguous namespace for prefix '"
                                                                  + prefix +
                                                                  "'");
                    }
                    retNs = ns;
                }
            }
        }
        return retNs;
    }

    /**
     * @param tagName
     *            the tag name
     * @return namespace
     */
    public static ConfNamespace findNamespaceFromRootTag(String tagName) {
        MaapiSchemas sch = Maapi.getSchemas();
        // Returns null rather than throwing when schemas are not loaded.
        if (sch == null)
            return null;
        MaapiSchemas.CSSchema css = sch.findCSSchemaFromUniqueRoot(tagName);

        if (css != null)
            return findNamespace(css.getURI(), null);

        return null;
    }

    /**
     * @param hash
     *            a hash
     * @return namespace
     */
    public static ConfNamespace lookupNamespaceFromHash(int hash) {
        ConfNamespace ns;
        ArrayList<ConfNamespace> nsl = Maapi.getAutoNsList();
        ns = findNsFromHash(hash, nsl);
        if (ns == null && removedNsList != null) {
            ns = findNsFromHash(hash, removedNsList);
        }
        return ns;
    }

    /**
     * @param xmlUri
     *            namespace URI
     * @return namespace
     */
    public static ConfNamespace lookupNamespaceFromURI(String xmlUri) {
        ConfNamespace ns;
        ArrayList<ConfNamespace> nsl = Maapi.getAutoNsList();
        ns = findNsFromId(xmlUri, nsl);
        if (ns == null && removedNsList != null) {
            ns = findNsFromId(xmlUri, removedNsList);
        }
        return ns;
    }

    /**
     * @param prefix
     *            the prefix
     * @return namespace
     */
    public static ConfNamespace lookupNamespaceFromPrefix(String prefix) {
        // First try the namespace map of the thread's default mount id,
        // then fall back to searching all known namespaces.
        ConfNamespace ns;

        List<String> mountId = MaapiSchemas.getThreadDefaultMountId();
        if(mountId != null) {
            MaapiSchemas.CSMNsMap mnsMap = Maapi.getSchemas().findCSMNsMap(mountId);
            if (mnsMap != null) {            
                String ns_str = mnsMap.getNSByPrefix(prefix);
                // A hit in the mount-specific map is returned directly, so the ambiguity check in
                // findNsFromPrefix never applies to it.
                ns = findNamespace(ns_str, null);
                if (ns != null)
                    return ns;
            }    
        }      
                

        ArrayList<ConfNamespace> nsl = Maapi.getAutoNsList();        
        // The fallback searches every known namespace and throws if the prefix is ambiguous there.
        ns = findNsFromPrefix(prefix, nsl);
        if (ns == null && removedNsList != null) {
            ns = findNsFromPrefix(prefix, removedNsList);
        }
        return ns;
    }
    
    /**
     * 
     * @param prefix
     * @return namespace
     */
    public static ConfNamespace lookupNamespaceFromPrefix(ConfPath path, 
                        MountIdInterface mountIdGetter, String prefix) {
        ConfNamespace ns = findNamespaceFromPrefix(path, mountIdGetter, prefix);
        if (ns == null && removedNsList != null) {
            ns = findNsFromPrefix(prefix, removedNsList);
        }
        return ns;
    }
         

    /**
     * For internal use only
     * 
     * @param tagHash
     *            the hash to be converted to string
     * @return string
     */
    public static String hashToString(int tagHash) {

        MaapiSchemas schemas = Maapi.getSchemas();
        if (schemas == null){
            // Throws when no schema is loaded, unlike the lookup methods, which return null.
            throw new IllegalStateException(
                                            "Schemas has not been  loaded, instantiate a com.ralnetra.maapi.Maapi object first");
        }
        String tagStr = schemas.hashToString(tagHash);

        // Removed namespaces are consulted only when the loaded schema has no name for this hash.
        if (tagStr == null && removedNsList != null) {
            String t0 = null;
            for (ConfNamespace ns : removedNsList) {
                t0 = findRemovedNsToString(ns, tagHash);
                if (t0 != null) {
                    tagStr = t0;
                    break;
                }
            }
        }
        return tagStr;
    }

    /**
     * @param tag
     *            the tag to be converted into string
     * @param ns_list
     *            an array of namespaces
     * @return string
     * @deprecated
     */
    @Deprecated
    public static String tagToString(int tag, ArrayList<ConfNamespace> ns_list) {
        // The returned list is discarded; the conversion itself goes through hashToString.
        Maapi.getAutoNsList(ns_list);
        return hashToString(tag);
    }

    /**
     * For internal use only
     * 
     * @param tagString
     *            the string to be converted into a hash
     * @return the hash
     */
    public static int stringToHash(String tagString) {

        MaapiSchemas schemas = Maapi.getSchemas();
        if (schemas == null)
            throw new IllegalStateException(
                                            "Schemas has not been  loaded, instantiate a com.ralnetra.maapi.Mappi object first");

        int tagHash = schemas.stringToHash(tagString);

        // A non-positive hash counts as "not found", and so does a result of 0 from the
        // removed-namespace search.
        if (tagHash <= 0 && removedNsList != null) {
            int t0 = 0;
            for (ConfNamespace ns : removedNsList) {
                t0 = findRemovedNsToHash(ns, tagString);
                if (t0 != 0) {
                    tagHash = t0;
                    break;
                }
            }
        }
        return tagHash;
    }

    /**
     * @param str
     *            string to convert into tag
     * @return tag in integer form
     * @deprecated
     */
    @Deprecated
    public static int stringToTag(String str) {
        return stringToTag(str, null);
    }

    /**
     * @param str
     *            a string
     * @param ns_list
     *            an array of namespaces
     * @return the tag in int form
     * @deprecated
     */
    @Deprecated
    public static int stringToTag(String str, ArrayList<ConfNamespace> ns_list) {
        // The namespace list is ignored.
        return stringToHash(str);
    }

    /**
     * Set the list of namespaces that have been removed
     * 
     * @param removedNsList
     *            this is a list of namespaces that have been removed
     */
    public static void
        reinstallRemovedNs(List<ConfNamespace> removedNsList) {
        ConfNamespace.removedNsList = removedNsList;
    }

    private static String findRemovedNsToString(ConfNamespace ns, int hash) {
        // This relies on a naming convention in the removed namespace's class. A public field X
        // holds the hash, and a field X_ holds the matching string. Fields that cannot be read as
        // a number, or have no X_ companion, throw and are skipped.
        for (Field f : ns.getClass().getFields()) {
            try {
                if (f.getLong(ns) == hash) {
                    String fname = f.getName();
                    Field f2 = ns.getClass().getField(fname + "_");
                    return (String)(f2.get(ns));
                }
            } catch (Throwable e) {
                // skip
            }
        }
        return null;
    }

    private static int findRemovedNsToHash(ConfNamespace ns, String tagStr) {
        if (tagStr == null) {
            return 0;
        }
        for (Field f : ns.getClass().getFields()) {
            try {
                // This is the inverse of findRemovedNsToString. A field whose value equals the
                // string names the hash field, found by dropping its last character, so X_ leads
                // to X. Fields that do not fit are skipped through the catch.
                if (tagStr.equals(f.get(ns))) {
                    String fname = f.getName();

                    Field f2 = ns.getClass().getField(
                                                      fname.substring(0,
                                                                      fname.length() -
                                                                          1));
                    return f2.getInt(ns);
                }
            } catch (Throwable e) {
                // skip
            }
        }
        return 0;
    }

    /**
     * Check if URI is a crunched namespace.
     * 
     * Crunched namespaces have the form "_aaaa#bbbb".
     * 
     * Note: This does not guarantee that the namespace is in fact "crunched",
     * just that the URI could be a crunched namespace.
     * 
     * @param nsUri
     *            the namespace URI to be checked
     * @return true if URI could be a crunched namespace, false otherwise
     */
    public static boolean isCrunchedNs(String nsUri) {
        // The string needs a leading underscore, at least one character, '#', and at least one
        // more character. "_a#b" matches; "_#b" and "a#b" do not.
        return nsUri != null && nsUri.matches("^_.+#.+");
    }

    /**
     * Extract the XML URI from a crunched namespace.
     * 
     * Note: If URI is not a crunched namespace, the same URI passed in is
     * returned without modification to it.
     * 
     * @param nsUri
     *            the namespace URI to be truncated
     * @return the XML URI, or original input string if it was not crunched
     */
    public static String truncateToXMLUri(String nsUri) {
        if(isCrunchedNs(nsUri)) {
            // The reluctant match strips only up to the first '#', so "_a#b#c" becomes "b#c".
            return nsUri.replaceFirst("^_.+?#", "");
        }
        return nsUri;
    }
}
