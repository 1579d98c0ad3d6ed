// Stand-in for the cloud library: the variables that commands read and write.
package com.cloudrail.si.servicecode;

import java.util.HashMap;
import java.util.Map;

public class Sandbox {

    private final Map<String, Object> variables = new HashMap<>();

    public Object getVariable(VarAddress address) {
        return variables.get(address.name);
    }

    public void setVariable(VarAddress address, Object value) {
        variables.put(address.name, value);
    }
}
