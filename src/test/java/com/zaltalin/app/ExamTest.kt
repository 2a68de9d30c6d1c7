/*
 * Walks one Anatomy quiz from the subject list to a retake against a Backend whose progress routes
 * share state through best and attempts. GET /exam/progress reads those fields at request time and
 * POST /exam/progress scores the submitted answers and raises them, so the set screen after the
 * quiz shows the new numbers. Question 11's answer key is 0 and question 12's is 1.
 */
package com.zaltalin.app

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Exam tab: subjects, sets with progress, a quiz, its submission, result and retake. */
@RunWith(RobolectricTestRunner::class)
class ExamTest {
    /** The backend's progress on set 1 of "anat", updated by each POST /exam/progress. */
    private var best = 40
    /**
     * Starts at one attempt; each POST adds one.
     */
    private var attempts = 1

    @get:Rule(order = 0) val backend = Backend {
        signedIn()
        on("GET /exam/subjects", """{"subjects":[{"id":"anat","title":"Anatomy","total_questions":2,"total_sets":1,"verified_count":1,"description":"Bones and muscles"}]}""")
        on("GET /exam/manifest", """{"manifest":{"anat":{"title":"Anatomy","total_questions":2,"sets":[{"total":2,"verified":1}]}}}""")
        routes["GET /exam/progress"] = {
            MockResponse().setBody("""{"progress":[{"subject":"anat","set":1,"best_score":$best,"attempts_count":$attempts,"last_attempt":"2024-05-01"}]}""")
        }
        on("GET /exam/questions", """{"questions":[
            {"id":11,"set":1,"question":"Largest bone?","options":["Femur","Tibia","Radius"],"correct":0,"verified":true},
            {"id":12,"set":1,"question":"Heart chambers?","options":["Two","Four"],"correct":1,"verified":false}]}""")
        // Score is correct answers times 100 over the answer count, in integers: answers 11→1 and
        // 12→1 give 1 correct, 1*100/2 = 50, so best goes from 40 to 50 and attempts to 2.
        routes["POST /exam/progress"] = { req ->
            val answers = JSONObject(req.body.clone().readUtf8()).getJSONArray("answers")
            val key = mapOf(11L to 0, 12L to 1)
            val correct = (0 until answers.length()).map { answers.getJSONObject(it) }.count { key[it.getLong("qid")] == it.getInt("selected") }
            val score = correct * 100 / answers.length()
            best = maxOf(best, score)
            attempts++
            MockResponse().setBody("""{"success":true,"score":$score,"correct":$correct,"total":${answers.length()},"best_score":$best}""")
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls first since the node may be outside the visible part of a scrolling list.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The radio button of the option row showing [option]. */
    private fun radio(option: String) = compose.onNode(isSelectable() and hasParent(hasText(option)))

    @Test
    fun setIsAnsweredSubmittedScoredAndRetaken() {
        compose.waitForText("Exam")
        compose.onNodeWithText("Exam").performClick()
        compose.waitForText("Anatomy")
        compose.onNodeWithText("Bones and muscles").assertExists()
        // Counts from total_questions and total_sets of the subject.
        compose.onNodeWithText("2 questions · 1 sets").assertExists()

        tap("Anatomy")
        // The starting progress, 40 and 1, fetched for this subject.
        compose.waitForText("Best score 40% · 1 attempts")
        compose.onNodeWithText("2 questions, 1 verified").assertExists()
        assertEquals("anat", backend.requests("GET /exam/progress").last().requestUrl!!.queryParameter("subject"))

        tap("Set 1")
        compose.waitForText("Question 1 of 2")
        // Questions are fetched once, for the subject and set tapped.
        val asked = backend.requests("GET /exam/questions").single().requestUrl!!
        assertEquals(listOf("anat", "1"), listOf(asked.queryParameter("subject"), asked.queryParameter("set")))
        tap("Femur")
        tap("Tibia")
        // Choosing Tibia deselects Femur: one answer per question.
        radio("Tibia").assertIsSelected()
        radio("Femur").assertIsNotSelected()
        tap("Next")
        compose.waitForText("Heart chambers?")
        // Question 2 starts unanswered; the Tibia choice did not carry over.
        radio("Four").assertIsNotSelected()
        tap("Previous")
        compose.waitForText("Question 1 of 2")
        // The answer survives moving between questions.
        radio("Tibia").assertIsSelected()

        tap("Submit")
        compose.waitForText("You still have 1 unanswered question. Answer them or review first.")
        // The unanswered check happens before any request.
        assertTrue(backend.requests("POST /exam/progress").isEmpty())

        tap("Next")
        tap("Four")
        tap("Submit")
        compose.waitForText("Score: 50%")
        compose.onNodeWithText("1 of 2 correct").assertExists()
        compose.onNodeWithText("Best score: 50%").assertExists()
        val posted = JSONObject(backend.requests("POST /exam/progress").single().body.clone().readUtf8())
        assertEquals("anat", posted.getString("subject"))
        assertEquals(1, posted.getInt("set"))
        // Answers go in question order with the selected option's index; Tibia is index 1, so
        // question 11 is wrong.
        assertEquals("""[{"qid":11,"selected":1},{"qid":12,"selected":1}]""", posted.getJSONArray("answers").toString())

        tap("Retake")
        compose.waitForText("Question 1 of 2")
        // A retake starts with no options selected.
        listOf("Femur", "Tibia", "Radius").forEach { radio(it).assertIsNotSelected() }

        tap("Back to sets")
        // The set screen refetches progress and shows what the POST stored.
        compose.waitForText("Best score 50% · 2 attempts")
    }
}
