// Stand-in for the cloud library: one command of its service code.
package com.cloudrail.si.servicecode;

public interface Command {

    String getID();

    void execute(Sandbox sandbox, Object[] data);
}
