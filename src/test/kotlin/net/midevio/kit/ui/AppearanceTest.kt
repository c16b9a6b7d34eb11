/*
 * Tests ConsoleTheme persistence and account sync, and the AppearanceSwitch UI. Theme choice and
 * warmth are loaded from a key-value store with load, and AccountTheme.sync reconciles them with a
 * fake remote that records pushes and returns a scripted answer. ConsoleTheme is shared state, so
 * each test loads its own store first.
 */
package net.midevio.kit.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class AppearanceTest {
    @get:Rule val rule = createComposeRule()

    @Test fun u4ThemePersistsSwitchPicksAndAccountSyncs() = runBlocking {
        val store = MemoryKeyValueStore()
        ConsoleTheme.load(store)
        ConsoleTheme.set(ThemeMode.BLUE)
        ConsoleTheme.setWarmth(0.3f)
        // Loading an empty store resets the choice to null; reloading the first store restores
        // both values, showing set and setWarmth wrote through to it.
        ConsoleTheme.load(MemoryKeyValueStore())
        assertNull(ConsoleTheme.choice.value)
        ConsoleTheme.load(store)
        assertEquals(ThemeMode.BLUE to 0.3f, ConsoleTheme.choice.value to ConsoleTheme.warmth.value)

        val pushed = mutableListOf<Pair<ThemeMode?, Float?>>()
        var account: AccountThemeRemote.Answer = AccountThemeRemote.Answer.None
        val remote = object : AccountThemeRemote {
            override suspend fun get() = account
            override suspend fun put(mode: ThemeMode?) = pushed.add(mode to null)
            override suspend fun putWarmth(mode: ThemeMode, warmth: Float?) = pushed.add(mode to warmth)
        }
        // With nothing on the account, sync pushes the local mode first and then the mode with its
        // warmth, and leaves nothing pending.
        assertTrue(AccountTheme.sync(remote))
        assertEquals(listOf(ThemeMode.BLUE to null, ThemeMode.BLUE to 0.3f), pushed)
        assertNull(ConsoleTheme.pending())
        // Once the account holds a choice, sync adopts it locally rather than pushing.
        account = AccountThemeRemote.Answer.Chosen(ThemeMode.DAY, 0.5f, warmthSupported = true)
        assertTrue(AccountTheme.sync(remote))
        assertEquals(ThemeMode.DAY to 0.5f, ConsoleTheme.choice.value to ConsoleTheme.warmth.value)

        var picked: ThemeMode? = null
        rule.setContent { AppearanceSwitch(ThemeMode.NIGHT, onPick = { picked = it }) }
        rule.onNodeWithTag("menu-theme-day").performClick()
        assertEquals(ThemeMode.DAY, picked)
    }

    @Test fun u4HoldingBlueThenDraggingInTheSamePressStoresTheWarmth() {
        val store = MemoryKeyValueStore()
        ConsoleTheme.load(store)
        rule.setContent { AppearanceSwitch(ThemeMode.BLUE, onPick = {}) }
        // Holds past the long-press timeout, then drags five times 40 px left within the same
        // press before releasing.
        rule.onNodeWithTag("menu-theme-blue").performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 200)
            repeat(5) { moveBy(Offset(-40f, 0f)) }
            up()
        }
        rule.waitForIdle()
        // Reads the store rather than the state, so the drag has to have persisted a warmth below
        // this bound; 1 is returned only if nothing was stored.
        assertTrue(store.getFloat(ConsoleTheme.WARMTH_KEY, 1f) < 0.6667f)
    }
}
