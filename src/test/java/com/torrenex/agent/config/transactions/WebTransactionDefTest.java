/*
 * Checks that a web transaction definition matches request URLs against its wildcard pattern,
 * builds a transaction name from its list of naming elements, falls back to a default naming, and
 * survives a write/read round trip at two protocol versions. The helper name() matches the path
 * plus query. It then hands the matcher, the path and the query to the static naming method
 * together with the definition's own elements, so every naming check goes through a successful
 * match first.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.transactions.naming.RegexGroupElement;
import com.torrenex.agent.config.transactions.naming.TextElement;
import com.torrenex.agent.config.transactions.naming.UrlParameterElement;
import com.torrenex.agent.config.transactions.naming.UrlSegmentsElement;
import com.torrenex.agent.protocol.ConfigContext;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.regex.Matcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class WebTransactionDefTest {

    /**
     * The query is appended with "?" only when it is non-null, because matching runs on the whole
     * request string; a failed match stops the test here instead of passing a null matcher on.
     */
    private static String name(WebTransactionDef def, String path, String query) {
        Matcher matcher = def.matchesWithMatcher(query == null ? path : path + "?" + query);
        assertNotNull(matcher, path + " must match " + def.getUrl());
        // The environment carries the matcher for regex group elements, and the path and query
        // separately for segment and parameter elements.
        return WebTransactionDef.getTransactionName(def.getNaming().getNamingElements(),
                new WebTransactionDef.WebTransactionEnvironment(matcher, path, query));
    }

    @Test
    void namesFromUrlSegmentsParametersAndRegexGroups() {
        WebTransactionDef def = new WebTransactionDef();
        // The first "*" captures "books" in the request below, which is what RegexGroupElement(1)
        // reads.
        def.setUrl("/shop/*/item/*");
        List<NamingElement> naming = def.getNaming().getNamingElements();
        naming.add(new TextElement("/"));
        // Segments 1 to 4 of "/shop/books/item/4711" give "shop/books/item/<id>"; the numeric last
        // segment is replaced by "<id>".
        naming.add(new UrlSegmentsElement(1, 4));
        naming.add(new TextElement(" "));
        naming.add(new RegexGroupElement(1));
        naming.add(new RegexGroupElement(5)); // no such group: reported and left out
        // This yields "[lang=de]"; the parameter "langx=1" is not taken even though its name
        // starts with "lang".
        naming.add(new UrlParameterElement("lang"));
        // This yields "#2": the value follows the "#" and is not bracketed, unlike the lang form.
        naming.add(new UrlParameterElement("page", true, "#", ""));

        // Traced: "/" + "shop/books/item/<id>" + " " + "books" + nothing for group 5 + "[lang=de]"
        // + "#2".
        assertEquals("/shop/books/item/<id> books[lang=de]#2",
                name(def, "/shop/books/item/4711", "lang=de&page=2&langx=1"));
        // "cart" in place of the literal "item" breaks the pattern, so there is no matcher.
        assertNull(def.matchesWithMatcher("/shop/books/cart/1"));
    }

    @Test
    void defaultNamingTakesTheFirstThreeSegments() {
        WebTransactionDef def = new WebTransactionDef();
        def.setUrl("*");
        // With the default naming, "/api/users/17/orders" keeps three segments, turns 17 into
        // "<id>" and drops "orders".
        def.initDefault();
        assertEquals("/api/users/<id>", name(def, "/api/users/17/orders", null));
    }

    @Test
    void definitionSurvivesTheStreamForOldAndNewPeers() throws Exception {
        WebTransactionDef def = new WebTransactionDef();
        def.setUrl("/a/*");
        def.setPolicyActive(false);
        def.getPolicy().setEndUserMonitoringPercentage(40);
        def.getPolicy().getIgnoredErrorStatusCodes().add(404);
        UrlSegmentsElement segments = new UrlSegmentsElement(2, 3);
        // Switching numeric-id replacement off makes the version difference visible after reading.
        segments.setReplaceNumericIds(false);
        def.getNaming().getNamingElements().add(segments);
        def.getNaming().getNamingElements().add(new RegexGroupElement(1));

        // The same definition is written and read with the same context, once for version 3 and
        // once for version 4.
        for (int version : new int[] {3, 4}) {
            ConfigContext context = new ConfigContext(version);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            def.write(context, new DataOutputStream(bytes));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            WebTransactionDef read = new WebTransactionDef();
            read.read(context, in);
            // -1 shows that read consumed exactly the bytes that write produced, with nothing left
            // over.
            assertEquals(-1, in.read());

            assertEquals("/a/*", read.getUrl());
            assertEquals(false, read.isPolicyActive());
            assertEquals(40, read.getPolicy().getEndUserMonitoringPercentage());
            assertEquals(1, read.getPolicy().getIgnoredErrorStatusCodes().size());
            List<NamingElement> naming = read.getNaming().getNamingElements();
            assertEquals(2, naming.size());
            UrlSegmentsElement readSegments = (UrlSegmentsElement)naming.get(0);
            assertEquals(3, readSegments.getToSegment());
            // replaceNumericIds is only sent from V4 on; an older peer keeps the default
            assertEquals(version < 4, readSegments.isReplaceNumericIds());
            assertEquals(1, ((RegexGroupElement)naming.get(1)).getGroupIndex());
        }
    }
}
