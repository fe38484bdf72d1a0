package com.ralnetra.navu;

/**
 * A qualified XML element name: a namespace and a local tag name.
 * Used by the XML to ConfXMLParam handlers to match XML elements
 * against schema nodes.
 */
class QName {

    private final String uri;
    private final String tagName;

    /**
     * Creates a qualified name.
     *
     * @param uri the namespace (may be null or empty when the element
     *        has no namespace)
     * @param tagName the local tag name
     */
    QName(String uri, String tagName) {
        this.uri = uri;
        this.tagName = tagName;
    }

    /**
     * @return the namespace of this name (may be null or empty)
     */
    String getURI() {
        return uri;
    }

    /**
     * @return the local tag name
     */
    String getTagName() {
        return tagName;
    }

    @Override
    public String toString() {
        // An absent or empty namespace prints only the tag. Otherwise the namespace is wrapped in
        // braces before the tag, so uri "a" with tag "b" prints "{a}b".
        return (uri == null || uri.isEmpty()) ? tagName
            : "{" + uri + "}" + tagName;
    }
}
