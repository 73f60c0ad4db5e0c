/*
 * These tests call Parser.parseAll directly, using the application's ContentResolver and a file
 * Uri. Each test overwrites the same cache file, rules.cs, through MainActivityTest.write. They
 * check the line rules for methods, fields, and the namespace and class headers that are attached
 * to each entry.
 */
package com.dz.quick.Offseting;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    private static ParseResult parse(String dump) throws Exception {
        return Parser.parseAll(RuntimeEnvironment.getApplication().getContentResolver(),
                Uri.fromFile(MainActivityTest.write("rules.cs", dump)));
    }

    /**
     * Each entry becomes one line of "member @ offsetHex", so a whole list is checked in one
     * assertion.
     */
    private static String rows(List<OffsetEntry> entries) {
        StringBuilder sb = new StringBuilder();
        for (OffsetEntry e : entries) sb.append(e.member).append(" @ ").append(e.offsetHex).append('\n');
        return sb.toString();
    }

    @Test
    public void rvaMethodsSkipMetaLinesTakeTheFirstHexAndNeedASignature() throws Exception {
        // Blank lines, a plain comment, and an attribute between the RVA line and the signature
        // are skipped. Only the first hex value, 0x1A2B, is kept rather than the Offset value. The
        // final RVA line has no signature after it and gives no entry.
        ParseResult r = parse("// RVA: 0x1A2B Offset: 0x5A2B VA: 0x1A2B\n\n"
                + "// a comment\n[CompilerGenerated]\n"
                + "public void Jump() { }\n"
                + "// RVA: 0xFF Offset: 0x1FF\n\n");
        assertEquals("public void Jump() { } @ 0x1A2B\n", rows(r.methods));
        assertEquals(0, r.fields.size());
    }

    @Test
    public void methodsWithoutRvaGetZeroAndNonMethodsAreSkipped() throws Exception {
        // The const with a call in its initializer, the nested class line, and the enum line are
        // not taken as methods. ToString has no RVA line, so it gets 0x0.
        ParseResult r = parse("public const int Max = Clamp(3);\n"
                + "private sealed class <Run>d__4 : IEnumerator // (compiler)\n"
                + "internal enum State // (hidden)\n"
                + "public override string ToString() { }\n");
        assertEquals("public override string ToString() { } @ 0x0\n", rows(r.methods));
    }

    @Test
    public void fieldsNeedTextBeforeTheOffsetAndNoParenthesis() throws Exception {
        // A bare "// 0x10" has no text before the offset, and the Set line contains a parenthesis,
        // so neither becomes a field; Set is not a method either.
        ParseResult r = parse("int hp; // 0x10\n"
                + "// 0x10\n"
                + "public void Set(int a, // 0x20\n");
        assertEquals("int hp; @ 0x10\n", rows(r.fields));
        assertEquals(0, r.methods.size());
    }

    @Test
    public void namespaceAndClassHeadersCarryOverToLaterEntries() throws Exception {
        // Each namespace lasts until the next namespace line. Each class-like header (class,
        // struct with a brace on its line, sealed class with a base, enum) becomes the className
        // of the entries after it.
        ParseResult r = parse("// Namespace: Game\n"
                + "public class Player\n"
                + "int hp; // 0x10\n"
                + "// Namespace: Game.Math\n"
                + "public struct Vec {\n"
                + "float x; // 0x0\n"
                + "public float Length() { }\n"
                + "public sealed class Enemy : Player\n"
                + "int armor; // 0x20\n"
                + "internal enum State\n"
                + "public int value__; // 0x0\n");
        assertEquals("Game", r.fields.get(0).namespaceName);
        assertEquals("public class Player", r.fields.get(0).className);
        assertEquals("Game.Math", r.fields.get(1).namespaceName);
        assertEquals("public struct Vec", r.fields.get(1).className);
        assertEquals("public struct Vec", r.methods.get(0).className);
        assertEquals("Game.Math", r.methods.get(0).namespaceName);
        assertEquals("public sealed class Enemy : Player", r.fields.get(2).className);
        assertEquals("internal enum State", r.fields.get(3).className);
    }
}
