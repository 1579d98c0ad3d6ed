/*
 * Runs the debug.out command. Each argument that is a VarAddress is replaced, in the caller's
 * array, by the sandbox variable it points to. Then every argument's toString is joined with no
 * separator and printed as one line to standard output. A null element throws
 * NullPointerException.
 */
package com.cloudrail.si.servicecode.commands.debug;

import com.cloudrail.si.servicecode.Command;
import com.cloudrail.si.servicecode.Sandbox;
import com.cloudrail.si.servicecode.VarAddress;

public class Out implements Command {

	public static final String COMMAND_ID = "debug.out";
	private static final boolean	assertionsOff	= true;

	@Override
	public String getID() {
		return COMMAND_ID;
	}

	@Override
	public void execute( final Sandbox sandbox, final Object[] data ) {
		if( !Out.assertionsOff ) 
			if( data.length < 1 ) throw new AssertionError();
			
		final StringBuilder b = new StringBuilder();
		for( int i = 0; i < data.length; i++ ) {
			if( data[i] instanceof VarAddress )
				data[i] = sandbox.getVariable( (VarAddress)data[i] );
			
			b.append( data[i].toString() );
		}
		System.out.println( b.toString() );
	}
}
