/*
 * Holds an exam set's number with its total and verified counts.
 */
package com.zaltalin.app.core

data class ExamSetInfo(val num: Int, val total: Int, val verified: Int)
