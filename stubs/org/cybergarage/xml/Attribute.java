// Stand-in for org.cybergarage.xml.Attribute (CyberLink UPnP): an XML attribute, here just its name.
package org.cybergarage.xml;

public class Attribute {
    private final String name;

    public Attribute(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
