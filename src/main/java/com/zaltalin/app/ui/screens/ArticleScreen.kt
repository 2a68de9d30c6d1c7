package com.zaltalin.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.zaltalin.app.ui.ArticleViewModel
import com.zaltalin.app.ui.components.HtmlView

/** One article, loaded by [articleId] and rendered as HTML. */
@Composable
fun ArticleScreen(nav: NavController, articleId: String, vm: ArticleViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    LaunchedEffect(articleId) { vm.load(articleId) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextButton(onClick = { nav.popBackStack() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            Text("Back")
        }
        if (ui.loading) CircularProgressIndicator()
        ui.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { vm.load(articleId) }) { Text("Retry") }
        }
        ui.article?.let { a ->
            Text(a.title, style = MaterialTheme.typography.headlineSmall)
            Text(
                listOfNotNull(a.author, a.readTime?.let { "$it min read" }).joinToString(" · "),
                style = MaterialTheme.typography.labelMedium,
            )
            HtmlView(a.contentHtml)
        }
    }
}
