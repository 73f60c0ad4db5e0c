package com.dz.quick.Offseting;

public class OffsetEntry {
    public String namespaceName;
    public String className;
    public String member;    // Full signature (methods) or field line without "// 0x"
    public String type;      // Method | Field
    public String offsetHex; // e.g., 0x1A2B
    public String searchKey; // Lowercased concatenation of the entry's fields

    /**
     * Five labelled lines with no trailing newline. Null text fields print as empty.
     */
    public String toClipboardBlock() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("Namespace : ").append(namespaceName == null ? "" : namespaceName).append('\n');
        sb.append("Class Name : ").append(className == null ? "" : className).append('\n');
        // `type` must be set, since it is dereferenced. Any value other than "Method" is labelled
        // as a field.
        sb.append(type.equals("Method") ? "Function : " : "Field : ").append(member == null ? "" : member).append('\n');
        sb.append("Offset Type : ").append(type).append('\n');
        sb.append("Offset : ").append(offsetHex == null ? "" : offsetHex);
        return sb.toString();
    }
}
