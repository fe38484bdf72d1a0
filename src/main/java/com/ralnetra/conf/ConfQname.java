package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Qualified name value, consisting of a namespace prefix and a local name.
 */
public class ConfQname
        extends ConfValue
        implements Cloneable, Serializable, Comparable<ConfQname> {
    private static final long serialVersionUID = 2311606607194051536L;
    private static Logger LOGGER = LogManager.getLogger(ConfQname.class);

    private String prefix;
    private String name;

    /**
     * Create a ConfQname from strings.
     * @param prefix namespace prefix.
     * @param name local name.
     */
    public ConfQname(final String prefix, final String name) {
        // The prefix must not be null; the string "undefined" marks an unqualified name and is
        // stored as a null prefix.
        if (prefix.equals("undefined")) this.prefix = null;
        else this.prefix = prefix;
        this.name = name;
    }

    /**
     * Create a ConfQname representation from erlang.
     * @param o erlang ConfEObject.
     * @exception com.ralnetra.conf.ConfException
     * @see ConfETuple
     */
    public ConfQname(final ConfEObject o) throws ConfException {
        // Any cast or element failure, including the arity error below, is wrapped into a
        // ConfBadTermException with ERR_BADTYPE.
        try {
            ConfETuple t = (ConfETuple)o;
            // A one-element tuple {Name} is an unqualified name.
            if (t.arity() == 1) {
                this.prefix = null;
                this.name = ((ConfEAtom)t.elementAt(0)).atomValue();
            }
            else if (t.arity() == 2) {
                // Accepts both the tagged form {18, {Prefix, Name}} that encode() writes and a
                // bare {Prefix, Name}.
                if (t.elementAt(0) instanceof ConfELong &&
                    ((ConfELong)t.elementAt(0)).intValue() == 18 &&
                    t.elementAt(1) instanceof ConfETuple)
                {
                    t = (ConfETuple)t.elementAt(1);
                }
                final String p = ((ConfEAtom)t.elementAt(0)).atomValue();
                this.name = ((ConfEAtom)t.elementAt(1)).atomValue();
                // "undefined" maps back to a null prefix, mirroring encode().
                if (p.equals("undefined"))  this.prefix = null;
                else this.prefix = p;
            }
            else throw new ConfException("arity to big :" + t.arity());
        } catch (final Throwable e) {
            LOGGER.error("Need strings to mk qname");
            throw new ConfBadTermException("Need strings to mk qname",
                                           ErrorCode.ERR_BADTYPE, e);
        }
    }

   /**
    * Get namespace prefix for this name.
    * @return String prefix. If the prefix is null, this means
    * that the ConfQname represent an unqualified name.
    */
   public String getPrefix() {
       return this.prefix;
   }

   /**
    * Get name component.
    * @return String local name.
    */
   public String getName() {
      return this.name;
   }

    public boolean equals(final Object o) {
        if (o == this)
            return true;
        if ((o == null) || (o.getClass() != this.getClass()))
            return false;
        final ConfQname other = (ConfQname)o;
        if (this.prefix == null)
            return  other.prefix == null && other.name.equals(name);
        else
            return prefix.equals(other.prefix) && other.name.equals(name);
    }

    /**
     * The prefix is mixed in only when present, matching equals(), where a null prefix never
     * equals a non-null one.
     */
    public int hashCode() {
        int hash = 7;
        if (this.prefix == null)
            hash = hash * 31 + this.name.hashCode();
        else {
            hash = hash * 31 + this.name.hashCode();
            hash = hash * 31 + this.prefix.hashCode();
        }
        return hash;
    }

    public String toString() {
        if (this.prefix == null)
            return this.name;
        return this.prefix+":"+this.name;
    }

    /**
     * Encode this ConfQname to erlang.
     * @return erlang ConfEObject representation of this name.
     */
    public ConfEObject encode() {
        ConfEAtom p;
        // A null prefix goes out as the atom "undefined" so the decoding constructor restores it
        // as null.
        if (this.prefix == null) p = new ConfEAtom("undefined");
        else p = new ConfEAtom(this.prefix);

        return new ConfETuple(new ConfEObject[] { new
                              ConfELong(18L),
                              new ConfETuple(new ConfEObject[] { p, new
                                             ConfEAtom(this.name) })
        });
    }

    public int compareTo(final ConfQname o) {
        // an unqualified name (null prefix) sorts first
        final int retcode = prefix == null ? (o.prefix == null ? 0 : -1)
            : o.prefix == null ? 1 : prefix.compareTo(o.prefix);
        if (retcode != 0) return retcode;
        return name.compareTo(o.name);
    }
}
