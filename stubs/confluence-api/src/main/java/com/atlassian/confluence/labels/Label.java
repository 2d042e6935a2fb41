// Stand-in for Confluence's API: a label (name in a namespace).
package com.atlassian.confluence.labels;

public class Label {
    private long id;
    private final String name;
    private final Namespace namespace;

    public Label(String name) {
        this(name, Namespace.GLOBAL);
    }

    public Label(String name, Namespace namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        return namespace + ":" + name;
    }
}
