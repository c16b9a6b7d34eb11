package net.midevio.kit.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The lock and login stage anchored to the top: the [wordmark], drawn at the size it is handed,
 * sits a fixed distance below the top edge, and the [content] column follows under it.
 */
@Composable
fun WordmarkStage(wordmark: @Composable (Int) -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(Seq1Tokens.Space.S16))
        wordmark(48)
        content()
    }
}
