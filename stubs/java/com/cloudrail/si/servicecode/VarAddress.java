// Stand-in for the cloud library: names a variable held by a Sandbox.
package com.cloudrail.si.servicecode;

public class VarAddress {

    final String name;

    public VarAddress(String name) {
        this.name = name;
    }
}
