package com.zaltalin.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zaltalin.app.ui.ExamViewModel
import com.zaltalin.app.ui.ExamViewModel.Phase

/** Exam practice: subjects, then sets, then a quiz and its result. */
@Composable
fun ExamScreen(vm: ExamViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (ui.loading || ui.submitting) CircularProgressIndicator()
        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (ui.cached) Text("Showing saved copy", style = MaterialTheme.typography.labelMedium)
        when (ui.phase) {
            Phase.Subjects -> {
                if (ui.error != null) TextButton(onClick = { vm.loadSubjects() }) { Text("Retry") }
                ui.subjects.forEach { s ->
                    Card(Modifier.fillMaxWidth().clickable { vm.openSubject(s) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(s.title, style = MaterialTheme.typography.titleMedium)
                            Text(s.description, style = MaterialTheme.typography.bodyMedium)
                            Text("${s.totalQuestions} questions · ${s.totalSets} sets", style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
            Phase.Sets -> {
                Text(ui.subjectTitle, style = MaterialTheme.typography.titleLarge)
                OutlinedButton(onClick = { vm.backToSubjects() }) { Text("Back to subjects") }
                ui.sets.forEach { set ->
                    val p = ui.progress.firstOrNull { it.set == set.num }
                    Card(Modifier.fillMaxWidth().clickable { vm.openSet(set.num) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text("Set ${set.num}", style = MaterialTheme.typography.titleMedium)
                            Text("${set.total} questions, ${set.verified} verified", style = MaterialTheme.typography.bodyMedium)
                            if (p != null) Text("Best score ${p.bestScore}% · ${p.attemptsCount} attempts", style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
            Phase.Quiz -> {
                val q = ui.questions.getOrNull(ui.currentIndex)
                if (q != null) {
                    Text("Question ${ui.currentIndex + 1} of ${ui.questions.size}", style = MaterialTheme.typography.labelLarge)
                    Text(q.question, style = MaterialTheme.typography.titleMedium)
                    q.options.forEachIndexed { i, opt ->
                        Row(
                            Modifier.fillMaxWidth().clickable { vm.selectAnswer(q.id, i) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = ui.answers[q.id] == i, onClick = { vm.selectAnswer(q.id, i) })
                            Text(opt)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { vm.prevQuestion() }, enabled = ui.currentIndex > 0) { Text("Previous") }
                    OutlinedButton(onClick = { vm.nextQuestion() }, enabled = ui.currentIndex < ui.questions.lastIndex) { Text("Next") }
                }
                Button(onClick = { vm.submit() }, enabled = !ui.submitting && ui.questions.isNotEmpty()) { Text("Submit") }
                TextButton(onClick = { vm.backToSets() }) { Text("Back to sets") }
            }
            Phase.Result -> {
                ui.result?.let { r ->
                    Text("Score: ${r.score}%", style = MaterialTheme.typography.headlineSmall)
                    Text("${r.correct} of ${r.total} correct")
                    r.bestScore?.let { Text("Best score: $it%") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { vm.retake() }) { Text("Retake") }
                    OutlinedButton(onClick = { vm.backToSets() }) { Text("Back to sets") }
                }
            }
        }
    }
}
