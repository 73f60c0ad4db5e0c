/*
 * Reads a text dump from a content Uri line by line as UTF-8 and turns it into method and field
 * entries. Namespace comment lines and type header lines set the namespace and class that later
 * entries carry until the next header. A "// RVA:" line supplies an offset for the next code line,
 * which becomes a method. Other lines that look like method signatures become methods with offset
 * "0x0", and lines with a "// 0x" marker become fields. These checks run in that order for each
 * line, so a line taken by an earlier check is never tried by a later one.
 */
package com.dz.quick.Offseting;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Dumps parser:
 * - Method RVA: a line like "// RVA: 0x..." followed by a real method line
 * - Fields: "Name; // 0xHEX"
 */
public class Parser {

    /**
     * While true, lines that look like method signatures but follow no RVA line are still listed,
     * with offset "0x0".
     */
    private static final boolean INCLUDE_NON_RVA_METHODS = true;

    /** Type headers with any run of modifiers, such as "public static class" or "internal enum". */
    private static final Pattern TYPE_HEADER = Pattern.compile(
            "((public|internal|protected|private|static|sealed|abstract) )*(class|struct|interface|enum) ");

    /**
     * The 1<<20 char buffer and 4096-entry list capacities only affect allocation. Each list keeps
     * file order.
     */
    public static ParseResult parseAll(ContentResolver cr, Uri uri) throws Exception {
        ArrayList<OffsetEntry> methods = new ArrayList<OffsetEntry>(1 << 12);
        ArrayList<OffsetEntry> fields  = new ArrayList<OffsetEntry>(1 << 12);

        InputStream is = cr.openInputStream(uri);
        // ContentResolver.openInputStream can return null; that case is turned into an exception
        // here instead of failing inside the reader.
        if (is == null) throw new IllegalStateException("Unable to open file");
        BufferedReader br = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8), 1 << 20);

        String line;
        // Both start empty, so entries before any namespace or type header carry empty strings.
        String currentNamespace = "";
        String currentClass     = "";

        while ((line = br.readLine()) != null) {
            String text = line.trim();

            // Namespace header
            if (text.startsWith("// Namespace:")) {
                currentNamespace = text.substring("// Namespace:".length()).trim();
                continue;
            }

            // Class-like/type header
            if (startsWithAny(text,
                    "public class ", "internal class ", "protected class ", "private class ", "sealed class ", "abstract class ", "class ",
                    "public struct ", "internal struct ", "protected struct ", "private struct ", "struct ",
                    "public interface ", "internal interface ", "protected interface ", "private interface ", "interface ")
                    || TYPE_HEADER.matcher(text).lookingAt()) {
                // The class name is the header text before any '{', modifiers included. For
                // example, "public sealed class Foo : Bar {" gives "public sealed class Foo :
                // Bar". Enum headers reach this point only through TYPE_HEADER.
                int brace = text.indexOf('{');
                String header = (brace >= 0) ? text.substring(0, brace).trim() : text;
                currentClass = header;
                continue;
            }

            // METHODS
            if (text.startsWith("// RVA:")) {
                // Find the actual method signature on the next non-empty, non-meta line
                String signature = null;
                String probe;
                // The probe reads from the same reader, so every line it consumes, the signature
                // included, is skipped by the outer loop. That is why an RVA's signature is not
                // listed again as a method without an RVA.
                while ((probe = br.readLine()) != null) {
                    String t = probe.trim();
                    if (t.length() == 0) continue;
                    if (t.startsWith("//")) continue;
                    if (t.startsWith("[")) continue; // attributes like [Attribute...]
                    signature = t;
                    break;
                }
                // If input ends before a signature is found, the RVA line is dropped and the outer
                // loop then ends.
                if (signature == null) continue;

                String offsetHex = extractOffsetFromRvaLine(text);

                OffsetEntry e = new OffsetEntry();
                e.namespaceName = currentNamespace;
                e.className     = currentClass;
                e.member        = signature;
                e.type          = "Method";
                e.offsetHex     = offsetHex;

                // searchKey joins member, class, namespace, offset and type with spaces,
                // lowercased with Locale.US.
                e.searchKey = (safe(e.member) + " " + safe(e.className) + " " + safe(e.namespaceName)
                        + " " + safe(e.offsetHex) + " Method").toLowerCase(Locale.US);

                methods.add(e);

            } else if (INCLUDE_NON_RVA_METHODS && looksLikeMethodSignature(text)) {
                // Methods without RVA line
                OffsetEntry e = new OffsetEntry();
                e.namespaceName = currentNamespace;
                e.className     = currentClass;
                e.member        = text;
                e.type          = "Method";
                e.offsetHex     = "0x0";

                e.searchKey = (safe(e.member) + " " + safe(e.className) + " " + safe(e.namespaceName)
                        + " " + e.offsetHex + " Method").toLowerCase(Locale.US);

                methods.add(e);

            } else {
                // FIELDS: "// 0xHEX"
                int idxPlain = text.indexOf("// 0x");
                // idxPlain > 0 needs text before the marker, so a line that is only a "// 0x..."
                // comment is not a field. For example, "public int hp; // 0x18" gives member
                // "public int hp;" and offset "0x18": skipping 3 chars drops the "// ", and any
                // text after the hex is kept.
                if (idxPlain > 0 && looksLikeField(text)) {
                    String fieldName = text.substring(0, idxPlain).trim();
                    String hex = text.substring(idxPlain + 3).trim(); // "0xHEX"
                    OffsetEntry e = new OffsetEntry();
                    e.namespaceName = currentNamespace;
                    e.className     = currentClass;
                    e.member        = fieldName;
                    e.type          = "Field";
                    e.offsetHex     = hex;
                    e.searchKey = (safe(e.member) + " " + safe(e.className) + " " + safe(e.namespaceName)
                            + " " + safe(e.offsetHex) + " Field").toLowerCase(Locale.US);
                    fields.add(e);
                }
            }
        }
        // Closing the BufferedReader also closes the stream from openInputStream.
        br.close();

        return new ParseResult(methods, fields);
    }

    private static boolean startsWithAny(String s, String... prefixes) {
        for (int i = 0; i < prefixes.length; i++) {
            if (s.startsWith(prefixes[i])) return true;
        }
        return false;
    }

    private static String safe(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * Returns "0x" plus the run of hex digits after the first "0x" that follows "RVA:". If "RVA:"
     * is missing or has no "0x" after it, the first "0x" anywhere is used, and "0x0" if there is
     * none. For example, "// RVA: 0x1a2F end" gives "0x1a2F", since the scan stops at the space. A
     * "0x" followed by no hex digit yields just "0x".
     */
    private static String extractOffsetFromRvaLine(String comment) {
        int rvaPos = comment.indexOf("RVA:");
        if (rvaPos >= 0) {
            int hexPos = comment.indexOf("0x", rvaPos);
            if (hexPos >= 0) {
                int end = hexPos + 2;
                while (end < comment.length() && isHex(comment.charAt(end))) end++;
                return comment.substring(hexPos, end);
            }
        }
        int hexPos = comment.indexOf("0x");
        if (hexPos >= 0) {
            int end = hexPos + 2;
            while (end < comment.length() && isHex(comment.charAt(end))) end++;
            return comment.substring(hexPos, end);
        }
        return "0x0";
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }

    // Heuristic: field lines are not methods (no '(' or '{')
    private static boolean looksLikeField(String t) {
        return !t.contains("(") && !t.contains("{");
    }

    // Heuristic for methods without "// RVA" lines
    private static boolean looksLikeMethodSignature(String t) {
        // Rejects comment and attribute lines, lines without both parentheses, any line containing
        // '=', and type headers. For example, "public void Update() { }" passes, but "public int x
        // = F();" does not.
        if (t.startsWith("//") || t.startsWith("[")) return false;
        if (!t.contains("(") || !t.contains(")")) return false;
        if (t.contains("=")) return false;
        if (t.contains(" class ") || t.contains(" struct ") || t.contains(" interface ") ||
                t.startsWith("class ") || t.startsWith("struct ") || t.startsWith("interface ") ||
                t.startsWith("enum ")  || t.contains(" enum ")) return false;
        return true;
    }
}
