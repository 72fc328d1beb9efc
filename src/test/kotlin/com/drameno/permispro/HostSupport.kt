package com.drameno.permispro

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import expo.modules.kotlin.HostActivity
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import org.robolectric.Robolectric

/** The host activity with the modules that expo-module.config.json registers, as the app starts them. */
fun startHost(): HostActivity =
  Robolectric.setupActivity(HostActivity::class.java).also { it.appContext.loadModules(File("expo-module.config.json")) }

/** The value of a call that has settled; a call still waiting fails the test. */
fun CompletableFuture<Any?>.settled(): Any? {
  check(isDone) { "The call is still waiting" }
  return join()
}

/** The code that a settled call rejected with, or null when it resolved. */
fun CompletableFuture<Any?>.errorCode(): String? =
  try {
    settled()
    null
  } catch (error: CompletionException) {
    error.cause?.message
  }

/** This view and every view inside it. */
fun View.all(): List<View> =
  listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

/** The views of type [T] on this activity's screen. */
inline fun <reified T : View> Activity.views(): List<T> = window.decorView.all().filterIsInstance<T>()

/** Clicks the one button labelled [label], as the user taps it. */
fun Activity.press(label: String) = views<Button>().single { it.text == label }.performClick()
