/*
 * Tests the ServerOptions merge and set rules and the Revision helpers that pick the newest
 * revision and format its name and ID. Each test builds its inputs through the options helper and
 * checks the results field by field.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

import org.jalvirix.updatesys.transport.exchange.ServerOptions.BooleanTristate;
import org.junit.jupiter.api.Test;

public class ExchangeBeansTest {

    private static ServerOptions options(final BooleanTristate windows, final BooleanTristate mac, final String arch, final String... parents) {
        final ServerOptions so = new ServerOptions();
        so.setWindows(windows);
        so.setMac(mac);
        so.setArch(arch);
        so.setParentIDList(new HashSet<String>(Arrays.asList(parents)));
        return so;
    }

    @Test
    public void mergeLetsSetChildValuesWinAndUnitesParents() {
        // The child leaves windows NOTSET and arch empty, so both come from the parent. Its mac
        // FALSE beats the parent's TRUE, which shows that an empty arch counts as unset.
        final ServerOptions parent = options(BooleanTristate.TRUE, BooleanTristate.TRUE, "x86", "A");
        final ServerOptions child = options(BooleanTristate.NOTSET, BooleanTristate.FALSE, "", "b");
        final ServerOptions merged = ServerOptions.merge(child, parent);
        assertEquals(BooleanTristate.TRUE, merged.getWindows());
        assertEquals(BooleanTristate.FALSE, merged.getMac());
        assertEquals("x86", merged.getArch());
        assertEquals("[a, b]", new TreeSet<String>(merged.getParentIDList()).toString());
        // Merging must not add the child's IDs to the parent's own list.
        assertEquals("[a]", parent.getParentIDList().toString());
        // With no child, merge returns the parent instance itself.
        assertSame(parent, ServerOptions.merge(null, parent));
    }

    @Test
    public void setOnlyIfSetKeepsUnsetValuesAndForcedSetOverwrites() {
        final ServerOptions target = options(BooleanTristate.TRUE, BooleanTristate.TRUE, "arm");
        // With true, only set values are copied: windows FALSE replaces TRUE, while a NOTSET mac
        // and a null arch leave TRUE and "arm" in place.
        target.set(options(BooleanTristate.FALSE, BooleanTristate.NOTSET, null), true);
        assertEquals(BooleanTristate.FALSE, target.getWindows());
        assertEquals(BooleanTristate.TRUE, target.getMac());
        assertEquals("arm", target.getArch());
        // With false, every field is copied, so NOTSET and null overwrite the old values.
        target.set(options(BooleanTristate.NOTSET, BooleanTristate.NOTSET, null), false);
        assertEquals(BooleanTristate.NOTSET, target.getMac());
        assertEquals(null, target.getArch());
    }

    @Test
    public void revisionNewestAndNameRules() {
        final Revision first7 = new Revision(7, "first");
        // Two candidates share the highest ID, 7, and the first of them must come back as the same
        // instance.
        final Revision newest = new Revision(5)._getNewest(first7, new Revision(7), new Revision(3));
        assertSame(first7, newest);
        // ID 0 is expected to print as "-", the same text that NO_REVISION gives.
        assertEquals("beta(-)", new Revision(0, "beta")._getNameAndID());
        assertEquals("42", new Revision(42)._getNameAndID());
        assertEquals("-", Revision.NO_REVISION._getNameOrID());
        assertEquals("beta", new Revision(3, "beta")._getNameOrID());
    }
}
