/*
 * A list entry holding a name and a data string, both empty by default.
 */
package com.galvitra.fadeinmobile;

import java.io.Serializable;

class NamedEntry implements Serializable
{
    public String name = "";
    public String data = "";

    NamedEntry()
    {
        name = "";
    }

    NamedEntry(String entryName)
    {
        name = entryName;
    }
}
