/*
 * Immutable holder for a method name, a hex offset string and a signature line, all set once by
 * the constructor.
 */
package com.dz.quick.Offseting;

public class Entry {
    public final String methodName;
    public final String hexOffset;
    public final String signatureLine;

    public Entry(String name, String hex, String sigLine) {
        this.methodName = name;
        this.hexOffset = hex;
        this.signatureLine = sigLine;
    }
}
