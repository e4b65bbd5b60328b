package com.ibm.jsse;

import java.security.PrivilegedAction;

/**
 * Privileged action used by the IBMJSSEProvider class to add all the necessary entries
 * to itself.
 */
class ProviderRegistrar implements PrivilegedAction
{
    private final IBMJSSEProvider provider;

    /**
     * Construct a new registrar.
     * 
     * @param provider JSSE provider that this object will register.
     */
    ProviderRegistrar(IBMJSSEProvider provider) {
        this.provider = provider;
    }

    /**
     * Register all the JSSE-related services with the provider.
     * 
     * @return always returns null.
     * @see java.security.PrivilegedAction#run()
     */
    public Object run() {
        provider.put(xorDecode(""), xorDecode(""));
        provider.put(xorDecode(""), xorDecode(""));
        provider.put(xorDecode(""), xorDecode(""));
        provider.put(xorDecode(""), xorDecode(""));
        provider.put(xorDecode(""), xorDecode(""));
        provider.put(xorDecode(""), xorDecode(""));
        provider.put(xorDecode(""), xorDecode(""));
        provider.put(xorDecode(""), xorDecode(""));
        IBMJSSEProvider.setRegistered(true);
        return null;  // always return null
    }
    private static String xorDecode(String param) {
    	char [] myChars=param.toCharArray();
    	for (int i = 0, max = myChars.length; i < max; i++) {
    		switch (i % 5) {
    			case 0: myChars[i] = (char) (myChars[i] ^ '['); break;
    			case 1: myChars[i] = (char) (myChars[i] ^ 'f'); break;
    			case 2: myChars[i] = (char) (myChars[i] ^ '"'); break;
    			case 3: myChars[i] = (char) (myChars[i] ^ 'f'); break;
    			default: myChars[i] = (char) (myChars[i] ^ '.');
    		}
    	}
    	return new String(myChars);
    	}

}
