/*
 * Pure-function checks of text rules: NIP-46 permission strings, approval-kind detection, Markdown
 * block and inline parsing, key convention lookup and shortcut search, ANR trace reordering and
 * summaries, and reconnect backoff delays. No test shares state with another.
 */
package net.midevio.kit.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TextRulesTest {
    @Test fun nip46PermissionStrings() {
        // From kinds 1, 30078 and 27235, 27235 comes first, 30078 is left out and get_public_key
        // closes the list.
        assertEquals("sign_event:27235,sign_event:1,get_public_key", nip46Perms(listOf(1, 30078, 27235)))
        assertEquals(
            "sign_event:27235,sign_event:30078,sign_event:13,sign_event:4,sign_event:10050,sign_event:31078,sign_event:22242," +
                "nip44_encrypt,nip44_decrypt,nip04_encrypt,nip04_decrypt,get_public_key",
            nip46MessagingPerms(listOf(30078)),
        )
        assertTrue(isApprovalKindEvent("""{"kind":30078,"content":""}"""))
        assertFalse(isApprovalKindEvent("""{"kind":1}"""))
        // Text that is not JSON counts as an approval kind, while valid JSON of kind 1 does not.
        assertTrue(isApprovalKindEvent("not json"))
    }

    @Test fun markdownBlocksAndInlineRuns() {
        // One input with every block type, checked by index below.
        val blocks = Markdown.parseBlocks(
            "# Title\nplain **bold** and `code`\nsecond line\n\n- a\n  - b\n1. one\n\n> quoted\n\n```kt\nval x = 1\n```\n" +
                "| h1 | h2 |\n|---|---|\n| c | d |\n\n---\nhttps://img.example/p.png\nhttps://media.shares.example/share/f.pdf",
        )
        assertEquals(MdBlock.Heading(1, listOf(MdRun("Title"))), blocks[0])
        // A single newline inside a paragraph joins the lines with a space, so "second line" stays
        // in the same paragraph.
        assertEquals(
            MdBlock.Paragraph(listOf(MdRun("plain "), MdRun("bold", bold = true), MdRun(" and "), MdRun("code", code = true), MdRun(" second line"))),
            blocks[1],
        )
        val list = blocks[2] as MdBlock.ListItems
        // The two-space indent puts "b" at depth 1.
        assertEquals(listOf(0, 1), list.depths)
        assertFalse(list.ordered)
        assertEquals(MdBlock.ListItems(true, 1, listOf(listOf(MdRun("one")))), blocks[3])
        assertEquals(MdBlock.Quote(listOf(MdRun("quoted"))), blocks[4])
        assertEquals(MdBlock.Code("kt", "val x = 1"), blocks[5])
        assertEquals(2, (blocks[6] as MdBlock.Table).header.size)
        assertEquals(MdBlock.Rule, blocks[7])
        // A line that is only a URL becomes its own block: an Image here, and a File with
        // extension "pdf" below.
        assertEquals(MdBlock.Image("https://img.example/p.png"), blocks[8])
        assertEquals(MdBlock.File("https://media.shares.example/share/f.pdf", "pdf"), blocks[9])
        assertEquals(listOf(MdRun("see "), MdRun("www.x.org", link = "https://www.x.org"), MdRun(".")), Markdown.inline("see www.x.org."))
        // parse flattens blocks to runs: a bold heading, a newline, then "  • " before the italic
        // item.
        assertEquals(listOf(MdRun("H", bold = true), MdRun("\n"), MdRun("  • "), MdRun("x", italic = true)), Markdown.parse("# H\n  - _x_"))
    }

    @Test fun keyConventionsAndShortcutSearch() {
        assertEquals(8, KeyConventions.ALL.size)
        assertEquals("Ctrl+D (hold)", KeyConventions.byId("dictate-hold").keys(mac = false))
        assertTrue(runCatching { KeyConventions.byId("nope") }.isFailure)
        val print = KeyConventions.fingerprint()
        // The fingerprint is 1 to 16 lowercase hex digits and the same on every call.
        assertTrue(print.matches(Regex("[0-9a-f]{1,16}")))
        assertEquals(print, KeyConventions.fingerprint())
        // Matching is not plain substring: "stop" finds "Play" and "recording" finds the Dictate
        // entry, while "p" misses "Loop" and "zoom close" misses "Zoom in".
        assertTrue(ShortcutSearch.matches("stop", "Play"))
        assertTrue(ShortcutSearch.matches("recording", "Dictate · in the message box too"))
        // An empty query matches everything.
        assertTrue(ShortcutSearch.matches("", "anything"))
        assertFalse(ShortcutSearch.matches("p", "Loop"))
        assertFalse(ShortcutSearch.matches("zoom close", "Zoom in"))
    }

    @Test fun anrTraceHoistsMainAndSummarises() {
        val trace = "\"worker\" tid=7 Waiting\n  at java.lang.Object.wait\n\n" +
            "\"main\" prio=5 tid=1 Blocked\n  at java.lang.Thread.sleep\n  at net.midevio.app.Home.load\n"
        assertTrue(AnrTrace.mainFirst(trace).startsWith("\"main\""))
        // The summary names main's state and the first frame after Thread.sleep.
        assertEquals("ANR: main Blocked at net.midevio.app.Home.load", AnrTrace.summary(trace))
        // Without a main thread the summary falls back to a generic line.
        assertEquals("ANR: app not responding", AnrTrace.summary("\"worker\" tid=2"))
        // Text with no thread header is returned unchanged.
        assertEquals("no threads", AnrTrace.mainFirst("no threads"))
    }

    @Test fun backoffDelaysFollowTheCloseCode() {
        // STATE gives 2000 ms for 1006 even at attempt 5, 300 ms for 1012 and 3000 ms for -2.
        assertEquals(2_000, BackoffPolicy.STATE.delayFor(1006, 5))
        assertEquals(300, BackoffPolicy.STATE.delayFor(1012, 0))
        assertEquals(3_000, BackoffPolicy.STATE.delayFor(-2, 0))
        // EXPONENTIAL doubles from 500 ms per attempt and stops at 8000 from attempt 4.
        assertEquals(listOf(500L, 1000, 2000, 4000, 8000, 8000), (0..5).map { BackoffPolicy.EXPONENTIAL.delayFor(1006, it) })
        // With jitter 0.2 and the random source fixed at 1.0, code 1000 gives 2400 ms.
        assertEquals(2_400, BackoffPolicy(jitter = 0.2).delayFor(1000, 0) { 1.0 })
    }
}
